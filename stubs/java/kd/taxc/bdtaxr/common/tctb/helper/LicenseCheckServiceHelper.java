// Stand-in for the shared tax library's licence service, written from its callers: it always refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * The licence check. Callers stop when it returns true; here every call is refused: no org, app,
 * key, setting or date passes it.
 */
public class LicenseCheckServiceHelper {

    /** Always true (not licensed); shows the refusal on the view when there is one. */
    public static boolean check(String orgId, IFormView view, String appNumber) {
        if (view != null) {
            view.showErrorNotification(String.format(ResManager.loadKDString("组织未获得应用“%s”的许可，无法使用此功能。",
                "LicenseCheckServiceHelper_0", "taxc-tcvvt", new Object[0]), appNumber));
        }
        return true;
    }
}
