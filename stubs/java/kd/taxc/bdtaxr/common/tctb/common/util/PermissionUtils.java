// Stand-in for the shared tax library's permission helper, written from its callers: the orgs the
// current user may use. A user whose bos_user row has "isadmin" true may use every org; otherwise
// the orgs of the user's perm_userorg rows ({user, org}).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionUtils {
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityNumber, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        boolean admin = QueryServiceHelper.exists("bos_user", new QFilter[] {new QFilter("id", "=", userId), new QFilter("isadmin", "=", true)});
        List<Long> orgs = new ArrayList<>();
        String from = admin ? "bos_org" : "perm_userorg";
        QFilter[] filters = admin ? null : new QFilter[] {new QFilter("user", "=", userId)};
        for (DynamicObject row : QueryServiceHelper.query(from, admin ? "id as org" : "org", filters)) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(admin, orgs);
    }
}
