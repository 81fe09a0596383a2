// Stand-in for the shared tax library's org check before a tax app is used, written from its callers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgCheckUtil {
    /**
     * True (refused, with the reason shown) when the user may not use the org, when it is not an enabled
     * taxpayer tax org, or when its tax main record has no enabled row of the app's categories.
     */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        Long org = Long.valueOf(orgId);
        DynamicObject orgRow = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[] {new QFilter("id", "=", org)});
        String name = orgRow == null ? orgId : orgRow.getString("name");
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(view, view.getEntityId(), appId);
        String msg = null;
        if (!perm.hasAllOrgPerm() && !perm.getHasPermOrgs().contains(org)) {
            msg = ResManager.loadKDString("当前用户无组织“%s”的权限。", "OrgCheckUtil_0", "taxc-bdtaxr");
        } else if (!QueryServiceHelper.exists("bastax_taxorg", new QFilter[] {new QFilter("org", "=", org),
            new QFilter("status", "=", "1"), new QFilter("istaxpayer", "=", true)})) {
            msg = ResManager.loadKDString("“%s”不是已启用的纳税主体。", "OrgCheckUtil_1", "taxc-bdtaxr");
        } else if (categoryCode != null && !hasCategory(org, Arrays.asList(categoryCode.split(",")))) {
            msg = ResManager.loadKDString("“%s”的纳税主体信息未启用本应用的税种。", "OrgCheckUtil_2", "taxc-bdtaxr");
        }
        if (msg != null) {
            view.showErrorNotification(String.format(msg, name));
        }
        return msg != null;
    }

    private static boolean hasCategory(Long org, List<String> codes) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id", new QFilter[] {new QFilter("orgid", "=", org)});
        return main != null && main.getDynamicObjectCollection("categoryentryentity").stream()
            .anyMatch(r -> codes.contains(r.getString("taxtype")) && r.getBoolean("enable"));
    }
}
