// Stand-in for the shared tax library's rule condition service, written from its callers.
package kd.taxc.bdtaxr.common.service;

public class RuleFilterConditionService {

    /**
     * Rewrites the auxiliary-dimension (assgrp) parts of a GL condition. The in-memory store keeps
     * the dimensions as plain fields of the entry, so the condition already names them.
     */
    public static String queryAssgrp(String conditionJson) {
        return conditionJson;
    }
}
