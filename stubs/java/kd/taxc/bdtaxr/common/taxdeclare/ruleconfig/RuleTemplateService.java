// Stand-in for the shared tax library's rule template service, written from its callers: the
// default advanced configuration of a rule row is the one stored on the chosen amount field
// (its "advancedconf" text and "advancedconfjson" code); a field without one leaves the row as it is.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.utils.StringUtils;

public class RuleTemplateService {
    public static void setAdvanceConfDefaultValue(IDataModel model, int row, DynamicObject table, DynamicObject amountField,
            String advConfKey, String advConfJsonKey) {
        if (table == null || amountField == null || StringUtils.isEmpty(amountField.getString("advancedconfjson"))) {
            return;
        }
        model.setValue(advConfKey, amountField.getString("advancedconf"), row);
        model.setValue(advConfJsonKey, amountField.getString("advancedconfjson"), row);
    }
}
