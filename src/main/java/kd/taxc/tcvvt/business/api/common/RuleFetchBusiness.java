package kd.taxc.tcvvt.business.api.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Business contract for rule-based fetching of declared amounts: summary amounts, detail amounts
 * per rule row, and the date and filter helpers they rely on.
 */
public interface RuleFetchBusiness {

    List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto, String templatenum);

    List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templatenum);

    List<RuleFetchDetailDto> getRuleFetchDetailAmountSn(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templatenum);

    /**
     * The monthly implementation calls this once per rule row and passes null as fetchType.
     */
    BigDecimal calculareRuleFetchAmount(Long orgId, Date skssqq, Date skssqz, List<Long> orgList, DynamicObject ruleRow, String fetchType);

    /**
     * The monthly implementation calls this once per rule row, each time with the config's own org list.
     */
    List<Long> getOrgListByRelation(List<Long> orgIdList, Date skssqq, Date skssqz, DynamicObject dataSourceObject);

    ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date skssqq, Date skssqz, String advanceConfName);

    List<QFilter> setFetchDateFilter(Date startDate, Date endDate, Long tableId, List<QFilter> filterList);
}
