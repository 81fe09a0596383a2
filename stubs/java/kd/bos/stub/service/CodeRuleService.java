// Part of the host stand-in: the code rule service. A rule is a bos_coderule row {bizobject, prefix,
// field (optional), length}: the number is the prefix, then the number (or id) of the object's
// field, then the next free serial of that length among the stored numbers of the entity.
package kd.bos.stub.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleService implements ICodeRuleService {
    @Override
    public String readNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "prefix,field,length",
                new QFilter[] {new QFilter("bizobject", "=", entityNumber)});
        if (rule == null) {
            return null;
        }
        String head = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        String field = rule.getString("field");
        Object v = field == null || field.isEmpty() || dataObject == null ? null : dataObject.get(field);
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            head += ref.getString("number") == null ? String.valueOf(ref.getPkValue()) : ref.getString("number");
        } else if (v != null) {
            head += v;
        }
        int length = rule.getInt("length");
        long max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "number", new QFilter[] {new QFilter("number", "like", head + "%")})) {
            String rest = row.getString("number").substring(head.length());
            if (rest.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(rest));
            }
        }
        return head + String.format("%0" + Math.max(length, 1) + "d", max + 1);
    }
}
