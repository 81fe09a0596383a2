/*
 * Exports one entity's records as one CSV per organisation, zips them and hands the zip to the
 * browser. downloadKjGroupCsvFile groups record ids by organisation, creates a folder per
 * organisation under a random temp directory, writes each header with writeHead, then appends rows
 * produced by CsvExportTask on the shared thread pool. zipFolder packs the folders, downloadCsv
 * uploads the zip to the attachment file service and starts the download, and both temp
 * directories are then removed. writeNext and its helpers build one quoted CSV line into a
 * StringBuilder.
 */
package kd.taxc.tcvvt.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;
import kd.taxc.tcvvt.common.task.CsvExportTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ExportUtil {
    private static final Log LOG = LogFactory.getLog(ExportUtil.class);
    private static final String CSV = ".csv";
    private static final String CSV_PATH = "/exportcsv/";
    private static final char separator = ',';
    private static final char quotechar = '"';
    /**
     * Platform line separator, so header and writeNext lines end in CRLF on Windows servers and LF
     * elsewhere.
     */
    private static final String lineEnd = System.lineSeparator();

    /**
     * Returns null whenever it returns normally; the user gets the result only through the
     * download started on formView. orgMap supplies each organisation's folder name, keyed by the
     * id as text.
     */
    public static String downloadKjGroupCsvFile(String entityName, QFilter qfilters, IFormView formView,String orderBys, Map<String,String> orgMap, List<Long> orgIds) {
        long time = System.currentTimeMillis();
        KjGroupCsvEnum kjGroupCsvEnum = KjGroupCsvEnum.getEnumByEntityName(entityName);

        //取正式实体的主键一个组织对应哪些数据
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Both filters travel in one array, so a record must match both. The result maps each org
        // id, as text, to its record ids.
        Map<String, List<Object>> orgIdToPkIdsMap = queryOrgIdToPkidsByFilter(entityName, new QFilter[]{qfilters,orgFilter});

        File tempDirectory = FileUtils.getTempDirectory();
        String tempDirectoryPath = tempDirectory.getPath();
        // Random folder names keep concurrent exports from sharing files. A failed mkdirs is only
        // logged.
        File orgDirectory = new File(tempDirectoryPath + File.separator+ UUID.randomUUID());
        File zipDirectory = new File(tempDirectoryPath + File.separator + UUID.randomUUID());
        boolean orgMkdirs = orgDirectory.mkdirs();
        boolean zipMkdirs = zipDirectory.mkdirs();
        if (orgMkdirs) {
            LOG.info("创建组织文件夹成功: " + orgDirectory);
        } else {
            LOG.info("创建组织文件夹失败: " + orgDirectory);
        }

        if (zipMkdirs) {
            LOG.info("创建压缩包文件夹成功: " + zipDirectory);
        } else {
            LOG.info("创建压缩包文件夹失败: " + zipDirectory);
        }

        //遍历组织
        for (Long orgId : orgIds) {
            // Organisations with no records, and those with no name in orgMap, are skipped and get
            // no folder.
            List<Object> allPkIds = orgIdToPkIdsMap.get(String.valueOf(orgId));
            if(ObjectUtils.isEmpty(allPkIds)){
                continue;
            }
            LOG.info("查询导出总条数耗时："+(System.currentTimeMillis()-time)+"ms");
            try {
                //创建以纳税人为名称的文件夹
                if (ObjectUtils.isEmpty(orgMap.get(String.valueOf(orgId)))){
                    continue;
                }
                // The name becomes the folder name, so two ids with the same name share one CSV
                // and both headers and rows are appended to it.
                File orgFile = new File(orgDirectory.getPath()+File.separator + orgMap.get(String.valueOf(orgId)));
                boolean created = orgFile.mkdirs();
                if(created) {
                    LOG.info("遍历创建组织文件夹成功: " + orgFile);
                }else{
                    LOG.info("遍历创建组织文件夹失败: " + orgFile);
                }
                File csvFile = new File(orgDirectory+File.separator + orgMap.get(String.valueOf(orgId))+File.separator + kjGroupCsvEnum.getFileName() + CSV);
                LOG.info("生成csv文件成功: " + csvFile);

                // The header writer and the row writer both open the file in append mode with GBK,
                // so rows land after the header.
                writeHead(entityName, kjGroupCsvEnum,csvFile.getPath());

                try (
                        BufferedWriter bufferedWriter = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(csvFile.getPath(), true), "GBK"));
                ) {
                    //使用多线程处理数据
                    CsvExportTask csvExportTask = new CsvExportTask(entityName, kjGroupCsvEnum, orderBys,allPkIds);
                    List<Future<Object>> futures =
                            ThreadPoolsService.getInstance().submitReturnFuture(csvExportTask);

                    long writeTotalTime = System.currentTimeMillis();

                    // Polls instead of blocking: the list is rescanned, each finished future is
                    // written and removed, and the loop ends when the list is empty. Batches are
                    // written in the order they finish, not the order they were submitted.
                    while (true) {
                        if(ObjectUtils.isEmpty(futures)){
                            break;
                        }
                        Iterator<Future<Object>> iterator = futures.iterator();
                        while (iterator.hasNext()) {
                            Future<Object> future = iterator.next();
                            if (future.isDone()) {
                                long writeTime = System.currentTimeMillis();
                                // isDone is true, so get does not wait; a failed task throws
                                // ExecutionException, which the catch below wraps in a
                                // KDBizException.
                                List<String> lines = (List<String>) future.get();
                                lines.stream().forEach(content -> {
                                    try {
                                        bufferedWriter.write(content);
                                        // 立即将缓冲区的数据刷入输出流
                                        bufferedWriter.flush();
                                    } catch (IOException e) {
                                        // A checked IOException cannot leave the lambda, so it is
                                        // rethrown unchecked and ends the whole export.
                                        throw new KDBizException(e, new ErrorCode("writeRow error:", e.toString()));
                                    }
                                });
                                iterator.remove();
                                LOG.info("单批写入文件耗时："+(System.currentTimeMillis()-writeTime)+"ms");
                                LOG.info("文件大小: " + csvFile.length());
                            }
                        }
                    }
                    LOG.info("写入文件总耗时："+(System.currentTimeMillis()-writeTotalTime)+"ms");
                } catch (Exception e) {
                    throw new KDBizException(e, new ErrorCode("writeCSV error:", e.toString()));
                }
            } catch (Exception e) {
                // A failure for any organisation deletes both temp directories and aborts before
                // zipping.
                FileUtils.deleteQuietly(orgDirectory);
                FileUtils.deleteQuietly(zipDirectory);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }
        }
        //压缩文件
        String folderPath = orgDirectory.getPath();
        // The zip goes in the separate zip directory, so it is not inside the folder being zipped.
        String zipFilePath = zipDirectory.getPath() + File.separator+kjGroupCsvEnum.getFileName() + ".zip";
        try {
            // A zip failure is logged and a partial zip file removed, so opening it below fails,
            // and that failure surfaces as a KDBizException.
            zipFolder(folderPath, zipFilePath);
            LOG.info("Zip file created successfully.");
        } catch (IOException e) {
            LOG.info("Error creating zip file: " + e.getMessage());
            FileUtils.deleteQuietly(new File(zipFilePath));
        }
        File zipFile = new File(zipFilePath);
        LOG.info("压缩文件路径: " + zipFilePath);
        LOG.info("压缩文件: " + zipFile);

        //上传到文件服务器
        try (InputStream inputStream = new FileInputStream(zipFile)) {
            long uploadTime = System.currentTimeMillis();
            downloadCsv(kjGroupCsvEnum.getFileName(), formView, inputStream);
            LOG.info("上传文件并下载总耗时："+(System.currentTimeMillis()-uploadTime)+"ms");
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }finally {
            try{
                // Runs after both success and failure of the upload; a failed delete is only
                // logged and does not change the outcome.
                FileUtils.deleteDirectory(orgDirectory);
                FileUtils.deleteDirectory(zipDirectory);
                LOG.info("删除目录成功：" + orgDirectory);
                LOG.info("删除目录成功：" + zipDirectory);
            }catch (IOException e){
                LOG.info("删除目录失败：" + orgDirectory);
                LOG.info("删除目录失败：" + zipDirectory);
            }
        }
        return null;
    }

    /**
     * Uploads to uploadPath/<millis>/exportcsv/<name>.zip, so repeated exports under one name get
     * distinct paths. It then builds a download.do URL from the client context path and the stored
     * path, and asks the view to download it.
     */
    private static String downloadCsv(String fileName, IFormView formView, InputStream inputStream) {
        long time = System.currentTimeMillis();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String fileServiceUploadPath = ExportUtilNew.getFileServiceUploadPath();
        String path = fileService.upload(new FileItem(String.format("%s%s",fileName,".zip"), String.format("%s%s%s", fileServiceUploadPath+File.separator+System.currentTimeMillis()+CSV_PATH, fileName, ".zip"), inputStream));
        LOG.info("uoloadCsvFile Time："+(System.currentTimeMillis()-time)+"ms");
        StringBuilder urlStr = new StringBuilder();
        urlStr.append(RequestContext.get().getClientFullContextPath()).append("/attachment/download.do?").append("path=").append(path);
        String URL = urlStr.toString();
        formView.download(URL);
        LOG.info("downloadCsvFile Time："+(System.currentTimeMillis()-time)+"ms");
        return URL;
    }


    /**
     * Fields are joined by commas. A field is quoted when applyQuotesToAll is set or it contains a
     * quote, comma, CR or LF, and any inner quotes are doubled. A null nextLine appends nothing.
     * For example, {"a", "b,c", "x\"y"} without quote-all gives a,"b,c","x""y" and then lineEnd.
     */
    public static void writeNext(String[] nextLine,boolean applyQuotesToAll,StringBuilder appendable) {
        if (nextLine == null) {
            return;
        }

        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                appendable.append(separator);
            }
            // A null result skips the field, leaving an empty slot between separators.
            String nextElement = StringUtil.defaultString(nextLine[i]);
            if (null != nextElement) {
                Boolean stringContainsSpecialCharacters = stringContainsSpecialCharacters(nextElement);
                appendQuoteCharacterIfNeeded(applyQuotesToAll, appendable, stringContainsSpecialCharacters);
                if (stringContainsSpecialCharacters) {
                    processLine(nextElement, appendable);
                } else {
                    appendable.append(nextElement);
                }
                appendQuoteCharacterIfNeeded(applyQuotesToAll, appendable, stringContainsSpecialCharacters);
            }
        }
        appendable.append(lineEnd);
    }


    private static void appendQuoteCharacterIfNeeded(boolean applyQuotesToAll, StringBuilder appendable, Boolean stringContainsSpecialCharacters) {
        if (applyQuotesToAll || stringContainsSpecialCharacters) {
            appendable.append(quotechar);
        }
    }

    private static boolean stringContainsSpecialCharacters(String line) {
        return line.indexOf(quotechar) != -1 || line.indexOf(separator) != -1 || line.contains("\n") || line.contains("\r");
    }

    private static void processLine(String nextElement,StringBuilder appendable) {
        for (int j = 0; j < nextElement.length(); j++) {
            char nextChar = nextElement.charAt(j);
            processCharacter(appendable,nextChar);
        }
    }

    /**
     * Only the quote char is doubled, as in x"y becoming x""y; commas and line breaks stay as they
     * are inside the quotes.
     */
    private static void processCharacter(StringBuilder appendable, char nextChar) {
        if (checkCharactersToEscape(nextChar)) {
            appendable.append(quotechar);
        }

        appendable.append(nextChar);
    }

    private static boolean checkCharactersToEscape(char nextChar) {
        return nextChar == quotechar;
    }

    /**
     * Writes only the header line, built from the property names of the query's result type;
     * unlike writeNext output, these names are not quoted.
     */
    private static void writeHead(String entityName, KjGroupCsvEnum kjGroupCsvEnum,String absolutePath) {
        //条件恒为假，只取字段结构，不取数据
        DynamicObjectCollection collection = QueryServiceHelper.query(entityName, kjGroupCsvEnum.getFields(), new QFilter[]{new QFilter("1", "!=", 1)});
        //写入列头
        StringBuilder content = new StringBuilder();
        DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
        properties.forEach(property -> content.append(property.getName()).append(","));
        //去掉最后一个多余的逗号
        String newContent = content.substring(0, content.length() - 1);
        content.setLength(0);
        content.append(newContent);
        content.append(lineEnd);

        try (
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(absolutePath, true), "GBK"));

        ) {
            bufferedWriter.write(content.toString());
            bufferedWriter.flush();
            content.setLength(0);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("writeHead error:", e.toString()));
        }
    }

    /**
     * Closing the ZipOutputStream writes the zip's central directory, so the file is a valid zip
     * only once that close succeeds.
     */
    public static void zipFolder(String folderPath, String zipFilePath) throws IOException {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            addFolderToZip("", new File(folderPath), zos);
        } finally {
            if (zos != null) {
                zos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Recurses into every subfolder, but entry names use only the immediate folder, so one folder
     * level is kept in the zip. If listFiles returns null, requireNonNull throws
     * NullPointerException.
     */
    private static void addFolderToZip(String parentPath, File folder, ZipOutputStream zos) throws IOException {
        for (File file : Objects.requireNonNull(folder.listFiles())) {
            if (file.isDirectory()) {
                addFolderToZip("" + folder.getName() + File.separator, file, zos);
            } else {
                LOG.info("压缩时文件大小："+file.length());
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    // The entry name is the immediate parent folder name plus the file name. For
                    // example, org folder "OrgA" holding "x.csv" gives the entry "OrgA/x.csv".
                    // Files lying directly in the root folder get the root's random name as prefix.
                    String path = folder.getName() + File.separator + file.getName();
                    if(path.contains("\\")){
                        path = path.replace("\\", "/");
                    }
                    ZipEntry zipEntry = new ZipEntry(path);
                    zos.putNextEntry(zipEntry);

                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) >= 0) {
                        zos.write(bytes, 0, length);
                    }
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        }
    }

    /**
     * Groups record ids by organisation in one query. For example, rows (1, org 100), (2, 100) and
     * (3, 200) give {"100": [1, 2], "200": [3]}. Ids keep query order within each list, and no
     * rows gives an empty map.
     */
    public static Map<String, List<Object>> queryOrgIdToPkidsByFilter(String entityname, QFilter[] filter){
        Map<String, List<Object>> orgIdToPkidsMap = new HashMap<>(516);
        DynamicObjectCollection dyoCollection = QueryServiceHelper.query(entityname, "id,org.id as org", filter);
        for(DynamicObject dyo : dyoCollection){
            String org = dyo.getString("org");
            Long id = dyo.getLong("id");
            List<Object> pkids = orgIdToPkidsMap.computeIfAbsent(org, k -> new ArrayList<>(10));
            pkids.add(id);
        }
        return orgIdToPkidsMap ;
    }
}
