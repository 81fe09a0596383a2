/*
 * Queries the tax main-body entity with the caller's fields and a single filter, with no sort
 * order.
 */
package kd.taxc.tcvvt.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织（纳税主体信息）查询
 */
public class OrgUtils {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    /**
     * The one filter is wrapped in an array, so callers that need several conditions must combine
     * them into one QFilter first.
     */
    public static DynamicObjectCollection queryTaxOrg(String selectFields, QFilter filter) {
        return QueryServiceHelper.query(TCTB_TAX_MAIN, selectFields, new QFilter[]{filter});
    }
}
