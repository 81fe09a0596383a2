/*
 * Provides group-level lookups. One method collects the distinct accounting org ids found in
 * vouchers that match given filters. The other turns a list of org ids into an id-to-name map from
 * bos_org. Together they let a caller list the orgs that have vouchers and then label them by
 * name.
 */
package kd.taxc.tcvvt.business.qhjt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集团（全面）公共查询
 */
public class QhjtCommonBusiness {

    /**
     * 按条件查询凭证涉及的核算组织id（去重，按首次出现的顺序）
     */
    public static List<Long> queryOrgIdsByVoucherFilters(QFilter[] filters) {
        List<Long> orgIds = new ArrayList<>();
        // Each matching voucher row yields its org id, so the same org can appear many times.
        for (DynamicObject row : QueryServiceHelper.query("tcvvt_voucher", "org.id as org", filters)) {
            long orgId = row.getLong("org");
            // A list with a contains check keeps orgs in the order they first appear, which a
            // HashSet would not. For example, orgs 5, 3, 5 give [5, 3].
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 核算组织id（字符串）-> 组织名称
     */
    public static Map<String, String> queryAccountingOrgByIds(List<Long> orgIds) {
        // Keys come from getString("id"), so callers must look up with the id as text, for example
        // String.valueOf(orgId).
        Map<String, String> orgMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", QCP.in, orgIds)})) {
            orgMap.put(row.getString("id"), row.getString("name"));
        }
        return orgMap;
    }
}
