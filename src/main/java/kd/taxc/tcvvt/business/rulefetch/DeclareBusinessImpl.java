/*
 * Runs the shared flow that turns rule-fetch results into declare-form parameters. A subclass
 * names the rule entity, and a RuleFetchBusiness computes a summary amount per access project.
 * Each amount is then keyed by the report formula whose formulaname holds that project id.
 * Prior-year results are redirected from the #bn cell to the matching #sn cell. The class also
 * finds an org's latest key-tax-source declare form before a given date.
 */
package kd.taxc.tcvvt.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.datasource.TcvvtEngineUtils;

/**
 * 申报表取数：按取数定义规则取数，结果按报表公式 key 组织为申报表取数参数
 */
public abstract class DeclareBusinessImpl {

    /**
     * 取数定义实体
     */
    protected abstract String getAccessConfigEntity();

    /**
     * 组织、所属期的规则取数结果：公式 key -> 金额（按申报口径折算后的金额）。
     * 公式 key 取自报表公式（formulaname 为取数项目 id）；上年同期（sn）结果写入同一单元格行的 sn 列（bn 前缀换为 sn）。
     * 第六、七个参数调用方均传 null，不使用。
     */
    public Map<String, String> getFetchAmountParamsTask(Long orgId, Date skssqq, Date skssqz, String templateType,
            RuleFetchBusiness ruleFetchBusiness, Object reserved1, Object reserved2, String templateNum) {
        // Enabled rules are loaded for the org from the entity the subclass names. Both entry
        // collections are selected so that the strategy can read current and prior-period rule
        // lines.
        List<DynamicObject> accessConfigs = TcvvtEngineUtils.loadEnabledRules(getAccessConfigEntity(), "id,org,accessproject,ruletype,projectcaliber,issummury,entryentity,entryentity1", orgId);
        RuleEngineDto ruleEngineDto = new RuleEngineDto(orgId, skssqq, skssqz, templateType, accessConfigs);
        // The formula map is built once, before the loop, and reused for every result.
        Map<String, String> formulaKeys = queryFormulaKeys(templateType, templateNum);
        Map<String, String> params = new HashMap<>(16);
        for (RuleFetchDto result : ruleFetchBusiness.getRuleFetchSummaryAmount(ruleEngineDto, templateNum)) {
            String formulaKey = formulaKeys.get(result.getAccessproject());
            // Results whose access project has no numeric formula name on the template are
            // dropped.
            if (formulaKey == null) {
                continue;
            }
            if ("sn".equals(result.getFetchType())) {
                // lastIndexOf replaces only the last #bn. For example, "A#bn#3" becomes "A#sn#3".
                // i + 3 skips exactly the three characters of "#bn".
                int i = formulaKey.lastIndexOf("#bn");
                if (i < 0) {
                    // A prior-year result whose key has no #bn has no cell to receive it and is
                    // skipped.
                    continue;
                }
                formulaKey = formulaKey.substring(0, i) + "#sn" + formulaKey.substring(i + 3);
            }
            // A null reporting amount is written as 0. toPlainString avoids exponent notation, so
            // 1E+3 is written as "1000".
            BigDecimal amount = result.getReportingAmount() == null ? BigDecimal.ZERO : result.getReportingAmount();
            // If two results map to the same key, the later one overwrites the earlier one.
            params.put(formulaKey, amount.toPlainString());
        }
        return params;
    }

    /**
     * 报表取数公式：取数项目 id（formulaname）-> 公式 key
     */
    private static Map<String, String> queryFormulaKeys(String templateType, String templateNum) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taxtype.number", "=", templateType));
        // Only formulas containing {P are fetch formulas; the like pattern allows any text before
        // and after it.
        filters.add(new QFilter("formula", "like", "%{P%"));
        filters.add(new QFilter("formulatype", "=", "1"));
        // With an empty template number, formulas from all templates of the tax type are used.
        if (StringUtil.isNotEmpty(templateNum)) {
            filters.add(new QFilter("templatenum", "=", templateNum));
        }
        Map<String, String> keys = new HashMap<>(16);
        DynamicObjectCollection formulas = QueryServiceHelper.query("tpo_formula_edit", "formulaname,formulakey", filters.toArray(new QFilter[0]));
        for (DynamicObject formula : formulas) {
            // Only all-digit formula names are kept, because they must match access project ids.
            // If the same name appears twice, the last row wins.
            if (StringUtil.isOnlyNumber(formula.getString("formulaname"))) {
                keys.put(formula.getString("formulaname"), formula.getString("formulakey"));
            }
        }
        return keys;
    }

    /**
     * 组织在所属期起始日之前最近一期的重点税源申报表 id，没有时为空串
     */
    public static String queryPrePeriodSbbidByOrgAndDate(Long orgId, Date skssqq) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("type", "in", new String[]{"zdsybs_yd", "zdsybs_jd"}),
            new QFilter("skssqz", "<", skssqq)};
        // Sorting by skssqz descending with a limit of one returns the form whose period ends
        // latest before skssqq. It returns an empty string when there is none.
        DynamicObjectCollection rows = QueryServiceHelper.query("tcvat_nsrxx", "id", filters, "skssqz desc", 1);
        return rows.isEmpty() ? "" : rows.get(0).getString("id");
    }
}
