// Stand-in for the host's org unit helper: org views from bos_org_viewschema {id, number} and
// bos_org_structure {org, view, parent}, orgs from bos_org {id, parent, status}.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The ids of the orgs in the view with the number; disabled orgs (status other than "1") only when asked for. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,org.status as status",
                new QFilter[] {new QFilter("view.number", "=", viewNumber)}, "org.number")) {
            if (includeDisabled || "1".equals(row.getString("status"))) {
                ids.add(row.getLong("org"));
            }
        }
        return ids;
    }

    /** The org that has no parent. */
    public static Long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {QFilter.isNull("parent")});
        return root == null ? null : root.getLong("id");
    }
}
