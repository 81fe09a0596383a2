package kd.taxc.tcvvt.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织校验
 */
public class OrgCheckServiceHelper {

    /**
     * 校验组织是否为已启用的税务组织；不通过时返回 true（调用方 showMsg 均传 false，不在界面提示）
     */
    public static boolean checkOrgAndEnable(IFormView view, String orgId, boolean showMsg) {
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "status",
                new QFilter[]{new QFilter("org.id", "=", Long.parseLong(orgId))});
        return taxOrg == null || !"1".equals(taxOrg.getString("status"));
    }
}
