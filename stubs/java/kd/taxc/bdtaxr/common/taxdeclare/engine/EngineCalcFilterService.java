// Stand-in for the shared tax library's engine org filter (in-memory), written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EngineCalcFilterService {

    /**
     * The given orgs, then the orgs the relation map links to them, without repeats: a new list when
     * a relation adds an org, otherwise the given list itself.
     */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> relationMap, List<Long> orgList, String entryName,
                                                  String entityKey, String orgFieldName) {
        List<Long> result = new ArrayList<>(orgList);
        for (Long orgId : orgList) {
            for (Long related : relationMap.getOrDefault(String.valueOf(orgId), new ArrayList<>())) {
                if (!result.contains(related)) {
                    result.add(related);
                }
            }
        }
        return result.size() == orgList.size() ? orgList : result;
    }
}
