// Stand-in for the shared tax library's formula service, written from its callers: evaluates the
// template's check formulas (bdtaxr_formula_edit, formulatype "2", "{cell}+{cell}={cell}-{cell}") on the sheet data.
package kd.taxc.bdtaxr.business.formula.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class FormulaServiceImpl implements FormulaService {
    private static final Pattern TERM = Pattern.compile("([+-]?)\\s*\\{([^}]+)}");

    /** One result per check formula: formulakey, formulaname, the two sides and pass "true"/"false". */
    @Override
    public List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data, Map<String, Object> paramMap, Object options) {
        List<Map<String, String>> results = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query("bdtaxr_formula_edit", "formulakey,formulaname,formula", new QFilter[]{
            new QFilter("taxtype", "=", request.getTemplateType()), new QFilter("formulatype", "=", "2")})) {
            String[] sides = f.getString("formula").split("=");
            BigDecimal left = sum(sides[0], data);
            BigDecimal right = sides.length > 1 ? sum(sides[1], data) : BigDecimal.ZERO;
            Map<String, String> r = new HashMap<>(8);
            r.put("formulakey", f.getString("formulakey"));
            r.put("formulaname", f.getString("formulaname"));
            r.put("left", left.toPlainString());
            r.put("right", right.toPlainString());
            r.put("pass", String.valueOf(left.compareTo(right) == 0));
            results.add(r);
        }
        return results;
    }

    private static BigDecimal sum(String side, Map<String, String> data) {
        BigDecimal total = BigDecimal.ZERO;
        Matcher m = TERM.matcher(side);
        while (m.find()) {
            String v = data.get(m.group(2));
            BigDecimal amount = v == null || v.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.trim());
            total = "-".equals(m.group(1)) ? total.subtract(amount) : total.add(amount);
        }
        return total;
    }
}
