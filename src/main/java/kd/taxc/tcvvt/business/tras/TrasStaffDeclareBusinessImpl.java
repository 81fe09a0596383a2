/*
 * Binds the shared declare fetch flow to the tcvvt_tax_accessconfig rule entity and supplies the
 * default pass-through strategy RuleFetchBusinessImpl.
 */
package kd.taxc.tcvvt.business.tras;

import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;
import kd.taxc.tcvvt.business.rulefetch.RuleFetchBusinessImpl;

/**
 * 重点税源报表取数：重点税源取数定义（本年与上年同期两组规则）
 */
public class TrasStaffDeclareBusinessImpl extends DeclareBusinessImpl {

    /**
     * Returns a new strategy on every call; nothing is cached.
     */
    public static RuleFetchBusiness getRuleFetchBusiness() {
        return new RuleFetchBusinessImpl();
    }

    @Override
    protected String getAccessConfigEntity() {
        return "tcvvt_tax_accessconfig";
    }
}
