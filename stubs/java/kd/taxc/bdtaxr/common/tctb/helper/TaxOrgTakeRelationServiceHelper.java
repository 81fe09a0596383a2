// Stand-in for the shared tax library's tax-org relation helper (in-memory), written from its callers.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /**
     * The orgs related to each tax org (key: the tax org id) by the tctb_taxorg_relation rows
     * (taxorg, org, startdate, enddate) valid in the period.
     */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> orgIds, Date start, Date end) {
        QFilter filter = new QFilter("taxorg", "in", orgIds).and(new QFilter("startdate", "<=", end))
                .and(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", start)));
        Map<String, List<Long>> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_taxorg_relation", "taxorg,org", new QFilter[]{filter})) {
            map.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        return map;
    }
}
