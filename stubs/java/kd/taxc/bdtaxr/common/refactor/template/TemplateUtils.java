// Stand-in for the shared tax library's template lookup (bdtaxr_template_main), written from its callers.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateUtils {
    /** The template of the number whose validity covers the period (no end date: still valid), or null. */
    public static DynamicObject getTemplateObjectByConfig(String number, String orgId, Date start, Date end) {
        QFilter valid = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", end));
        DynamicObject[] templates = BusinessDataServiceHelper.load("bdtaxr_template_main", "id,number,type,startdate,enddate",
                new QFilter[] {new QFilter("number", "=", number), new QFilter("startdate", "<=", start), valid}, "startdate desc");
        return templates.length == 0 ? null : templates[0];
    }
}
