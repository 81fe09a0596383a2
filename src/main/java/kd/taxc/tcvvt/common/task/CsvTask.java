/*
 * Runs as a background schedule task that exports voucher rows to CSV, one file per accounting
 * organisation, and returns a download path. Filters are deserialised from the task parameters.
 * Each named organisation gets its own folder under a random temp directory, with the header
 * written first and the rows appended. The folder tree is then zipped into a second temp directory
 * and uploaded, and the path is reported back under the key "url". Both temp directories are
 * removed in finally, whether or not the export succeeds.
 */
package kd.taxc.tcvvt.common.task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.ExportUtilNew;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 凭证后台导出csv：按列表过滤条件，每个核算组织一个csv，压缩后上传，返回文件路径（url）
 */
public class CsvTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(CsvTask.class);
    private static final String ENTITY = "tcvvt_voucher";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The list filters arrive as a Base64-serialised QFilter array. They are reused,
        // unchanged, for every organisation.
        QFilter[] filters = SerializationUtils.deSerializeFromBase64((String) map.get("filterList"));
        List<Object> orgIds = (List<Object>) map.get("orgIds");
        // Names are looked up by String.valueOf(orgId), so the map keys must be the ids in string
        // form.
        Map<String, Object> orgMap = (Map<String, Object>) map.get("orgMap");
        KjGroupCsvEnum kjGroupCsvEnum = KjGroupCsvEnum.getEnumByEntityName(ENTITY);
        Map<String, String> kjqjMapping = ExportUtilNew.getKjqjMapping();

        File tempDirectory = FileUtils.getTempDirectory();
        // Random directory names keep concurrent exports from sharing or deleting each other's
        // files.
        File orgDirectory = new File(tempDirectory, UUID.randomUUID().toString());
        File zipDirectory = new File(tempDirectory, UUID.randomUUID().toString());
        zipDirectory.mkdirs();
        try {
            for (Object orgId : orgIds) {
                Object orgName = orgMap.get(String.valueOf(orgId));
                // An organisation with no name in orgMap gets no folder and no file, and it is not
                // counted.
                if (ObjectUtils.isEmpty(orgName)) {
                    continue;
                }
                // The folder is named after the organisation, so in the zip each CSV sits under
                // its organisation's name.
                File orgFile = new File(orgDirectory, orgName.toString());
                orgFile.mkdirs();
                String csvPath = new File(orgFile, kjGroupCsvEnum.getFileName() + ExportUtilNew.CSV).getPath();
                ExportUtilNew.writeHead(ENTITY, kjGroupCsvEnum, csvPath);

                // The shared filters are copied into a new array, one element longer, so the org
                // condition for this organisation is not carried into the next one.
                QFilter[] orgFilters = new QFilter[filters.length + 1];
                System.arraycopy(filters, 0, orgFilters, 0, filters.length);
                // The org id is converted through its string form, so a non-numeric id throws
                // NumberFormatException.
                orgFilters[filters.length] = new QFilter("org", QCP.equals, Long.valueOf(orgId.toString()));
                StringBuilder content = new StringBuilder();
                List<DynamicObject> rows = QueryServiceHelper.query(ENTITY, kjGroupCsvEnum.getFields(), orgFilters, "id");
                String[] fields = kjGroupCsvEnum.getFields().split(",");
                for (DynamicObject row : rows) {
                    String[] values = new String[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        // This strips a case-insensitive "... as " prefix so the alias is the key
                        // used to read the row. For example, "a.period AS KJQJ" becomes "KJQJ",
                        // while a field with no alias is used as written.
                        String name = fields[i].trim().replaceAll("(?i)^.*\\s+as\\s+", "");
                        values[i] = CsvExportTask.toText(row.get(name));
                        //会计期间 01 -> 1
                        if ("KJQJ".equals(name)) {
                            // If a period value is not in the mapping, the cell becomes null.
                            values[i] = kjqjMapping.get(values[i]);
                        }
                    }
                    ExportUtilNew.writeNext(values, false, content);
                }
                // The file is opened in append mode so the rows follow what writeHead already put
                // in the file. All rows are written in GBK in a single write.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvPath, true), "GBK"))) {
                    writer.write(content.toString());
                }
                LOG.info("导出凭证条数：" + rows.size());
            }
            String zipPath = new File(zipDirectory, kjGroupCsvEnum.getFileName() + ".zip").getPath();
            // The directory is created here because, when every organisation was skipped, no org
            // folder would have created it, and zipFolder still needs a folder to zip.
            orgDirectory.mkdirs();
            ExportUtil.zipFolder(orgDirectory.getPath(), zipPath);
            try (InputStream inputStream = new FileInputStream(zipPath)) {
                String path = ExportUtilNew.downloadCsv(kjGroupCsvEnum.getFileName(), inputStream);
                Map<String, Object> data = new HashMap<>();
                data.put("url", path);
                // The uploaded file's path is returned to the caller of the schedule task as
                // custom data under "url".
                feedbackCustomdata(data);
            }
        } catch (IOException e) {
            // Any file or upload IOException is rethrown as a business exception, and the finally
            // block still cleans up.
            throw new KDBizException(e, new ErrorCode("exportCsv error:", e.toString()));
        } finally {
            FileUtils.deleteQuietly(orgDirectory);
            FileUtils.deleteQuietly(zipDirectory);
        }
    }
}
