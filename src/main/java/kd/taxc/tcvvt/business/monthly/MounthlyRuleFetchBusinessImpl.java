/*
 * Computes monthly detail fetch amounts for a caliber config by walking its rule rows, working out
 * which tax orgs each row sums over, and scaling the results. getRuleFetchDetailAmount first picks
 * a base org list: the caller's org alone, or the members of its active groups from
 * queryGroupTaxOrgList. For each rule row it then widens that list with getOrgListByRelation, sums
 * it with calculareRuleFetchAmount and builds one RuleFetchDetailDto. handleDetailAmount divides
 * detail amounts by one hundred million, while handleSummaryAmount passes summary amounts through
 * unchanged.
 */
package kd.taxc.tcvvt.business.monthly;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.tcvvt.business.rulefetch.RuleFetchBusinessImpl;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The unqualified names used below, such as entryentity, ftable and amountfield, are inherited
 * members, along with the relation lookup and summing logic; only the detail path, amount scaling
 * and group lookup are defined here.
 */
public class MounthlyRuleFetchBusinessImpl extends RuleFetchBusinessImpl {

    /**
     * Boolean field on the caliber config; when true, the base org list becomes the group
     * membership instead of the single org.
     */
    private static final String ACCESS_ISSUMMURY = "issummury";

    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templatenum) {
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();
        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        // A null config gives an empty result list, not an error.
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }

        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
        // A null or empty rule entry means there is nothing to fetch, so the list comes back
        // empty.
        if (ObjectUtils.isEmpty(ruleCollection)) {
            return fetchResultDetailList;
        }
        //查询口径下是否维护了汇总主体
        boolean isSummary = accessConfig.getBoolean(ACCESS_ISSUMMURY);
        //关联主体
        List<Long> orgIdList = new ArrayList<>();
        // In summary mode the caller's org is not added separately; it appears only through its
        // own active group row, which the member query returns along with the others.
        if (isSummary) {
            orgIdList.addAll(queryGroupTaxOrgList(orgId));
        } else {
            orgIdList.add(orgId);
        }

        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
            Long tableId = dataSourceObject.getLong("id");
            Long amountfieldId = ruleRow.getDynamicObject(amountfield).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition);
            String datatypeS = ruleRow.getString(datatype);
            String datadirectionS = ruleRow.getString(datadirection);
            String biznameS = ruleRow.getString(bizname);
            String absoluteS = ruleRow.getString(absolute);
            // The rate comes from the row's exchange-rate JSON for the period. A zero rate becomes
            // null, so the amount is reported unconverted instead of being zeroed out.
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz());
            if (exrateS.compareTo(BigDecimal.ZERO) == 0) {
                exrateS = null;
            }

            RuleFetchDetailDto ruleFetchDetailDto = new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId, amountfieldId, datatypeS, datadirectionS, biznameS,
                    ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS, ruleEngineDto.getTemplateType(), exrateS);

            // Each row starts from the same base org list and passes its own data source, so one
            // row's relation result never leaks into the next.
            List<Long> orgList = getOrgListByRelation(orgIdList, skssqq, skssqz, dataSourceObject);
            // Each rule row's list comes from the config's own org list, de-duplicated.
            orgList = orgList.stream().distinct().collect(Collectors.toList());
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), orgList, ruleRow, null);
            // A null sum skips the row completely, so the result can hold fewer DTOs than there
            // are rule rows.
            if (null != sumAmount) {
                // fetchamount is the raw sum scaled, while reportingamount is the rate-converted
                // sum scaled. For example, a sum of 300000000 with rate 7 gives fetchamount 3 and
                // reportingamount 21; with no rate, both are 3.
                BigDecimal reportingamount = exrateS == null ? handleDetailAmount(accessConfig, sumAmount, templatenum) : handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templatenum);
                ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templatenum));
                ruleFetchDetailDto.setReportingamount(reportingamount);
                fetchResultDetailList.add(ruleFetchDetailDto);
            }
        }
        return fetchResultDetailList;
    }

    /**
     * 口径金额处理
     *
     * @param accessConfig      口径
     * @param fetchDetailAmount 口径金额
     * @return 除以一亿后的金额
     */
    @Override
    public BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal fetchDetailAmount, String templatenum) {
        //金额除以一亿作为基数单位
        return fetchDetailAmount.divide(new BigDecimal(100000000));
    }

    /**
     * 主表取数结果金额处理
     *
     * @param accessConfig       口径
     * @param fetchSummaryAmount 汇总金额
     * @return 主表金额
     */
    @Override
    public BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal fetchSummaryAmount) {
        // Summary amounts keep their original unit; only detail amounts are divided down.
        return fetchSummaryAmount;
    }

    /**
     * Runs two queries on tcvvt_group. The first finds the group ids (jt_mc) of active rows whose
     * member nsrmc is orgId; the second finds every member of those groups. The HashSet drops
     * members that belong to several groups.
     */
    private Set<Long> queryGroupTaxOrgList(Long orgId) {
        Set<Long> result = new HashSet<>(8);
        // Validity is judged against the date DateUtils.getDayFirst derives from the current time,
        // not against the declaration period, so membership reflects today's groups.
        Date start = DateUtils.getDayFirst(new Date());
        QFilter statusQ = new QFilter("enable", "=", Boolean.TRUE);
        QFilter nsrmcQ = new QFilter("nsrmc", "=", orgId);
        // A row counts as active when its start date is on or before that date and its end date is
        // either unset or on or after it.
        QFilter dateQ = QFilter.isNull("enddate").and(new QFilter("startdate", "<=", start)).or(QFilter.isNotNull("enddate").and(new QFilter("startdate", "<=", start).and(new QFilter("enddate", ">=", start))));


        DynamicObjectCollection groupRows = QueryServiceHelper.query("tcvvt_group", "jt_mc", new QFilter[]{statusQ, nsrmcQ, dateQ});
        Set<Long> groupIds = groupRows.stream().map(o -> o.getLong("jt_mc")).collect(Collectors.toSet());

        QFilter jtmcFilter = new QFilter("jt_mc", "in", groupIds);
        // The member query reuses the enable and date filters, so a member row must itself be
        // active to be returned.
        DynamicObjectCollection memberRows = QueryServiceHelper.query("tcvvt_group", "nsrmc,sjnsrmc", new QFilter[]{statusQ, jtmcFilter, dateQ});
        Set<Long> memberIds = memberRows.stream().map(o -> o.getLong("nsrmc")).collect(Collectors.toSet());
        result.addAll(memberIds);
        return result;
    }
}
