// Stand-in for the shared tax library's custom data-source sum (in-memory), written from its callers.
// It reads the rule condition, shifts the period and adds the date filter with the module's own rule
// fetch classes, the one place this tree defines those formats.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.tcvvt.business.rulefetch.RuleFetchBusinessImpl;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;

public class TaxcCustomSourceDataServiceHelper {

    /** The sum of the amount field for one org over the period shifted by advancedconf. */
    public static BigDecimal queryBizDataRetSum(Long orgId, Date start, Date end, Long tableId, String amountField, String entityName,
                                                String conditionJson, String advancedconf, Object extend) {
        return sum(Collections.singletonList(orgId), start, end, tableId, amountField, entityName, conditionJson, advancedconf);
    }

    /** The sum of the amount field (of the sub-entity fieldSubName when it is an entry) for the orgs. */
    public static BigDecimal queryBizDataRetSum(List<Long> orgIds, Date start, Date end, long tableId, String amountField, String fieldSubName,
                                                String conditionJson, String advancedconf) {
        return sum(orgIds, start, end, tableId, amountField, fieldSubName, conditionJson, advancedconf);
    }

    private static BigDecimal sum(List<Long> orgIds, Date start, Date end, long tableId, String amountField, String subName,
                                  String conditionJson, String advancedconf) {
        Map<String, String> fields = RuleConfigUtils.get(tableId);
        String entity = fields.get("entity");
        String orgField = fields.get("orgstate");
        if (entity == null || orgField == null) {
            return BigDecimal.ZERO;
        }
        RuleFetchBusinessImpl rules = new RuleFetchBusinessImpl();
        ImmutablePair<Date, Date> period = advancedconf == null ? ImmutablePair.of(start, end) : rules.setQueryDateByAdvanceConf(start, end, advancedconf);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(orgField, "in", orgIds));
        filters.add(FilterBuilderUtils.buildFilter(conditionJson, entity));
        rules.setFetchDateFilter(period.left, period.right, tableId, filters);
        String path = subName == null || subName.isEmpty() || subName.equals(entity) ? amountField : subName + "." + amountField;
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, path, filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal(path));
        }
        return sum;
    }
}
