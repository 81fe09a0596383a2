/*
 * Looks up key-tax-source report records. One method resolves a template code to its id. The other
 * finds the org's most recently modified declare form whose period ended before a date. Both
 * methods return an empty string instead of null when nothing is found.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * 重点税源报表：模板与最近变更的申报表
 */
public class TrasQueryRecentlyDeclareChangeBusinessImpl {

    /**
     * 模板编码对应的模板 id，编码为空或不存在时为空串
     */
    public static String getTemplateIdByNumber(String templateNumber) {
        // A blank code returns an empty string without running any query.
        if (StringUtil.isEmpty(templateNumber)) {
            return "";
        }
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template_main", "id", new QFilter[]{new QFilter("number", "=", templateNumber)});
        return template == null ? "" : template.getString("id");
    }

    /**
     * 组织在所属期之前最近修改的重点税源申报表 id，没有时为空串
     */
    public static String getRecentlyDeclareChangeIdByOrgIdAndDate(Long orgId, Date skssqq) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("type", "in", new String[]{"zdsybs_yd", "zdsybs_jd"}),
            new QFilter("skssqz", "<", skssqq)};
        // Sorting by modifytime picks the last edited form, not the latest period. If an older
        // period's form was edited after a newer one, the older form's id is returned.
        // DeclareBusinessImpl.queryPrePeriodSbbidByOrgAndDate sorts by skssqz instead.
        DynamicObjectCollection rows = QueryServiceHelper.query("tcvat_nsrxx", "id", filters, "modifytime desc", 1);
        return rows.isEmpty() ? "" : rows.get(0).getString("id");
    }
}
