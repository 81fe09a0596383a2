/*
 * Returns the data-source field mapping for a rule table id by delegating to RuleConfigUtils.get.
 */
package kd.taxc.tcvvt.common.util.rulefetch;

import java.util.Map;

import kd.taxc.bdtaxr.common.util.RuleConfigUtils;

/**
 * 取数规则工具
 */
public class RuleFetchUtil {

    /**
     * 数据源字段映射：entity（数据源实体）及 orgstate、datastate、yearstate、monthstate 对应的字段名
     */
    public static Map<String, String> getTableFields(Long tableId) {
        return RuleConfigUtils.get(tableId);
    }
}
