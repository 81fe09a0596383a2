// Stand-in for the shared tax library's check that the taxpayer information was reviewed, written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NsrxxValidatorUtils {
    /** Throws (code "nsrxxReviewed") when the org's tax main record exists but is not audited. */
    public static void nsrxxReviewed(long orgId) {
        DynamicObject main = QueryServiceHelper.queryOne("tctb_tax_main", "billstatus,orgid.name as name",
                new QFilter[] {new QFilter("orgid", "=", orgId)});
        if (main != null && !"C".equals(main.getString("billstatus"))) {
            throw new KDBizException(new ErrorCode("nsrxxReviewed", String.format(ResManager.loadKDString(
                    "“%s”的纳税主体信息未审核，请先审核。", "NsrxxValidatorUtils_0", "taxc-bdtaxr"), main.getString("name"))));
        }
    }
}
