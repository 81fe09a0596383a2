/*
 * Drives a monthly declaration report form whose template type is always "qhjtydbs". The default
 * tax period is the previous calendar month, and the org picker is narrowed to taxpayer orgs. Save
 * is blocked unless the staff-count cell holds a positive integer. State is shared through the
 * page cache: initPeriod writes the period strings, and the template, parameter and fetch methods
 * read them back together with ORGID_KEY. Those methods build the windows for the prior month and
 * for the same month last year, plus the existing declaration ids, and pass them to report
 * fetching.
 */
package kd.taxc.tcvvt.formplugin.monthly;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcvvt.business.monthly.MounthlyDeclareBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.formplugin.taxdeclare.AbstractDeclareReportPluginNew;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MonthlyDeclarePlugin extends AbstractDeclareReportPluginNew implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public String getTemplateId(String templateType) {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooking both listeners onto the org field is what routes its F7 lookups to
        // beforeF7Select and afterF7Select below.
        BasedataEdit org = this.getControl(ORG_SEL);
        org.addBeforeF7SelectListener(this);
        org.addAfterF7SelectListener(this);
    }

    @Override
    public void init() {
        this.getPageCache().put(TEMPLATE_TYPE, this.getTemplateType());
        this.getPageCache().put("accessProjectEntity", "tpo_qhbbxm");// 权限模型对应的qhbbxm实体
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        // 当前申报信息
        String orgId = this.getPageCache().get(ORGID_KEY);
        String startDate = this.getPageCache().get(SKSSQQ);
        String endDate = this.getPageCache().get(SKSSQZ);

        String templateType = "qhjtydbs";
        // The constant is also cached under a key that joins org id and period, so each org and
        // period pair gets its own entry.
        this.getPageCache().put(TEMPLATE_TYPE + orgId + startDate + endDate, templateType);

        return templateType;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    /**
     * 设置日期
     *
     * @param model
     * @param pageCache
     * @param orgId
     * @param customParams
     */
    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date startDate, endDate;

        // A read-only open reuses the period passed in as strings. Any other open derives it from
        // the current date.
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            endDate = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        } else {
            Map<String, Date> period = MonthlyDeclarePlugin.preTaxPeriod(orgId, new Date());
            startDate = period.get("startDate");
            endDate = period.get("endDate");
        }
        // The flag is written before each of the two setValue calls rather than once, so each
        // assignment starts with it set to "false".
        pageCache.put("dateChanged", "false");
        model.setValue(SKSSQQ, startDate);
        pageCache.put("dateChanged", "false");
        model.setValue(SKSSQZ, endDate);
        // The period is kept as formatted strings because getBizParams and getFetchConfigParams
        // parse these cache values back into dates, not the model fields.
        pageCache.put(SKSSQQ, DateUtils.format(startDate));
        pageCache.put(SKSSQZ, DateUtils.format(endDate));
    }

    /**
     * 本期申报期间
     *
     * @param orgId
     */
    private static Map<String, Date> preTaxPeriod(String orgId, Date now) {
        Map<String, Date> result = new HashMap<>();
        // The date steps back one month and then snaps to that month's bounds. A date anywhere in
        // month M gives the first and last day of month M-1.
        Date lastMonth = DateUtils.addMonth(now, -1);
        Date startDate = DateUtils.getFirstDateOfMonth(lastMonth);
        Date endDate = DateUtils.getLastDateOfMonth(lastMonth);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }

    /**
     * 处理申报表取数业务逻辑内的参数
     *
     * @return
     */
    @Override
    protected Map<String, String> getBizParams(String operationType, boolean refresh) {

        // Both comparison windows come from the cached period start. If the start is the first of
        // June, sq covers May and sntq covers June of the previous year.
        Map<String, String> map = super.getBizParams(operationType, refresh);
        String skssqq = this.getPageCache().get(SKSSQQ);
        Date currentDate = DateUtils.stringToDate(skssqq);
        Date lastMonth = DateUtils.addMonth(currentDate, -1);
        Date lastYearMonth = DateUtils.addYear(currentDate, -1);
        map.put("sqStartDate", DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)));
        map.put("sqEndDate", DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)));
        map.put("sntqStartDate", DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)));
        map.put("sntqEndDate", DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));

        // Only EDIT looks up existing declarations for the two windows. When none is found, an
        // empty id string is sent instead of null.
        if (StringUtil.equalsIgnoreCase(operationType, EDIT)) {
            // 环比申报信息
            DynamicObject sqObject = queryNsrxx(this.getPageCache().get(ORGID_KEY), DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)),
                            DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)));
            // 同期申报信息
            DynamicObject sntqObject = queryNsrxx(this.getPageCache().get(ORGID_KEY), DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)),
                            DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));
            map.put("sqSbbId", null != sqObject ? sqObject.getString("id") : "");
            map.put("sntqSbbId", null != sntqObject ? sntqObject.getString("id") : "");
            map.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
            // The report date is the period start formatted as a year-month pattern from
            // DateUtils.
            map.put("reportdate", DateUtils.format(currentDate, new DateUtils().yyyymmChinese()));
        }
        return map;
    }

    /**
     * 获取传递给公式取数服务的参数
     *
     * @return
     */
    @Override
    protected Map<String, String> getFetchConfigParams() {
        Map map = super.getFetchConfigParams();
        String orgId = this.getPageCache().get(ORGID_KEY);
        // With no org cached there is nothing to fetch for, so the parent parameters are returned
        // without the monthly amounts.
        if (ObjectUtils.isEmpty(orgId)) {
            return map;
        }
        Date skssqq = DateUtils.stringToDate(this.getPageCache().get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate(this.getPageCache().get(SKSSQZ));
        MounthlyDeclareBusinessImpl mounthlyBusiness = new MounthlyDeclareBusinessImpl();
        // Long.valueOf requires the cached org id to be numeric. The merged entries come from the
        // business class for the cached period and this form's template type.
        map.putAll(mounthlyBusiness.getFetchAmountParamsTask(Long.valueOf(orgId), skssqq, skssqz, this.getTemplateType(), MounthlyDeclareBusinessImpl.getRuleFetchBusiness(), null, null, null));
        return map;
    }

    /**
     * 页面按钮事件处理
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // This validation runs only for the save item; every other item goes straight to the
        // parent handler.
        if (SAVE_KEY.equalsIgnoreCase(evt.getItemKey())) {
            // 企业纳税人信息维护
            NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong("org.id"));
            String pageid = this.getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageid);
            String changeDataParams = childView.getPageCache().getAll().get("changeDataParams");
            Map showData = JSONObject.parseObject(this.getPageCache().get("showData"), Map.class);
            // String.valueOf turns a missing cell into "null", which fails the pattern below, so
            // bq stays "0".
            String bqOld = String.valueOf(showData.get("tcvvt_monthly_other#1#bq"));
            String bq = "0";
            if (bqOld != null && bqOld.contains(",")) {
                bqOld = StringUtils.remove(bqOld,",");
            }
            // The pattern accepts digit strings with at least one non-zero digit. For example,
            // "0012" passes and "000" fails.
            if (bqOld != null && bqOld.matches("^[0-9]*[1-9][0-9]*$")) {
                bq = bqOld;
            }

            // A pending edit on the child view overrides the shown value, but only when it targets
            // the staff-count cell. Without a pending edit, the child's cached save data replaces
            // bq, which may then be null.
            if (!StringUtil.isEmpty(changeDataParams)) {
                Map cellChange = JSONObject.parseObject(childView.getPageCache().getAll().get("changeDataParams"), Map.class);
                if (ObjectUtils.isNotEmpty(cellChange) && cellChange.get("cellKey").toString().equalsIgnoreCase("tcvvt_monthly_other#1#bq")) {
                    bq = String.valueOf(cellChange.get("value"));
                }
            } else {
                Map<String, String> declareData = TreeUtils.getCache(childView.getPageCache(), "updata_cellid_save", Map.class);
                if (declareData != null){
                    bq = declareData.get("tcvvt_monthly_other#1#bq");
                }
            }
            // Commas are stripped again, so an edited value such as "1,200" passes. Returning
            // before super.itemClick stops the save entirely.
            if (bq == null || !bq.replace(",","").matches("^[0-9]*[1-9][0-9]*$") || "0".equalsIgnoreCase(bq)){
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，“千户集团月度报送附表”的“本期_职工人数(个)”列必须为“正整数”，请修改。", "MonthlyDeclarePlugin_0", "taxc-tcvvt", new Object[0]));
                return;
            }
        }
        super.itemClick(evt);
    }

    /**
     * 校验逻辑
     *
     * @param orgid
     * @return
     */
    @Override
    protected boolean check(String orgid) {
//校验纳税人信息
        boolean checkResult = super.check(orgid);
        // A true result means a problem was already found and reported, so the category lookup is
        // skipped.
        if(checkResult){
            return checkResult;
        }
//校验本组织是否为千户集团
        //查询千户集团组织
        DynamicObject dynamicObject =  TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgId(orgid);
        if (ObjectUtils.isNotEmpty(dynamicObject)){
            if (ObjectUtils.isNotEmpty(dynamicObject.getDynamicObjectCollection("categoryentryentity"))) {
                // Only the first category entry is consulted. A disabled entry makes the check
                // fail with a message naming the tax org.
                checkResult = !dynamicObject.getDynamicObjectCollection("categoryentryentity").get(0).getBoolean("enable");
                if(checkResult){
                    String name =dynamicObject.getDynamicObject("taxorg").getString("org.name");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织的“千户集团”=“否”，请到纳税主体信息维护。",
                            "MonthlyDeclarePlugin_1", "taxc-tcvvt", new Object[0]), name));
                    return checkResult;
                }
            }
        }

        return checkResult;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();

        // The same id filter is applied to both the list and the tree of the lookup, so neither
        // view can offer a non-taxpayer org.
        if (ORG_SEL.equalsIgnoreCase(name)) {
            List<Long> taxpayerOrgIds = getIsTaxpayerOrg();
            QFilter qFilter = new QFilter("id","in",taxpayerOrgIds);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    protected QFilter getOrgFilters(List<Long> orgList) {
        //判断是否为千户集团主体，否则不可选
        List<Long> ids = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgIds(orgList);
        // An org is kept only if the category query returns it and its record has billstatus "C".
        QFilter orgFilter = new QFilter("orgid", "in", ids);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        return orgFilter.and(statusFilter);
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the first selected row is used, and its primary key is passed as the org id for the
        // required-field validation.
        String orgid = afterF7SelectEvent.getListSelectedRowCollection().get(0).getPrimaryKeyValue().toString();
        MainReportUtil.allRequiredFieldValidator(orgid);
    }
}
