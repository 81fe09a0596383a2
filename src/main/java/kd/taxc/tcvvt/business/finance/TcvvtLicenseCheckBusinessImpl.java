/*
 * Guards a feature by organization license. With a null org id it returns at once without
 * checking. Otherwise it throws a KDBizException whose localized message names the app number
 * whenever LicenseCheckServiceHelper.check returns true.
 */
package kd.taxc.tcvvt.business.finance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * 组织许可校验
 */
public class TcvvtLicenseCheckBusinessImpl {

    /**
     * 组织未获得应用许可时抛出业务异常；未选择组织时不校验
     */
    public static void orgLicenseCheck(String orgId, String appNumber) {
        if (orgId == null) {
            return;
        }
        if (LicenseCheckServiceHelper.check(orgId, null, appNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织未获得应用“%s”的许可，无法使用此功能。",
                    "TcvvtLicenseCheckBusinessImpl_0", "taxc-tcvvt", new Object[0]), appNumber));
        }
    }
}
