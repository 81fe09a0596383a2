/*
 * Finds which shared rules a user can still add. Each rule is identified by its access project and
 * project caliber ids. getUnikeysByIds builds those keys for the rules already chosen.
 * trasSharingPlanFilterId then returns the ids of public rules whose key is not among them.
 */
package kd.taxc.tcvvt.business.tras;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 重点税源共享方案：共享规则的唯一标识（取数项目 + 项目口径）
 */
public class TrasSharingplanbusinessImpl {

    private static final String ENTITY = "tcvvt_tax_accessconfig";
    private static final String FIELDS = "id,accessproject.id as accessproject,projectcaliber.id as projectcaliber";

    /**
     * The class is used only through static methods.
     */
    private TrasSharingplanbusinessImpl() {
    }

    /**
     * 根据规则ID查询规则唯一标识
     */
    public static Set<String> getUnikeysByIds(Set<Object> ruleIds) {
        Set<String> unikeys = new HashSet<>();
        // Null or empty input returns an empty set without a query.
        if (ruleIds == null || ruleIds.isEmpty()) {
            return unikeys;
        }
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "in", ruleIds)});
        for (DynamicObject rule : rules) {
            // Rules with the same project and caliber collapse to one key.
            unikeys.add(getUnikey(rule));
        }
        return unikeys;
    }

    /**
     * 可选的共享规则：唯一标识不在已选标识中的共享（public）规则ID
     */
    public static Set<Long> trasSharingPlanFilterId(Set<String> unikeys) {
        Set<Long> ids = new HashSet<>();
        // Only rules whose ruletype is public are candidates.
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("ruletype", "=", "public")});
        for (DynamicObject rule : rules) {
            // A null set excludes nothing, so every public rule id is returned.
            if (unikeys == null || !unikeys.contains(getUnikey(rule))) {
                ids.add(rule.getLong("id"));
            }
        }
        return ids;
    }

    private static String getUnikey(DynamicObject rule) {
        // For example, project 12 and caliber 34 give the key "12|34". The separator keeps 1 with
        // 23 distinct from 12 with 3.
        return rule.getLong("accessproject") + "|" + rule.getLong("projectcaliber");
    }
}
