/*
 * Turns a list of primary keys into CSV lines for a multi-threaded export. getValue splits the
 * keys into batches of BATCH_SIZE, and the thread pool then runs executor once per batch. Each
 * executor call queries its batch, keeps the column order of the selected fields, and returns that
 * batch's finished lines. toText is the shared cell formatter, and CsvTask reuses it.
 */
package kd.taxc.tcvvt.common.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.threadpools.Task;

/**
 * 导出csv的多线程任务：按批查询数据，每批返回已拼好的csv行（列顺序与表头一致）
 */
public class CsvExportTask extends Task<List<Object>> {
    /**
     * Keys per query. For example, 2500 ids become three batches of 1000, 1000 and 500. An empty
     * key list gives no batches.
     */
    private static final int BATCH_SIZE = 1000;

    private final String entityName;
    private final KjGroupCsvEnum kjGroupCsvEnum;
    private final String orderBys;
    private final List<Object> pkIds;

    public CsvExportTask(String entityName, KjGroupCsvEnum kjGroupCsvEnum, String orderBys, List<Object> pkIds) {
        this.entityName = entityName;
        this.kjGroupCsvEnum = kjGroupCsvEnum;
        this.orderBys = orderBys;
        this.pkIds = pkIds;
    }

    @Override
    public List<List<Object>> getValue() {
        // Guava returns consecutive sublist views of pkIds without copying, so pkIds must not
        // change while the batches are in use.
        return Lists.partition(pkIds, BATCH_SIZE);
    }

    @Override
    public Object executor(List<Object> ids) {
        // The filter covers only this batch's ids. orderBys sorts within the batch only, not
        // across batches.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, kjGroupCsvEnum.getFields(),
                new QFilter[]{new QFilter("id", QCP.in, ids)}, orderBys);
        // Columns are read in the order of the queried type's properties, which is the order the
        // header is written in.
        List<IDataEntityProperty> properties = rows.getDynamicObjectType().getProperties();
        List<String> lines = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String[] values = new String[properties.size()];
            // Each cell goes through toText, so null stays null and dates and amounts get their
            // fixed formats.
            for (int i = 0; i < values.length; i++) {
                values[i] = toText(row.get(properties.get(i).getName()));
            }
            StringBuilder line = new StringBuilder();
            // Each row gets its own StringBuilder, so every entry in the result is a separate CSV
            // line.
            ExportUtil.writeNext(values, false, line);
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * 日期按 yyyy-MM-dd，金额不用科学计数法
     */
    public static String toText(Object value) {
        // A Date is formatted as a calendar day only, so any time of day is dropped.
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof BigDecimal) {
            // toPlainString keeps amounts out of exponent form. For example, a BigDecimal of 1E+3
            // is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
