// Stand-in for the shared tax library's org helper (the group declaration plan), written from its callers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUtils {
    /** The audited org group (tctb_org_group_latest) holding the org and in force over the period, or null. */
    public static DynamicObject getOrgDeclarePlan(long orgId, Date start, Date end) {
        QFilter inForce = new QFilter("effectdate", "<=", start).and(QFilter.isNull("invaliddate").or(new QFilter("invaliddate", ">=", end)));
        DynamicObject[] plans = BusinessDataServiceHelper.load("tctb_org_group_latest", "id",
            new QFilter[] {new QFilter("orgrow.orgid", "=", orgId), new QFilter("billstatus", "=", "C"), inForce});
        return plans.length == 0 ? null : plans[0];
    }
}
