/*
 * Binds the shared declare fetch flow to the tcvvt_qh_accessconfig rule entity and supplies
 * MounthlyRuleFetchBusinessImpl as its rule-fetch strategy.
 */
package kd.taxc.tcvvt.business.monthly;

import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;

/**
 * 千户集团月度报送表取数：千户集团取数定义，金额以亿元为单位
 */
public class MounthlyDeclareBusinessImpl extends DeclareBusinessImpl {

    /**
     * Returns a new strategy instance on every call; nothing is cached.
     */
    public static RuleFetchBusiness getRuleFetchBusiness() {
        return new MounthlyRuleFetchBusinessImpl();
    }

    @Override
    protected String getAccessConfigEntity() {
        return "tcvvt_qh_accessconfig";
    }
}
