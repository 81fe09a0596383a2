/*
 * Default rule-fetch strategy. Both amount hooks of AbstractRuleFetchBusiness return the amount
 * they receive, so no scaling or sign change is applied, and null stays null.
 */
package kd.taxc.tcvvt.business.rulefetch;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;

/**
 * 规则取数默认实现：明细与汇总金额按原值返回
 */
public class RuleFetchBusinessImpl extends AbstractRuleFetchBusiness {

    @Override
    public BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal amount, String templateNum) {
        return amount;
    }

    @Override
    public BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal amount) {
        return amount;
    }
}
