// Stand-in for the shared tax library's tax main record service (tctb_tax_main), written from its callers.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String ENTRY = "categoryentryentity";

    /** The orgs' tax main records that have VAT rows, each holding only those rows. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject main : load(orgIds)) {
            main.getDynamicObjectCollection(ENTRY).removeIf(r -> !"zzs".equals(r.getString("taxtype")));
            if (!main.getDynamicObjectCollection(ENTRY).isEmpty()) {
                list.add(main);
            }
        }
        return new TaxResult<>(list);
    }

    /** The orgs' tax main records whose tax org is a taxpayer. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsAndTaxpayer(List<Long> orgIds) {
        return new TaxResult<>(Arrays.stream(load(orgIds)).filter(m -> m.getBoolean("taxorg.istaxpayer")).collect(Collectors.toList()));
    }

    /** The org's tax main record (null data when there is none). */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        DynamicObject[] mains = load(java.util.Collections.singletonList(orgId));
        return new TaxResult<>(mains.length == 0 ? null : mains[0]);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return new TaxResult<>(QueryServiceHelper.exists(TCTB_TAX_MAIN, new QFilter[] {new QFilter("orgid", "=", orgId)}));
    }

    private static DynamicObject[] load(List<Long> orgIds) {
        return BusinessDataServiceHelper.load(TCTB_TAX_MAIN, "id", new QFilter[] {new QFilter("orgid", "in", orgIds)});
    }
}
