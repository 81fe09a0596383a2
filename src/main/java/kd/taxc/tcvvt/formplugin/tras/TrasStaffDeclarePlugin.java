/*
 * Drives a declaration report form for organisations whose tax main data keeps a key-tax-source
 * category, with monthly and quarterly templates. initPeriod fixes the tax period and writes it to
 * the page cache, and getTemplateType, getTemplateId, getBizParams and getFetchConfigParams read
 * the organisation id and period back from that cache. So the period must be cached before the
 * others run. getBizParams gathers display captions and the ids of related earlier declarations.
 * getFetchConfigParams gathers last year's amounts, fetched rule amounts and zero defaults. check,
 * getOrgFilters and the F7 listener limit which organisations can be picked or declared.
 */
package kd.taxc.tcvvt.formplugin.tras;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;
import kd.taxc.tcvvt.business.tras.TrasQueryRecentlyDeclareChangeBusinessImpl;
import kd.taxc.tcvvt.business.tras.TrasStaffDeclareBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.table.YbnsrService;
import kd.taxc.tcvvt.formplugin.taxdeclare.AbstractDeclareReportPluginNew;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Registers itself as the before-F7 listener of the organisation field, so beforeF7Select runs
 * whenever that picker opens.
 */
public class TrasStaffDeclarePlugin extends AbstractDeclareReportPluginNew implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, and the organisation listener is added after it.
        super.registerListener(e);

        // 业务属性组织值选择前事件
        BasedataEdit org = this.getControl(ORG_SEL);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {

        // Both ends of the period are chosen in one of two ways below and then written to both the
        // model and the page cache.
        Date startDate;
        Date endDate;
        //申报查询页面跳转
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            endDate = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        } else {
            Map<String, Date> period = preTaxPeriod(orgId, new Date());
            startDate = period.get("startDate");
            endDate = period.get("endDate");
        }
        // The "dateChanged" flag is reset to "false" before each model write, not once, so each of
        // the two setValue calls sees the flag cleared.
        pageCache.put("dateChanged", "false");
        model.setValue(SKSSQQ, startDate);
        pageCache.put("dateChanged", "false");
        model.setValue(SKSSQZ, endDate);
        // The formatted dates cached here are the values that getTemplateType, getTemplateId,
        // getBizParams and getFetchConfigParams parse back later.
        pageCache.put(SKSSQQ, DateUtils.format(startDate));
        pageCache.put(SKSSQZ, DateUtils.format(endDate));
    }

    /**
     * Caches the template type, which getTemplateType derives from the cached start date, so the
     * period must already be in the page cache when this runs.
     */
    public void init() {
        getPageCache().put(TEMPLATE_TYPE, getTemplateType());
        getPageCache().put("accessProjectEntity", "tpo_keytaxsrc");
    }

    // 征税信息表业务，税种为空
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        // All three values come from the page cache, so the result follows whatever period
        // initPeriod or later changes last cached.
        String orgId = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get(SKSSQQ);
        String endDate = getPageCache().get(SKSSQZ);

        //默认月度
        String templateType = "zdsybs_yd";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.stringToDate(startDate));
        // Calendar months are zero-based, hence the +1. A start month of March, June, September or
        // December selects the quarterly "zdsybs_jd" template, and every other month keeps the
        // monthly default. For example, a start date of 2024-06-01 gives "zdsybs_jd", and
        // 2024-05-01 gives "zdsybs_yd".
        switch (calendar.get(Calendar.MONTH) + 1) {
            case 3:
            case 6:
            case 9:
            case 12:
                templateType = "zdsybs_jd";
                break;
            default:
                break;
        }


        // Also stored under a key joined from org id, start and end date, so each organisation and
        // period keeps its own cached template type.
        getPageCache().put(TEMPLATE_TYPE + orgId + startDate + endDate, templateType);

        return templateType;
    }

    /**
     * Maps the template type and the start year to a template number and looks up its id. Any year
     * from 2024 on uses the 2024 number, 2023 uses the 2023 number, and earlier years use the 2020
     * number. For example, "zdsybs_jd" in 2022 gives "ZDSYBSJD2020". A type matching neither
     * string leaves the number empty.
     */
    public String getTemplateId(String templateType) {
        // 根据组织id,业务类型,有效期,状态模板版本中获取可用模板id
        String orgId = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get(SKSSQQ);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.stringToDate(startDate));
        String templateNum = "";
        if ("zdsybs_yd".equalsIgnoreCase(templateType)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSYD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSYD2023";
            } else {
                templateNum = "ZDSYBSYD2020";
            }
        }
        if ("zdsybs_jd".equalsIgnoreCase(templateType)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSJD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSJD2023";
            } else {
                templateNum = "ZDSYBSJD2020";
            }
        }
        return TrasQueryRecentlyDeclareChangeBusinessImpl.getTemplateIdByNumber(templateNum);
    }

    @Override
    protected Map<String, String> getBizParams(String operationType, boolean refresh) {
        // Builds on the base parameters by adding captions for this year and last year, then for
        // EDIT alone adds the ids and flags the report formulas read.
        Map<String, String> map = super.getBizParams(operationType, refresh);
        String orgId = getPageCache().get(ORGID_KEY);
        Date skssqq = DateUtils.stringToDate(getPageCache().get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate(getPageCache().get(SKSSQZ));
        // The same date one year earlier is the base for every "sn" (last-year) caption.
        Date lastYearMonth = DateUtils.addYear(skssqq, -1);
        map.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        map.put("bnmc", DateUtils.format(skssqq, DateUtils.yyyyChinese()));
        map.put("snmc", DateUtils.format(lastYearMonth, DateUtils.yyyyChinese()));
        map.put("bnyljmc", DateUtils.format(skssqq, new DateUtils().yyyymmAddUpChinese()));
        map.put("snyljmc", DateUtils.format(lastYearMonth, new DateUtils().yyyymmAddUpChinese()));
        map.put("yqmmc", DateUtils.format(lastYearMonth, new DateUtils().mmEndTermChinese()));
        Date surveyZbycYear = skssqq;
        Date surveyZbxyycYear = skssqq;
        // Two dates are derived from the start month: surveyZbycYear is one month after it, and
        // surveyZbxyycYear is two months after it. A December start moves the first to 1 January
        // of the next year, and a November start moves the second there. For example, start
        // 2024-05-01 gives 2024-06-01 and 2024-07-01. Start 2024-11-01 gives 2024-12-01 and
        // 2025-01-01. Start 2024-12-01 gives 2025-01-01 and 2025-02-01.
        int monthOfDateStart = DateUtils.getMonthOfDate(skssqq);
        if (12 == monthOfDateStart) {
            surveyZbycYear = DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqq, 1));
        } else {
            surveyZbycYear = DateUtils.addMonth(surveyZbycYear, 1);
        }
        if (11 == monthOfDateStart) {
            surveyZbxyycYear = DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqq, 1));
        } else {
            surveyZbxyycYear = DateUtils.addMonth(surveyZbxyycYear, 2);
        }

        //预测所得年度
        map.put("tbnyycmc", DateUtils.format(surveyZbycYear, new DateUtils().yyyymmYcChinese()));
        map.put("tbsnysjwcmc", DateUtils.format(DateUtils.addYear(surveyZbycYear, -1), new DateUtils().yyyymmSjwcChinese()));
        map.put("tbnqnycmc", DateUtils.format(surveyZbycYear, new DateUtils().yyyyQnycChinese()));
        map.put("tbsnqnsjmc", DateUtils.format(DateUtils.addYear(surveyZbycYear, -1), new DateUtils().yyyyQnsjChinese()));

        // 下一所得年度
        map.put("tbnyxyycmc", DateUtils.format(surveyZbxyycYear, DateUtils.YYYYMM_YC_CHINESE));
        map.put("tbsnyxysjwcmc", DateUtils.format(DateUtils.addYear(surveyZbxyycYear, -1), DateUtils.YYYYMM_SJWC_CHINESE));
        map.put("tbnxyqnycmc", DateUtils.format(surveyZbxyycYear, DateUtils.YYYY_QNYC_CHINESE));
        map.put("tbsnxyqnsjmc", DateUtils.format(DateUtils.addYear(surveyZbxyycYear, -1), DateUtils.YYYY_QNSJ_CHINESE));


        // The id of the organisation's most recent declare-change record for the start date is
        // passed on in every mode, not only EDIT.
        map.put("resentlychangesbbid", TrasQueryRecentlyDeclareChangeBusinessImpl.getRecentlyDeclareChangeIdByOrgIdAndDate(Long.valueOf(orgId), skssqq));

        if (StringUtil.equalsIgnoreCase(operationType, EDIT)) {
            // The first tax main record of the organisation supplies the registration time and
            // deadlines. If no record is found, none of these keys are set.
            QFilter orgQ = new QFilter("taxorg", "=", Long.valueOf(orgId));
            DynamicObject[] taxMains = BusinessDataServiceHelper.load(
                    "tctb_tax_main",
                    "registertime,categoryentryentity.taxtype,categoryentryentity.deadline,categoryentryentity.enable",
                    new QFilter[]{orgQ});
            if (ObjectUtils.isNotEmpty(taxMains)) {
                DynamicObject taxMain = taxMains[0];
                map.put("registertime", ObjectUtils.isEmpty(taxMain.get("registertime")) ? "" : DateUtils.format(taxMain.getDate("registertime")));
                DynamicObjectCollection categoryEntries = taxMain.getDynamicObjectCollection("categoryentryentity");
                // The VAT ("zzs") row copies its deadline as stored. The enterprise income tax
                // ("qysds") row is encoded: a disabled card gives "0", and an enabled card gives
                // "1" for "aysb" or "2" for "ajsb". Any other enabled deadline leaves the key
                // unset.
                categoryEntries.stream().forEach(row -> {
                    if (StringUtil.equalsIgnoreCase(row.getString("taxtype"), "zzs")) {
                        map.put("zzs_deadline", row.getString("deadline"));
                    } else if (StringUtil.equalsIgnoreCase(row.getString("taxtype"), "qysds")) {
                        Boolean cardEnable = row.getBoolean("enable");
                        String qysdsDeadline = row.getString("deadline");
                        if (cardEnable) {
                            switch (qysdsDeadline) {
                                case "aysb":
                                    map.put("qysds_deadline", "1");
                                    break;
                                case "ajsb":
                                    map.put("qysds_deadline", "2");
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            map.put("qysds_deadline", "0");
                        }
                    }
                });
            }
            //上一年度汇算清缴
            map.put("surveysbbid", "0");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("org", "=", Long.valueOf(orgId)));
            qFilters.add(new QFilter("type", "=", "zdsybs_yd").or("type", "=", "zdsybs_jd"));//应该是调调整的，季度和月度
            qFilters.add(new QFilter("taxlimit", "=", DateUtils.getTaxLimit(skssqq, skssqz)));
            DynamicObjectCollection surveyCol = QueryServiceHelper.query("tcvat_nsrxx", "id", qFilters.toArray(new QFilter[qFilters.size()]), "modifytime desc", 1);
            if (ObjectUtils.isNotEmpty(surveyCol)) {
                map.put("surveysbbid", surveyCol.get(0).getString("id"));
            }
            //预测本年所得
            Date surveyZbycSkssqq = skssqq;
            Date surveyZbycSkssqz = skssqz;
            if (12 == monthOfDateStart) {
                surveyZbycSkssqz = DateUtils.addMonth(DateUtils.addYear(surveyZbycSkssqz, 1), -1);
            } else {
                surveyZbycSkssqq = DateUtils.getFreeDateByYear(DateUtils.addYear(skssqq, -1), "-12-01 00:00:00");
                surveyZbycSkssqz = DateUtils.getFreeDateByYear(skssqz, "-11-30 00:00:00");
            }
            // As with surveysbbid, "0" stands when no record falls inside the window.
            map.put("surveyzbycsbbid", "0");
            List<QFilter> surveyZbycFilters = new ArrayList<>();
            surveyZbycFilters.add(new QFilter("org", "=", Long.valueOf(orgId)));
            surveyZbycFilters.add(new QFilter("type", "=", "zdsybs_yd").or("type", "=", "zdsybs_jd"));//应该是调调整的，季度和月度
            surveyZbycFilters.add(new QFilter("taxlimit", "=", DateUtils.getTaxLimit(skssqq, skssqz)));
            surveyZbycFilters.add(new QFilter("skssqq", ">=", surveyZbycSkssqq));
            surveyZbycFilters.add(new QFilter("skssqz", "<=", surveyZbycSkssqz));
            DynamicObjectCollection surveyZbycCol = QueryServiceHelper.query("tcvat_nsrxx", "id", surveyZbycFilters.toArray(new QFilter[surveyZbycFilters.size()]), "modifytime desc", 1);
            if (ObjectUtils.isNotEmpty(surveyZbycCol)) {
                map.put("surveyzbycsbbid", surveyZbycCol.get(0).getString("id"));
            }

            //本年累计
            Date firstdayofjan = DateUtils.getFirstDateOfYear(skssqq);
            Date enddayoflastmonth = DateUtils.getLastDateOfMonth(DateUtils.addMonth(skssqq, -1));

            DynamicObjectCollection bnljCol = YbnsrService.queryDateRangeSbbId(orgId, null, DateUtils.getTaxLimit(skssqq, skssqz), firstdayofjan, enddayoflastmonth);
            StringBuilder bnljSbbIds = new StringBuilder();
            StringBuilder ids = new StringBuilder();
            if (ObjectUtils.isNotEmpty(bnljCol)) {
                // Each id is quoted and followed by a comma, and the last comma is then cut off.
                // Ids a and b become 'a','b', and an empty result becomes the literal ''.
                bnljCol.stream().forEach(row -> ids.append("'").append(row.getString("id")).append("',"));
                bnljSbbIds.append(ids.substring(0, ids.lastIndexOf(",")));
            } else {
                bnljSbbIds.append("''");
            }

            map.put("bnljsbbids", bnljSbbIds.toString());


            //判断是月度还是季度并且是查看还是新增
            String isFirstSeason = "0"; // 第一季度不显示，可修改，显示
            String isFirstMonth = "0";
            String isJanuary = "0";
            TaxResult<List<DynamicObject>> zzs = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(
                    Collections.singletonList(Long.parseLong(orgId)));
            String deadline = "";
            //当前月
            int monthOfDate = DateUtils.getMonthOfDate(skssqq);
            String prePeriodSbbid = "";
            if (!ObjectUtils.isEmpty(zzs) && !ObjectUtils.isEmpty(zzs.getData())) {

                DynamicObjectCollection categoryentryentity = (DynamicObjectCollection) zzs.getData().get(0).get("categoryentryentity");
                if (!ObjectUtils.isEmpty(categoryentryentity)) {
                    //纳税主体只有月度和季度
                    //判断申报期限
                    deadline = zzs.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline");
                }


                // ajsb with month 1 to 3 marks the first quarter, and aysb with month 1 marks the
                // first month. isJanuary depends only on the month.
                if ("ajsb".equalsIgnoreCase(deadline) && monthOfDate <= 3) {
                    isFirstSeason = "1";
                }
                if ("aysb".equalsIgnoreCase(deadline) && monthOfDate == 1) {
                    isFirstMonth = "1";
                }
                if (monthOfDate == 1)		//一月
                {
                    isJanuary = "1";
                }
                // Looks up the id of the previous period's declaration for this organisation,
                // based on the start date.
                prePeriodSbbid = DeclareBusinessImpl.queryPrePeriodSbbidByOrgAndDate(Long.parseLong(orgId), skssqq);
                // The key is written as "isJanuray", so any reader must use that exact spelling.
                map.put("isJanuray", isJanuary);
                map.put("isFirstSeason", isFirstSeason);
                map.put("isFirstMonth", isFirstMonth);
                map.put("prePeriodSbbid", prePeriodSbbid);
            }
        }

        return map;
    }

    /**
     * Has an empty body, so client callbacks on this form do nothing here.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    /**
     * 填报期间，初始化默认为系统时间的上一个月份
     *
     * @param orgId 主体id
     * @param now   当前时间
     * @return 填报期间
     */
    private static Map<String, Date> preTaxPeriod(String orgId, Date now) {
        // Builds the first and last day of the month before now. For example, if now is
        // 2024-03-15, the result runs from 2024-03-01 to 2024-03-31. The orgId parameter is not
        // read.
        Map<String, Date> result = new HashMap<>(16);

        Date lastMonth = DateUtils.addMonth(now, -1);

        Date startDate = DateUtils.getFirstDateOfMonth(lastMonth);
        Date endDate = DateUtils.getLastDateOfMonth(lastMonth);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }

    /**
     * Returns the base parameters unchanged when no organisation is cached. Otherwise it adds last
     * year's same-month amounts, the quarterly carry-overs, the fetched rule amounts and zero
     * defaults for any formula key still missing.
     */
    protected Map<String, String> getFetchConfigParams() {
        Map map = super.getFetchConfigParams();
        String orgId = getPageCache().get(ORGID_KEY);
        if (ObjectUtils.isEmpty(orgId)) {
            return map;
        }

        Date skssqq = DateUtils.stringToDate(getPageCache().get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate(getPageCache().get(SKSSQZ));
        Date lastYearMonth = DateUtils.addYear(skssqq, -1);
        // The same month one year earlier is matched by its first and last day. When no record is
        // found, snsbbid is stored as an empty string, so the gain methods skip their queries.
        DynamicObject snNsrxx = queryNsrxx(orgId, DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)), DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));
        map.put("snsbbid", null != snNsrxx ? snNsrxx.getString("id") : "");
        gainSnTqAmount((String) map.get("snsbbid"), map);
        // Only the quarterly template also needs last year's debt-table amounts and the opening
        // balances taken from last December's declaration.
        if (StringUtil.equalsIgnoreCase(getTemplateType(), "zdsybs_jd")) {
            gainCwbSnAmount((String) map.get("snsbbid"), map);
            //去年12月份
            Date snDecEndDate = DateUtils.getLastDateOfYear(lastYearMonth);
            DynamicObject snDecNsrxx = queryNsrxx(orgId, DateUtils.format(DateUtils.getFirstDateOfMonth(snDecEndDate)), DateUtils.format(DateUtils.getLastDateOfMonth(snDecEndDate)));
            map.put("sndecsbbid", null != snDecNsrxx ? snDecNsrxx.getString("id") : "");
            gainBnncAmount((String) map.get("sndecsbbid"), map);
        }

        TrasStaffDeclareBusinessImpl trasStaffDeclareBusiness = new TrasStaffDeclareBusinessImpl();
        // 根据组织id,业务类型,有效期,状态模板版本中获取可用模板id
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(skssqq);
        String templateNum = "";
        String templateType = getTemplateType();
        // Repeats the year-based choice of template number from getTemplateId, so a change to
        // either must be made in both.
        if ("zdsybs_yd".equalsIgnoreCase(templateType)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSYD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSYD2023";
            } else {
                templateNum = "ZDSYBSYD2020";
            }
        }
        if ("zdsybs_jd".equalsIgnoreCase(templateType)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSJD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSJD2023";
            } else {
                templateNum = "ZDSYBSJD2020";
            }
        }

        // The fetched amounts are put into the map after the last-year amounts, so any key both
        // share takes the fetched value.
        map.putAll(trasStaffDeclareBusiness.getFetchAmountParamsTask(Long.valueOf(orgId), skssqq, skssqz, getTemplateType(),
                TrasStaffDeclareBusinessImpl.getRuleFetchBusiness(), null, null, templateNum));
        // Runs last, so it adds a zero only for formula keys that nothing above has filled.
        makeUpMap(getTemplateType(), templateNum, map);

        return map;
    }

    @Override
    protected boolean check(String orgid) {
        // A true result from the base check is returned as it stands. Otherwise the result is true
        // only when the first key-tax-source category entry is not enabled, and that case also
        // shows an error naming the organisation. A missing record or an empty entry list leaves
        // the result false.
        boolean checkResult = super.check(orgid);
        if (checkResult) {
            return checkResult;
        }

        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgId(orgid);
        if (ObjectUtils.isNotEmpty(dynamicObject) && !ObjectUtils.isEmpty(dynamicObject.getDynamicObjectCollection("categoryentryentity"))) {
            checkResult = !dynamicObject.getDynamicObjectCollection("categoryentryentity").get(0).getBoolean("enable");
            if (checkResult) {
                String name = dynamicObject.getDynamicObject("taxorg").getString("org.name");

                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织的“重点税源”=“否”，请到纳税主体信息维护。", "TrasStaffDeclarePlugin_0", "taxc-tcvvt", new Object[0]), name));
            }
        }
        return checkResult;
    }

    /**
     * 业务属性组织值选择前事件
     *
     * @param evt 选择前事件
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the organisation field is filtered. The same id filter is applied to both the list
        // and the tree so that neither view offers organisations outside getIsTaxpayerOrg.
        String name = evt.getProperty().getName();
        if (ORG_SEL.equalsIgnoreCase(name)) {
            List<Long> taxpayerOrgIds = getIsTaxpayerOrg();
            QFilter qFilter = new QFilter("id", "in", taxpayerOrgIds);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);

        }
    }

    @Override
    protected QFilter getOrgFilters(List<Long> orgList) {
        //获取主体维护了重点税源的组织
        List<Long> ids = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgIds(orgList);

        QFilter orgFilter = new QFilter("orgid", "in", ids);
        // 查找税款所属期内已申报的组织
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        return orgFilter.and(statusFilter);
    }

    /**
     * 获取上期调整表税务端取值
     *
     * @param snsbbid
     * @param map
     */
    private void gainSnTqAmount(String snsbbid, Map<String, String> map) {
        // An empty id skips the query. Each tcvvt_tax row is copied under
        // "tcvvt_tax#<ewblxh>#snbq" and "#snlj", so line "5" gives "tcvvt_tax#5#snbq" from bnbq
        // and "tcvvt_tax#5#snlj" from bnlj. If two rows share a line number, the later one
        // overwrites the earlier.
        if (StringUtil.isNotEmpty(snsbbid)) {
            QFilter snsbbIdQ = new QFilter("sbbid", "=", snsbbid);
            DynamicObjectCollection sntqCollection = QueryServiceHelper.query("tcvvt_tax", "ewblxh,bnbq,bnlj", new QFilter[]{snsbbIdQ});
            sntqCollection.stream().forEach(row -> {
                String number = row.getString("ewblxh");
                map.put("tcvvt_tax#" + number + "#snbq", row.getString("bnbq"));
                map.put("tcvvt_tax#" + number + "#snlj", row.getString("bnlj"));
            });
        }
    }

    /**
     * 获取上期债券表财务端取值
     *
     * @param snsbbid
     * @param map
     */
    private void gainCwbSnAmount(String snsbbid, Map<String, String> map) {
        // Reads the debt table of last year's declaration and renames its this-year fields to
        // last-year keys: bnylj to "#snylj", bnnc to "#snnc" and bnyqm to "#snyqm", each under
        // "tcvvt_debty#<ewblxh>". An empty id skips the query.
        if (StringUtil.isNotEmpty(snsbbid)) {
            QFilter snsbbIdQ = new QFilter("sbbid", "=", snsbbid);
            DynamicObjectCollection sntqCollection = QueryServiceHelper.query("tcvvt_debty", "ewblxh,bnylj,bnnc,bnyqm", new QFilter[]{snsbbIdQ});
            sntqCollection.stream().forEach(row -> {
                String number = row.getString("ewblxh");
                map.put("tcvvt_debty#" + number + "#snylj", row.getString("bnylj"));
                map.put("tcvvt_debty#" + number + "#snnc", row.getString("bnnc"));
                map.put("tcvvt_debty#" + number + "#snyqm", row.getString("bnyqm"));
            });
        }
    }

    /**
     * 获取年初期末数
     *
     * @param sndecsbbid
     * @param map
     */
    private void gainBnncAmount(String sndecsbbid, Map<String, String> map) {
        // The closing balance bnyqm of last December's debt table becomes this year's opening
        // value under "tcvvt_debty#<ewblxh>#bnnc". An empty id skips the query.
        if (StringUtil.isNotEmpty(sndecsbbid)) {
            QFilter snsbbIdQ = new QFilter("sbbid", "=", sndecsbbid);
            DynamicObjectCollection sntqCollection = QueryServiceHelper.query("tcvvt_debty", "ewblxh,bnyqm", new QFilter[]{snsbbIdQ});
            sntqCollection.stream().forEach(row -> {
                String number = row.getString("ewblxh");
                map.put("tcvvt_debty#" + number + "#bnnc", row.getString("bnyqm"));
            });
        }
    }

    private void makeUpMap(String templateType, String templateNum, Map<String, String> map) {
        // Selects the formulas of this template type and number whose text contains "{P" and whose
        // formulatype is "1". Of these, only formulas with a purely numeric name are used.
        QFilter taxTypeFilter = new QFilter("taxtype.number", "=", templateType);
        QFilter formulaFilter = new QFilter("formula", "like", "%{P%");
        QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
        QFilter templateNumFilter = new QFilter("templatenum", "=", templateNum);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaFilter, formulaTypeFilter, templateNumFilter});
        for (DynamicObject formula : collection) {
            if (StringUtil.isOnlyNumber(formula.getString("formulaname"))) {
                String formulaKey = formula.getString("formulakey");
                //已存在，不覆盖取值（取到获取0作为默认值）
                if (!map.containsKey(formulaKey)) {
                    map.put(formulaKey, String.valueOf(BigDecimal.ZERO));
                }
            }
        }
    }
}
