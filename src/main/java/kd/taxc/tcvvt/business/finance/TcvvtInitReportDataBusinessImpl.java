/*
 * Records whether an organization's report for a period has been initialized from tax-bureau data.
 * It also stores the bureau's prefilled declare data in an intermediate entity.
 * saveTcvvtFinanceBureauData keeps at most one row per org, period and template, updating that row
 * in place. It returns the row id, which a later data load can use to overlay the prefill.
 */
package kd.taxc.tcvvt.business.finance;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 财务报表初始化：税局预填数据的中间表（tcvvt_finance_bureau_data）与初始化记录（tcvvt_finance_init_record）
 */
public class TcvvtInitReportDataBusinessImpl {

    private static final String TCVVT_FINANCE_INIT_RECORD = "tcvvt_finance_init_record";
    private static final String TCVVT_FINANCE_BUREAU_DATA = "tcvvt_finance_bureau_data";

    /**
     * 组织、所属期、报表类型是否已用税局数据初始化
     */
    public static Boolean queryInitReport(Long orgId, Date skssqq, Date skssqz, String type) {
        // A record counts as initialized only if every filter matches, including isinit equal to
        // "1". A record with any other isinit value, or a different type, is treated as not
        // initialized.
        return QueryServiceHelper.exists(TCVVT_FINANCE_INIT_RECORD, new QFilter[]{new QFilter("org", "=", orgId),
            new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz), new QFilter("type", "=", type),
            new QFilter("isinit", "=", "1")});
    }

    /**
     * 保存税局预填数据为中间表（同一组织、所属期、模板只保留一份），返回中间表 id
     */
    public static String saveTcvvtFinanceBureauData(Long orgId, String skssqq, String skssqz, String templateNumber, String declaredataTag) {
        // The two period bounds arrive as strings and are parsed by DateUtils. The stored dates
        // and the lookup filters therefore use the same converted values.
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        // The row is found by org, period start, period end and template number. A second call
        // with the same four values finds and reuses the same row.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(TCVVT_FINANCE_BUREAU_DATA, "id,org,skssqq,skssqz,templatenumber,declaredata",
            new QFilter[]{new QFilter("org", "=", orgId), new QFilter("skssqq", "=", start), new QFilter("skssqz", "=", end),
                new QFilter("templatenumber", "=", templateNumber)});
        // Only a missing row gets its key fields set. An existing row keeps its key fields and
        // only has its data replaced.
        if (data == null) {
            data = BusinessDataServiceHelper.newDynamicObject(TCVVT_FINANCE_BUREAU_DATA);
            data.set("org", orgId);
            data.set("skssqq", start);
            data.set("skssqz", end);
            data.set("templatenumber", templateNumber);
        }
        // declaredata is overwritten in both branches, so each save replaces earlier prefill data
        // instead of merging with it.
        data.set("declaredata", declaredataTag);
        SaveServiceHelper.save(new DynamicObject[]{data});
        // The id is returned as text, which is the form TcvvtDeclareServiceHelper.queryData reads
        // from middlesbbid in its business map.
        return String.valueOf(data.getLong("id"));
    }
}
