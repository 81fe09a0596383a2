// Stand-in for the shared tax library's template formula helper, written from its callers.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateFormulaServiceHelper {

    /** The sheet's cells of the template (bdtaxr_template_main): formula key to formula name, from the formulas of its type. */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        Map<String, String> meta = new LinkedHashMap<>();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bdtaxr_template_main");
        if (template == null) {
            return meta;
        }
        for (DynamicObject f : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey,formulaname",
            new QFilter[]{new QFilter("taxtype", "=", template.getString("type.number"))}, "formulakey")) {
            meta.put(f.getString("formulakey"), f.getString("formulaname"));
        }
        return meta;
    }
}
