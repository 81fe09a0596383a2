/*
 * Resolves which organisations and permission items a user has. Administrators are identified
 * through bos_user and get every bos_org row and every permission item. Other users are answered
 * from perm_userorg and perm_userperm. The form-based overload hands off to the shared
 * tax-platform PermissionUtils with the form's entity and app id.
 */
package kd.taxc.tcvvt.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限工具。管理员（bos_user.isadmin）拥有全部组织和全部权限项；
 * 其他用户的组织取 perm_userorg（user, org），权限项取 perm_userperm（user, permitem）
 */
public class PermissionUtils {

    /**
     * 当前用户在本表单（实体、应用）上有权限的组织，不返回 null
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // The fully qualified name is needed because the delegate class has the same simple name
        // as this one.
        return kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils.getAllPermOrgs(view, view.getEntityId(),
                view.getFormShowParameter().getAppId());
    }

    /**
     * 指定用户有权限的组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNumber, String permItemId, long userId) {
        boolean admin = isAdmin(userId);
        List<Long> orgIds = new ArrayList<>();
        // Administrators are not filtered by user, so every organisation row is read.
        QFilter[] filters = admin ? null : new QFilter[]{new QFilter("user", "=", userId)};
        // Aliasing the id column as "org" lets the same getLong("org") read work for both the
        // bos_org and perm_userorg results.
        for (DynamicObject row : QueryServiceHelper.query(admin ? "bos_org" : "perm_userorg", admin ? "id as org" : "org", filters)) {
            orgIds.add(row.getLong("org"));
        }
        return new HasPermOrgResult(admin, orgIds);
    }

    /**
     * 当前用户是否拥有指定权限项
     */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        // The "or" short-circuits, so an administrator never triggers the perm_userperm lookup.
        // For other users, one matching user and permitem row is enough.
        return isAdmin(userId) || QueryServiceHelper.exists("perm_userperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("permitem", "=", permItemId)});
    }

    private static boolean isAdmin(long userId) {
        return QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", userId), new QFilter("isadmin", "=", true)});
    }
}
