/*
 * Checks whether an org is a tax org and whether it is enabled. It can show the reason on the form
 * and returns true when the check fails.
 */
package kd.taxc.tcvvt.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织校验
 */
public class OrgCheckServiceHelper {

    /**
     * 校验组织是否为已启用的税务组织；不通过时返回 true，showMsg 为 true 时在界面提示原因
     */
    public static boolean checkOrgAndEnable(IFormView view, String orgId, boolean showMsg) {
        // Long.parseLong throws NumberFormatException for a null or non-numeric orgId.
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "status,org.name as name",
                new QFilter[]{new QFilter("org.id", "=", Long.parseLong(orgId))});
        String msg = null;
        if (taxOrg == null) {
            msg = ResManager.loadKDString("当前组织不是税务组织，请先在基础设置中维护。", "OrgCheckServiceHelper_0", "taxc-tcvvt", new Object[0]);
        } else if (!"1".equals(taxOrg.getString("status"))) {
            // The localized message receives the org name in place of %s.
            msg = String.format(ResManager.loadKDString("%s已禁用，请启用后再操作。", "OrgCheckServiceHelper_1", "taxc-tcvvt", new Object[0]),
                    taxOrg.getString("name"));
        }
        // The message is built either way, but it is shown only when showMsg is true and a view is
        // present to show it.
        if (msg != null && showMsg) {
            view.showErrorNotification(msg);
        }
        // true means the check failed, either because the org is not a tax org or because it is
        // disabled.
        return msg != null;
    }
}
