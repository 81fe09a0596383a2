/*
 * Computes tax-declaration amounts from configured fetch definitions, leaving the final per-detail
 * and per-summary adjustment to subclasses through handleDetailAmount and handleSummaryAmount.
 * getRuleFetchSummaryAmount walks each definition and calls getRuleFetchDetailAmount for the
 * current-period ("bn") rule rows. For tcvvt_tax_accessconfig definitions it also calls
 * getRuleFetchDetailAmountSn for the "sn" rows, which use the field keys suffixed with 1. Each
 * detail row widens the declaring org through getOrgListByRelation, then calculareRuleFetchAmount
 * builds QFilters and queries the source entity. Those filters come from the row's condition JSON,
 * the org field, and a date range reshaped by setQueryDateByAdvanceConf and applied by
 * setFetchDateFilter or setYearMonthFilter. convertFetchAmount then applies absolute value, sign,
 * tax-rate conversion and ratio to the summed query result, and the field-key names such as
 * entryentity and ftable are not declared in this class.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.bdtaxr.common.service.RuleFilterConditionService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;
import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.enums.RuleConfigEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.rulefetch.RuleFetchUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class AbstractRuleFetchBusiness extends AbstractDeclareRuleFetchBusiness implements RuleFetchBusiness {
    /**
     * Used only by setFetchDateFilter, to log the effective query range.
     */
    private static Log logger = LogFactory.getLog(AbstractRuleFetchBusiness.class);


    /**
     * Produces one summary DTO per definition whose current-period detail list is non-empty; a
     * definition with no rule rows contributes nothing. Its fetch and reporting amounts are the
     * sums of the detail amounts, passed through handleSummaryAmount.
     */
    @Override
    public List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto, String templateNum) {
        // An empty or null definition list yields this empty list rather than null.
        List<RuleFetchDto> fetchResultList = new ArrayList<>(8);
        // 取数定义列表
        List<DynamicObject> accessConfigList = ruleEngineDto.getAccessConfigList();
        if (ObjectUtils.isEmpty(accessConfigList)) {
            return fetchResultList;
        }
        for (DynamicObject accessConfig : accessConfigList) {
            // A fresh random serial number per summary is also handed to every detail row built
            // for it, which ties details to their summary.
            String serialNo = UUID.randomUUID().toString();
            String dataSource = "system";
            // Other entity types keep an empty string here; a tcvvt_tax_accessconfig definition
            // with an empty caliber value gets null instead.
            String projectcaliberid = "";
            // 取数定义单据才带口径项目id
            if (accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")) {
                projectcaliberid = !ObjectUtils.isEmpty(accessConfig.getString(projectcaliber)) ? accessConfig.getString(projectcaliber) : null;
            }
            RuleFetchDto ruleFetchDto =
                    new RuleFetchDto(ruleEngineDto.getOrgId(), dataSource, serialNo,
                            ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz()
                            , accessConfig.getString(accessProject), ruleEngineDto.getTemplateType(),
                            projectcaliberid, null);
            // 获取当前取数定义的关联业务数据集合，取数规则，以下称为明细数据
            List<RuleFetchDetailDto> fetchDetailList = getRuleFetchDetailAmount(ruleEngineDto, accessConfig, serialNo, templateNum);
            // Details are attached before the emptiness check, but the DTO is only added to the
            // result when the list is non-empty, so an empty summary is dropped.
            ruleFetchDto.getRuleFetchDetailDtoList().addAll(fetchDetailList);
            // 明细数据 进行汇总。
            if (!ObjectUtils.isEmpty(fetchDetailList)) {
                BigDecimal fetchAmount = BigDecimal.ZERO;
                BigDecimal reportingAmount = BigDecimal.ZERO;
                for (RuleFetchDetailDto ruleFetchDetailDto : fetchDetailList) {
                    // BigDecimal.add rejects null, so handleDetailAmount must never return null
                    // for either amount.
                    fetchAmount = fetchAmount.add(ruleFetchDetailDto.getFetchamount());
                    reportingAmount = reportingAmount.add(ruleFetchDetailDto.getReportingamount());
                }
                // 汇总后的金额按取数定义进一步处理
                ruleFetchDto.setFetchamount(handleSummaryAmount(accessConfig, fetchAmount));
                ruleFetchDto.setReportingAmount(handleSummaryAmount(accessConfig, reportingAmount));
                fetchResultList.add(ruleFetchDto);
            }
            // Previous-period summary: it gets its own serial number and passes "sn" as the last
            // constructor argument, where the current-period summary passes null.
            if (accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")) {
                String serialNoSn = UUID.randomUUID().toString();
                RuleFetchDto ruleFetchDtoSn =
                        new RuleFetchDto(ruleEngineDto.getOrgId(), dataSource, serialNoSn,
                                ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz()
                                , accessConfig.getString(accessProject), ruleEngineDto.getTemplateType(),
                                projectcaliberid, "sn");
                List<RuleFetchDetailDto> fetchDetailListSn = getRuleFetchDetailAmountSn(ruleEngineDto, accessConfig, serialNoSn, templateNum);
                // 明细数据 进行汇总。
                if (!ObjectUtils.isEmpty(fetchDetailListSn)) {
                    BigDecimal fetchAmountSn = BigDecimal.ZERO;
                    BigDecimal reportingAmountSn = BigDecimal.ZERO;
                    // Unlike the current-period branch, the "sn" details are attached only once
                    // they are known to be non-empty.
                    ruleFetchDtoSn.getRuleFetchDetailDtoList().addAll(fetchDetailListSn);
                    for (RuleFetchDetailDto ruleFetchDetailDto : fetchDetailListSn) {
                        fetchAmountSn = fetchAmountSn.add(ruleFetchDetailDto.getFetchamount());
                        reportingAmountSn = reportingAmountSn.add(ruleFetchDetailDto.getReportingamount());
                    }
                    ruleFetchDtoSn.setFetchamount(handleSummaryAmount(accessConfig, fetchAmountSn));
                    ruleFetchDtoSn.setReportingAmount(handleSummaryAmount(accessConfig, reportingAmountSn));
                    fetchResultList.add(ruleFetchDtoSn);
                }
            }

        }
        return fetchResultList;
    }

    /**
     * For each current-period rule row, builds a detail DTO, sums the matching source amounts with
     * calculareRuleFetchAmount("bn"), and stores two values. The fetch amount is the hook-adjusted
     * raw sum; the reporting amount is the hook-adjusted sum multiplied by the exchange rate.
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templateNum) {
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();

        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        // A null definition or an empty rule entry yields an empty list, which makes the caller
        // skip the summary.
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }
        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
        if (ObjectUtils.isEmpty(ruleCollection)) {
            return fetchResultDetailList;
        }
        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
            // Each row must reference a source table and an amount field; a missing reference
            // fails here on the null object.
            Long tableId = dataSourceObject.getLong("id");
            Long amountfieldId = ruleRow.getDynamicObject(amountfield).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition);
            String datatypeS = ruleRow.getString(datatype);
            String datadirectionS = ruleRow.getString(datadirection);
            String biznameS = ruleRow.getString(bizname);
            String absoluteS = ruleRow.getString(absolute);
            // calcExrate derives a rate from the row's exchange-rate JSON for the tax period and
            // must not return null. A zero rate is turned into null, meaning "no conversion", so
            // the reporting amount then equals the fetch amount.
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz());
            if(exrateS.compareTo(BigDecimal.ZERO)==0){
                exrateS=null;
            }

            RuleFetchDetailDto ruleFetchDetailDto =
                    new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId
                            , amountfieldId, datatypeS, datadirectionS, biznameS, ruleEngineDto.getSkssqq(),
                            ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS
                            , ruleEngineDto.getTemplateType(), exrateS);
            // Only the declaring org is passed in; related orgs are added only when the source
            // table defines an orgstate field.
            List<Long> orgList = getOrgListByRelation(Collections.singletonList(orgId), skssqq, skssqz, dataSourceObject);
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(),
                    ruleEngineDto.getSkssqz(), orgList, ruleRow, "bn");
            // For example, a sum of 1000 with a rate of 7.1 gives handleDetailAmount(7100) as the
            // reporting amount and handleDetailAmount(1000) as the fetch amount.
            BigDecimal reportingamount = exrateS==null ? handleDetailAmount(accessConfig, sumAmount, templateNum) : handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templateNum);
            ruleFetchDetailDto.setReportingamount(reportingamount);
            ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templateNum));
            ruleFetchDetailDto.setFetchtype("bn");
            fetchResultDetailList.add(ruleFetchDetailDto);
        }
        return fetchResultDetailList;
    }

    /**
     * 按照取数规则查询取数值
     *
     * @param ruleRow   取数规则-分录行
     * @param fetchType 本期"bn"或上期"sn"
     */
    @Override
    public BigDecimal calculareRuleFetchAmount(Long orgId, Date skssqq, Date skssqz, List<Long> orgList, DynamicObject ruleRow, String fetchType) {
        // For these two entities, when the amount entity is not a property of the main entity, the
        // condition JSON is built against the amount entity instead of the main entity.
        List<String> includeSubFilter = Arrays.asList("tdm_finance_main", "tcvat_nsrxx");
        BigDecimal taxRate = null;
        String entityName;
        String amountFieldName;
        String amountFieldEntity;
        String conditionJson;
        String advancedconf;
        Boolean absoluteBoolean;
        String datadirectionS;
        String datatypeS;
        BigDecimal jsblS;
        Long tableId;
        // Only "sn", in any case, selects the suffixed field set; any other value, including null,
        // reads the current-period fields.
        if ("sn".equalsIgnoreCase(fetchType)) {
            DynamicObject tableObject = ruleRow.getDynamicObject(ftable1);
            tableId = tableObject.getLong("id");
            entityName = tableObject.getString("name");
            tableObject.getString("subname");
            DynamicObject amountFieldObject = ruleRow.getDynamicObject(amountfield1);
            amountFieldName = amountFieldObject.getString("fieldname");
            amountFieldEntity = amountFieldObject.getString("fieldsubname");
            conditionJson = ruleRow.getString(conditionjson1);
            advancedconf = ruleRow.getString(advancedconfjson1);
            absoluteBoolean = ruleRow.getBoolean(absolute1);
            datadirectionS = ruleRow.getString(datadirection1);
            datatypeS = ruleRow.getString(datatype1);
            jsblS = ruleRow.getBigDecimal(jsbl1);
            // A tax rate is read only for these three data types. For every other type it stays
            // null, so convertFetchAmount skips the tax step.
            if (DataType.JSFLQS.getCode().equals(datatypeS) || DataType.CYSLDSQS.getCode().equals(datatypeS) || DataType.SEHSHSJ.getCode().equals(datatypeS)) {
                taxRate = ruleRow.getBigDecimal("vatrate1");
            }
        } else {
            DynamicObject tableObject = ruleRow.getDynamicObject(ftable);
            tableId = tableObject.getLong("id");
            entityName = tableObject.getString("name");
            tableObject.getString("subname");
            DynamicObject amountFieldObject = ruleRow.getDynamicObject(amountfield);
            amountFieldName = amountFieldObject.getString("fieldname");
            amountFieldEntity = amountFieldObject.getString("fieldsubname");
            conditionJson = ruleRow.getString(conditionjson);
            advancedconf = ruleRow.getString(advancedconfjson);
            absoluteBoolean = ruleRow.getBoolean(absolute);
            datadirectionS = ruleRow.getString(datadirection);
            datatypeS = ruleRow.getString(datatype);
            jsblS = ruleRow.getBigDecimal(jsbl);
            taxRate = null;
            if (DataType.JSFLQS.getCode().equals(datatypeS) || DataType.CYSLDSQS.getCode().equals(datatypeS) || DataType.SEHSHSJ.getCode().equals(datatypeS)) {
                taxRate = ruleRow.getBigDecimal("vatrate");
            }
        }

        //过滤条件组装
        List<QFilter> filterList = new ArrayList<>();
        // Becomes false only when the amount field lives on an entity that differs from the source
        // entity and is not one of its properties. The query then runs directly against that
        // amount entity.
        boolean amountEntityIsSubEntry = true;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        IDataEntityProperty property = mainEntityType.findProperty(amountFieldEntity);
        if (!StringUtils.equalsIgnoreCase(entityName, amountFieldEntity) && ObjectUtils.isEmpty(property)){
            amountEntityIsSubEntry = false;
        }
        // The condition filter is optional; with blank JSON only org and date filters apply.
        if (StringUtils.isNotBlank(conditionJson)) {
            // For voucher and balance sources, conditions that mention assgrp are rewritten by
            // RuleFilterConditionService.queryAssgrp before the filter is built.
            if ((entityName.equals("gl_voucher") || entityName.equals("gl_balance")) && conditionJson.contains("assgrp")) {
                conditionJson = RuleFilterConditionService.queryAssgrp(conditionJson);
            }
            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionJson, includeSubFilter.contains(entityName) && ObjectUtils.isEmpty(property) ? amountFieldEntity : entityName);
            // The org's GL account map lets parseQFilter rework the condition; if it returns null,
            // no condition filter is added.
            Map<String, BdAccountVO> fiBdAccounts = GetGLBalanceCommonUtil.create(orgId);
            conditionFilter = GetGLBalanceCommonUtil.parseQFilter(orgId, entityName, conditionFilter, fiBdAccounts);
            if (conditionFilter != null) {
                filterList.add(conditionFilter);
            }
        }

        // Keys read from this map are orgstate, datastate, yearstate, monthstate and entity, each
        // naming the field that plays that role in the source table.
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);

        // 组装组织过滤条件
        String orgStateField = fieldMap.get("orgstate");
        // Without an org field nothing is queried and the amount is zero.
        if (ObjectUtils.isNotEmpty(orgStateField)) {
            filterList.add(new QFilter(orgStateField, "in", orgList));
            // The tax period is first reshaped by the advanced config, then the date filters are
            // appended to the same list that setFetchDateFilter returns.
            ImmutablePair<Date, Date> datePair = setQueryDateByAdvanceConf(skssqq, skssqz, advancedconf);
            Date newStartdate = datePair.left;
            Date newEnddate = datePair.right;
            filterList = setFetchDateFilter(newStartdate, newEnddate, tableId, filterList);
            DynamicObjectCollection accountingList;
            String tableName = entityName;
            String selectAmountField = amountFieldName;
            // A sub-entry amount is selected as "entry.field" from the main entity; otherwise the
            // amount entity itself becomes the queried table and the plain field name is selected.
            if (amountEntityIsSubEntry && !StringUtil.equalsIgnoreCase(entityName, amountFieldEntity)) {
                selectAmountField = amountFieldEntity + "." + amountFieldName;
            } else {
                tableName = amountFieldEntity;
            }
            accountingList = new DynamicObjectCollection();
            // The query strategy depends on the source entity; each branch fills accountingList,
            // whose rows are then summed under the selected field name.
            switch (entityName) {
                case "tdm_recording_voucher_new":
                    // 按组织和会计年度、期间过滤
                    filterList.add(new QFilter(fieldMap.get("orgstate"), "in", orgList));
                    // The accounting year comes from the end date. The periods are zero-padded
                    // months from the start month through the end month, so a first-quarter range
                    // gives "01", "02", "03".
                    filterList.add(new QFilter("accountyear", "=", DateUtils.format(newEnddate, "yyyy")));
                    int monthStart = DateUtils.getMonthOfDate(newStartdate);
                    int monthEnd = DateUtils.getMonthOfDate(newEnddate);
                    List<String> accountperiodList = new ArrayList<>(2);
                    for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
                        String monthOfFormat = String.format("%02d", monthInt);
                        accountperiodList.add(monthOfFormat);
                    }
                    filterList.add(new QFilter("accountperiod", "in", accountperiodList));
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                case "tdm_balance_new":
                    // The balance filter is built by the remote TdmBalanceFilterService from the
                    // dates and the current filter list. The query uses entityName rather than
                    // tableName.
                    List<QFilter> qFilters = (List<QFilter>) DispatchServiceHelper.invokeBizService("taxc",
                            "bdtaxr", "TdmBalanceFilterService", "buildBalanceNewFilter",
                            new Object[]{newStartdate, newEnddate, filterList, selectAmountField, null});
                    accountingList = QueryServiceHelper.query(entityName, selectAmountField, qFilters.toArray(new QFilter[0]));
                    break;
                case "gl_voucher":
                    // 按组织和记账日期过滤
                    filterList.add(new QFilter(fieldMap.get("orgstate"), "in", orgList));
                    // The booked-date bounds are inclusive and are added on top of whatever date
                    // filters setFetchDateFilter appended.
                    filterList.add(new QFilter("bookeddate", ">=", newStartdate));
                    filterList.add(new QFilter("bookeddate", "<=", newEnddate));
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                case "tdm_finance_main":
                case "tcvat_nsrxx":
                    // Payment records ignore the shared filter list: they filter on the single
                    // declaring org (not the related-org list), on paydate up to the end of the
                    // end date's day, and on the condition rebuilt against the amount entity.
                    if (StringUtil.equalsIgnoreCase(amountFieldEntity, "bdtaxr_pay_record")) {
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        QFilter startPaydateQ = new QFilter("paydate", ">=", newStartdate);
                        QFilter endPaydateQ = new QFilter("paydate", "<=", DateUtils.getDayLast(newEnddate));
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if (q != null) {
                                orgFilter = orgFilter.and(q);
                            }
                        }
                        orgFilter.and(startPaydateQ).and(endPaydateQ);
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{orgFilter});
                    } else if (StringUtil.equalsIgnoreCase(amountFieldEntity, "tcret_ccxws_zb_hb")) {
                        // Matches records whose enddate equals the first or last instant of the
                        // end date's day, or lies within the range. The condition applies both to
                        // this lookup and to the final query.
                        QFilter rangeQFilter = new QFilter("enddate", ">=", newStartdate).and("enddate", "<=", DateUtils.getDayLast(newEnddate));
                        QFilter skssqzFilter = new QFilter("enddate", "=", DateUtils.getDayFirst(newEnddate)).or("enddate", "=", DateUtils.getDayLast(newEnddate));
                        skssqzFilter.or(rangeQFilter);
                        QFilter sbbIdsQ = QFilter.isNotNull("sbbid");
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if (q != null) {
                                skssqzFilter.and(q);
                                sbbIdsQ.and(q);
                            }
                        }
                        // Two-step lookup: collect the sbbid values from tcret_ccxws_zb_hb, keep
                        // only those that are tcvat_nsrxx ids owned by the declaring org, then
                        // query the amount table with sbbid in that reduced set.
                        DynamicObjectCollection ccxwsCollection = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid", new QFilter[]{skssqzFilter});
                        Set<Long> ccxwsIdSet = ccxwsCollection.stream().map(o -> o.getLong("sbbid")).collect(Collectors.toSet());
                        QFilter orgQ = new QFilter("org", "=", orgId);
                        QFilter nsrxxIdsQ = new QFilter("id", "in", ccxwsIdSet);
                        DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgQ, nsrxxIdsQ});
                        List<String> nsrxxIdsList = collection.stream().map(o -> o.getString("id")).collect(Collectors.toList());
                        sbbIdsQ.and(new QFilter("sbbid", "in", nsrxxIdsList));
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{sbbIdsQ, skssqzFilter});
                    } else if (StringUtil.equalsIgnoreCase(tableName, "tcvat_nsrxx")) {
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    } else {
                        // Any other child table is reached through header ids found by getSbbIds,
                        // plus the condition rebuilt against the amount entity.
                        List<String> sbbids = getSbbIds(orgId, orgList, newStartdate, newEnddate, fieldMap, entityName);
                        QFilter filter = new QFilter("sbbid", "in", sbbids);
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if (q != null) {
                                filter = filter.and(q);
                            }
                        }
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{filter});
                    }
                    break;
                case "gl_balance":
                default:
                    // gl_balance and every entity not named above use the shared filter list
                    // unchanged.
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
            }
            // The rows are summed in query order, and only then are sign and tax conversion
            // applied, once to the total.
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (DynamicObject accountingRow : accountingList) {
                sumAmount = sumAmount.add(accountingRow.getBigDecimal(selectAmountField));
            }
            return convertFetchAmount(sumAmount, absoluteBoolean, datadirectionS, datatypeS, taxRate, jsblS);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 根据组织关系获取有效的组织列表。
     *
     * @param orgList              目标组织
     * @param skssqq               起始日期
     * @param skssqz               结束日期
     * @param dataSourceObject     业务数据实体
     */
    @Override
    public List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String orgStateField = fieldMap.get("orgstate");
        if (null != orgStateField) {
            String entityKey = entryName;
            String orgFieldName = orgStateField;
            if (orgStateField.contains(".")) {
                String[] split = orgStateField.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * 根据取数方案设置查询日期
     *
     * @param startdate  开始时间
     * @param enddate    结束时间
     * @param advancedconf    取数方案
     * @return ImmutablePair<Date, Date>
     */
    @Override
    public ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date startdate, Date enddate, String advancedconf) {
        // Cumulative: the start moves to the first day of its year and the end is kept, so a March
        // period becomes January through March.
        if (advancedconf.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfYear(startdate);
        }
        if (advancedconf.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfMonth(startdate);
            // The start has already been moved to its month's first day, so both bounds fall in
            // the start date's month.
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }
        // Both bounds collapse to the end date's month.
        if (advancedconf.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfMonth(enddate);
            enddate = DateUtils.getLastDateOfMonth(enddate);
        }
        // The start moves back one month without being reset to the first day, and the end becomes
        // the last day of that earlier month.
        if (advancedconf.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
            startdate = DateUtils.addMonth(startdate, -1);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }
        // The whole previous calendar year; the original start is saved first because startdate is
        // overwritten before the end is computed.
        if (advancedconf.equals(RuleConfigEnum.SNLJS.getRuleConfigCode())) {
            Date tempStartDate = startdate;
            startdate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startdate, -1));
            enddate = DateUtils.getLastDateOfYear(DateUtils.addYear(tempStartDate, -1));
        }
        // The month eleven months before the start, so a period starting in March of year N maps
        // to April of year N-1.
        if (advancedconf.equals(RuleConfigEnum.SNXQS.getRuleConfigCode())) {
            Date target = DateUtils.addMonth(startdate, -11);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }
        // The same calendar month one year earlier, as a full month.
        if (advancedconf.equals(RuleConfigEnum.SNTQS.getRuleConfigCode())) {
            Date target = DateUtils.addMonth(startdate, -12);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }
        if (advancedconf.equals(RuleConfigEnum.SNXXQS.getRuleConfigCode())) {
            // 按期间跨度计算偏移后的目标月份
            int monthOffSet = kd.taxc.bdtaxr.common.utils.date.DateUtils.getMonthSpan(startdate, enddate);
            Date target = DateUtils.addMonth(startdate, -12 + monthOffSet * 2);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }
        if (advancedconf.equals(RuleConfigEnum.SNZHQS.getRuleConfigCode())) {
            // A single-day period maps to the last day of the year reached by addTime(-1, 0, 0),
            // from that day's first instant to its last.
            if (kd.taxc.bdtaxr.common.utils.date.DateUtils.isSameDay(startdate, enddate)) {
                // 当开始时间与结束时间相同时根据按年取数的逻辑进行计算
                Date lastYear = kd.taxc.bdtaxr.common.utils.date.DateUtils.addTime(startdate, -1, 0, 0);
                Date lastYearLastDay = kd.taxc.bdtaxr.common.utils.date.DateUtils.getLastDateOfYear(lastYear);
                startdate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDayFirst(lastYearLastDay);
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDayLast(lastYearLastDay);
            } else {
                // 取上年末尾、与本期跨度相同的期间
                int monthOffSet = kd.taxc.bdtaxr.common.utils.date.DateUtils.getMonthSpan(startdate, enddate);
                // Otherwise the end becomes the last day of the previous year's December, and the
                // start goes back span - 1 months to that month's first day. For example, a span
                // of 3 gives October through December of the previous year.
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.addMonth(enddate, -12);
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getLastDateOfYear(enddate);
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getLastDateOfMonth(enddate);

                startdate = kd.taxc.bdtaxr.common.utils.date.DateUtils.addMonth(enddate, -monthOffSet + 1);
                startdate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getFirstDateOfMonth(startdate);
            }
        }
        return ImmutablePair.of(startdate, enddate);
    }

    /**
     * 查询条件补充日期过滤。
     *
     * @param startdate  开始时间
     * @param enddate    结束时间
     * @param tableId    业务数据实体id
     */
    @Override
    public List<QFilter> setFetchDateFilter(Date startdate, Date enddate, Long tableId, List<QFilter> filterList) {
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String dateField = fieldMap.get("datastate");
        logger.info("开始时间：{}，结束时间：{}#", DateUtils.format(startdate), DateUtils.format(enddate));
        if (StringUtil.isNotEmpty(dateField)) {
            QFilter startFilter = new QFilter(dateField, ">=", startdate);
            QFilter endFilter = new QFilter(dateField, "<=", enddate);
            filterList.add(startFilter);
            filterList.add(endFilter);
            return filterList;
        } else {
            return setYearMonthFilter(startdate, enddate, fieldMap, filterList);
        }
    }

    /**
     * Applies, in order, absolute value, sign, tax-rate conversion and ratio. Any direction other
     * than "positive", including null, negates the amount. For example, -1130 with absolute on and
     * positive direction, under JSFLQS at 0.13, gives 1130 / 1.13 = 1000.00, and a ratio of 0.5
     * then gives 500.
     */
    protected BigDecimal convertFetchAmount(BigDecimal sumAmount, Boolean absolute, String datadirection, String datatype, BigDecimal taxrate, BigDecimal jsblS) {
        BigDecimal resultAmount = BigDecimal.ZERO;
        // 是否绝对值
        BigDecimal numAfterPositive = absolute ? sumAmount.abs() : sumAmount;
        BigDecimal reverse = new BigDecimal(-1);
        // 正负方向
        resultAmount = "positive".equalsIgnoreCase(datadirection) ? numAfterPositive : numAfterPositive.multiply(reverse);
        if (taxrate != null) {
            if (DataType.JSFLQS.getCode().equals(datatype)) {
                resultAmount = resultAmount.divide(BigDecimal.ONE.add(taxrate), 2, RoundingMode.HALF_UP);
            } else if (DataType.CYSLDSQS.getCode().equals(datatype)) {
                // A zero rate skips the division for this type, leaving the signed amount
                // unchanged.
                if (taxrate.compareTo(BigDecimal.ZERO) != 0) {
                    resultAmount = resultAmount.divide(taxrate, 2, RoundingMode.HALF_UP);
                }
            } else if (DataType.SEHSHSJ.getCode().equals(datatype)) {
                if (taxrate.compareTo(BigDecimal.ZERO) != 0) {
                    // Divides by the rate and multiplies by one plus the rate, so 130 at 0.13
                    // becomes 1000.00 × 1.13 = 1130.
                    resultAmount = resultAmount.divide(taxrate, 2, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(taxrate));
                }

            }
        }
        if (jsblS!=null){
            // Adding to ZERO leaves the ratio unchanged, so this is a plain multiplication; a
            // ratio of zero zeroes the amount, while a null ratio leaves it untouched.
            resultAmount=resultAmount.multiply(BigDecimal.ZERO.add(jsblS));
        }
        return resultAmount;
    }

    /**
     * Subclass hook applied to every detail amount, both fetch and reporting, with the template
     * number available. It must not return null, because the summary sums its results.
     */
    public abstract BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal amount, String templateNum);

    /**
     * Subclass hook applied to the summed fetch and reporting totals of each summary DTO.
     */
    public abstract BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal amount);

    /**
     * 处理按年按月取数
     *
     * @param startDate 查询开始日期
     * @param endDate   查询结束日期
     */

    private List<QFilter> setYearMonthFilter(Date startDate, Date endDate, Map<String, String> fieldMap, List<QFilter> filterList) {
        // The entity name is also taken from the field map, because the year field's metadata is
        // checked to decide whether it holds a date or a year string.
        String entityName = fieldMap.get("entity");
        String yearField = fieldMap.get("yearstate");
        String monthField = fieldMap.get("monthstate");
        int startYear = DateUtils.getYearOfDate(startDate);
        int endYear = DateUtils.getYearOfDate(endDate);
        int startMonth = DateUtils.getMonthOfDate(startDate);
        int endMonth = DateUtils.getMonthOfDate(endDate);
        boolean hasYear = StringUtil.isNotEmpty(yearField);
        boolean hasMonth = StringUtil.isNotEmpty(monthField);
        boolean yearFieldIsDateType = false;
        // 兼容年字段为日期类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = mainEntityType.getProperty(yearField);
        // A date-typed year field is matched by a range from the first to the last day of each
        // year instead of an equality on the year number.
        if (dynamicProperty instanceof DateTimeProp) {
            yearFieldIsDateType = true;
        }
        // With both year and month fields, each year gets its own clause for its slice of months,
        // and the yearly clauses are OR'd. For example, November of year N through February of N+1
        // gives (year N and month in 11,12) or (year N+1 and month in 1,2 with padded variants).
        if (hasYear && hasMonth) {
            // 逐年拼接年份与月份条件，跨年时用 or 连接
            QFilter finalFilter = null;
            for (int year = startYear; year <= endYear; year++) {
                QFilter qFilter = null;
                if (yearFieldIsDateType) {
                    Date yearDate = DateUtils.addYear(startDate, year - startYear);
                    QFilter q1 = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(yearDate));
                    QFilter q2 = new QFilter(yearField, "<=", DateUtils.getLastDateOfYear(yearDate));
                    qFilter = q1.and(q2);
                } else {
                    qFilter = new QFilter(yearField, "=", String.valueOf(year));
                }
                // The first year starts at the start month and the last year ends at the end
                // month; years in between cover 1 through 12.
                List<String> diffMonth = getDiffMonth(year == startYear ? startMonth : 1, year == endYear ? endMonth : 12);
                qFilter.and(new QFilter(monthField, "in", diffMonth));
                if (finalFilter == null) {
                    finalFilter = qFilter;
                } else {
                    finalFilter.or(qFilter);
                }
            }
            filterList.add(finalFilter);
        } else if (hasYear && !hasMonth) {
            QFilter qFilter = null;
            if (yearFieldIsDateType) {
                QFilter q1 = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(startDate));
                QFilter q2 = new QFilter(yearField, "<=", DateUtils.getLastDateOfYear(startDate));
                qFilter = q1.and(q2);
            } else {
                qFilter = new QFilter(yearField, "=", String.valueOf(startYear));
            }
            for (int year = startYear + 1; year <= endYear; year++) {
                Date yearDate = DateUtils.addYear(startDate, year - startYear);
                qFilter.or(yearFieldIsDateType ? new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(yearDate)).and(new QFilter(yearField, "<=", DateUtils.getLastDateOfYear(yearDate)))
                        : new QFilter(yearField, "=", String.valueOf(year)));
            }
            filterList.add(qFilter);
        } else if (!hasYear && hasMonth) {
            List<String> diffMonth = getDiffMonth(startMonth, endMonth);
            QFilter qFilter = new QFilter(monthField, "in", diffMonth);
            filterList.add(qFilter);
        }
        return filterList;
    }

    /**
     * Produces month strings in both unpadded and zero-padded form, so stored values such as "3"
     * or "03" both match. For example, 3 yields "3", "03", "3", and 11 yields "11".
     */
    private List<String> getDiffMonth(int lessMonth, int largeMonth) {
        ArrayList<String> months = new ArrayList<>();
        for (int i = lessMonth; i <= largeMonth; i++) {
            if (i < 10) {
                months.add("" + i);
                months.add("0" + i);
            }
            months.add(String.valueOf(i));
        }
        return months;
    }

    /**
     * Returns the ids of header rows of the given entity whose skssqz is the first or last instant
     * of the end date's day, or lies from the start through the end of that day. tdm_finance_main
     * filters on the related-org list; every other entity filters on the single declaring org.
     */
    private List<String> getSbbIds(Long orgId, List<Long> orgList, Date startDate, Date endDate, Map<String, String> fieldMap, String entryName) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter rangeQFilter = new QFilter("skssqz", ">=", startDate).and("skssqz", "<=", DateUtils.getDayLast(endDate));
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.getDayFirst(endDate)).or("skssqz", "=", DateUtils.getDayLast(endDate));
        skssqzFilter.or(rangeQFilter);
        // tdm_finance_main 按组织列表过滤
        if (StringUtil.equalsIgnoreCase(entryName, "tdm_finance_main")) {
            orgFilter = new QFilter("org", "in", orgList);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqzFilter});
        return collection.stream().map(o -> o.getString("id")).collect(Collectors.toList());
    }

    /**
     * Mirrors getRuleFetchDetailAmount for the previous-period rows under entryentity1, passing
     * "sn" so the suffixed field set is read. The tax period and exchange-rate dates are still the
     * current ones; any shift to an earlier period comes only from the row's advanced config
     * inside setQueryDateByAdvanceConf.
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmountSn(RuleEngineDto ruleEngineDto, DynamicObject accessConfig, String serialNo, String templateNum) {
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();

        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }
        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity1);
        if (ObjectUtils.isEmpty(ruleCollection)) {
            return fetchResultDetailList;
        }
        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable1);
            Long tableId = dataSourceObject.getLong("id");
            Long amountfieldId = ruleRow.getDynamicObject(amountfield1).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition1);
            String datatypeS = ruleRow.getString(datatype1);
            String datadirectionS = ruleRow.getString(datadirection1);
            String biznameS = ruleRow.getString(bizname1);
            String absoluteS = ruleRow.getString(absolute1);
            // As in the current-period rows, a zero rate becomes null, so the reporting amount
            // equals the fetch amount.
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson1), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz());
            if(exrateS.compareTo(BigDecimal.ZERO)==0){
                exrateS=null;
            }

            RuleFetchDetailDto ruleFetchDetailDto =
                    new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId
                            , amountfieldId, datatypeS, datadirectionS, biznameS, ruleEngineDto.getSkssqq(),
                            ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS,
                            ruleEngineDto.getTemplateType(), exrateS);
            // The related-org list is built from the "sn" source table, whose org field may differ
            // from the current-period table's.
            List<Long> orgList = getOrgListByRelation(Collections.singletonList(orgId), skssqq, skssqz, dataSourceObject);
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(),
                    ruleEngineDto.getSkssqz(), orgList, ruleRow, "sn");
            BigDecimal reportingamount = exrateS==null ? handleDetailAmount(accessConfig, sumAmount, templateNum) : handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templateNum);
            ruleFetchDetailDto.setReportingamount(reportingamount);
            ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templateNum));
            ruleFetchDetailDto.setFetchtype("sn");
            fetchResultDetailList.add(ruleFetchDetailDto);
        }
        return fetchResultDetailList;
    }
}
