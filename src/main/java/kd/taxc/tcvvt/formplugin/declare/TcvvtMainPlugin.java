/*
 * Drives a two-step declaration form for one tax organization and period: step 1 lists check
 * reports to choose, and step 2 shows the declaration sheet in an embedded child form. The org,
 * report type, start date and end date in the model select the data. Changes to those fields, step
 * clicks, toolbar operations and confirm callbacks all end in showInnerTbPage, which rebuilds the
 * child form and the button states. State shared between calls lives in this page's cache
 * (actionStatus, maxStatus, declarepageid, init flags, cached message fields) and in the child
 * page's cache. Saving writes the tcvvt_message record and the adjustment rows, then hands the
 * sheet to the child's declare plugin.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.finance.TcvvtInitReportDataBusinessImpl;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseCheckBusinessImpl;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.constant.DeclareConstant;
import kd.taxc.tcvvt.common.constant.TaxStepsConstant;
import kd.taxc.tcvvt.common.enums.CheckReportEnum;
import kd.taxc.tcvvt.common.enums.DeclarePageType;
import kd.taxc.tcvvt.common.helper.OrgCheckServiceHelper;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.helper.TcvvtDeclareServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.datasource.TcvvtEngineUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.step.IStatusService;
import kd.taxc.tcvvt.formplugin.facility.DeclareCheckFacility;
import kd.taxc.tcvvt.formplugin.status.StatusServiceReport;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TcvvtMainPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TcvvtMainPlugin.class);
    private static final String REPORTTYPE = "reporttype";
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String BAR = "toolbarap";
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";
    private static final String CONTENT_TAB = "tabcontent";
    private static final String ORGID_KEY = "orgid";
    private static final String NEXT_KEY = "next";
    private static final String FORWARD_KEY = "forward";
    private static final String EDIT_KEY = "edit";
    private static final String SAVE_KEY = "save";
    private static final String CANCEL_EDIT = "cancel_edit";
    private static final String CLOSE_KEY = "close";
    private static final String REDUCE_KEY = "reduce_key";
    private static final String ACTION_STATUS = "actionStatus";
    private static final String SUBMIT_KEY = "submit";
    private static final String CANCEL_SUBMIT = "cancel_submit";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT = "unaudit";
    private static final String RECALC_KEY = "recalc";
    private static final String INIT_KEY = "init";
    private static final String ORG_SEL = "org";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String FOCUS_PAGE = "focuspage";
    private static final String STATUS = "status";
    /**
     * These three keys, and the updata_cellid key used below, are read from and written to the
     * child page's cache, not to this form's cache.
     */
    private static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";
    private static final String CACHE_DECLARE_REQUEST = "declareRequest";
    private static final String CACHE_DECLARE_DATA = "declareData";
    private static final String MAX_STATUS = "maxStatus";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";
    private static final String FR0005 = "FR0005";
    private static final String ISINIT = "isInit";
    private static final String MIDDLESBBID = "middlesbbid";
    private static final String CURRENTSBBID = "currentsbid";
    private static final String TCVVT_FINANCE_INIT_RECORD = "tcvvt_finance_init_record";
    public static final String TCVVT_MESSAGE = "tcvvt_message";
    private static final String SHOW_CONFIRM_SCENE = "show_confirm_scene";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SELECTIDS = "selectids";
    private static final String CHECK_RESULT_LIST = "checkResultList";

    /**
     * Template type numbers for which the init operation may go on. initData with any other
     * template type shows an error and stops before touching data.
     */
    private static final List<String> INITREPORTTYPELIST = new ArrayList<String>() {{
        add("FR0002");
        add("FR0003");
    }};
    /**
     * Keyed by "<focus page>-<action status>", for example "2-VIEW" when step 2 is shown
     * read-only. setButtonVisible shows exactly the keys in the matching list out of the union of
     * all four lists, and hideAllButton hides that whole union.
     */
    private Map<String, List<String>> btnMap =
            new HashMap<String, List<String>>() {{
                put("1-VIEW", Arrays.asList(EDIT_KEY, CLOSE_KEY, NEXT_KEY));
                put("2-VIEW", Arrays.asList(EDIT_KEY, SUBMIT_KEY, AUDIT_KEY, CLOSE_KEY, FORWARD_KEY));
                put("1-EDIT", Arrays.asList(RECALC_KEY, CANCEL_EDIT, NEXT_KEY, INIT_KEY));
                put("2-EDIT", Arrays.asList(SAVE_KEY, RECALC_KEY, CANCEL_EDIT, FORWARD_KEY, INIT_KEY));
            }};
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    private static final String TCVVT_MAIN_ADJUST = "tcvvt_main_adjust";

    /**
     * 当前申报表信息
     */
    private Map<String, DeclarePageType> declarePageMap = new HashMap<>();

    /**
     * 当前状态服务
     */
    private IStatusService statusService;

    private Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    private void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    private IStatusService getStatusService() {
        return statusService;
    }

    private void setStatusService(IStatusService statusService) {
        this.statusService = statusService;
    }

    /**
     * The size of the page map fixes the step count used by registerListener, lightenForStatus and
     * the total-steps parameter passed to the child. The status service's class name is also
     * handed to the child form.
     */
    public TcvvtMainPlugin() {
        this.setDeclarePageMap(TaxStepsConstant.getTcvvtReport());
        this.setStatusService(new StatusServiceReport());
    }



    /**
     * Narrows the org picker to organizations that have a tctb_tax_main row with taxpayer flag
     * true, tax-org status "1" and billstatus "C". That id list is then passed through the
     * category-info query, so the picker shows only ids that the helper returns. The branch runs
     * only for org properties, and the filter is added to the list's existing filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (event.getProperty() instanceof OrgProp) {
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter istaxpayerQ = new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE);
            QFilter statusQ = new QFilter("taxorg.status", "=", "1");
            QFilter billStatusQ = new QFilter("billstatus", "=", "C");
            DynamicObjectCollection taxMains = QueryServiceHelper.query(TCTB_TAX_MAIN, "taxorg", new QFilter[]{istaxpayerQ,statusQ,billStatusQ});
            List<Long> idList = taxMains.stream().map(o -> o.getLong("taxorg")).collect(Collectors.toList());
            List<Long> ids = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgIds(idList);
            QFilter idQ = new QFilter("id", "in", ids);
            formShowParameter.getListFilterParameter().getQFilters().add(idQ);
        }
    }


    /**
     * Asks whether to save unsaved step-2 edits before the page closes. If it does ask, it cancels
     * this close, and the confirm callback closes the page itself afterwards.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            String orgId = getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("id");
            String reportType = (String) getModel().getValue(REPORTTYPE);
            Date startdate = (Date) getModel().getValue(START_DATE);
            Date enddate = (Date) getModel().getValue(END_DATE);
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            // An invalid org or period ends the check quietly (no error shown), so the page closes
            // without a prompt.
            boolean check = checkBeforeOpt(orgId, reportType, sksqq, sksqz, false, false);
            if (!check) return;
            // closePageCallBack and the cancel-edit paths set hasShowCloseModal to "Y" before they
            // call close. This lets that second close skip the prompt instead of asking again.
            boolean hasNotShowCloseModal = !"Y".equalsIgnoreCase(getPageCache().get("hasShowCloseModal"));
            if (!hasNotShowCloseModal) return;
            boolean checkDataChange = checkModelDataHasChanged(true, orgId, sksqq, sksqz);
            String status = getPageCache().get(ACTION_STATUS);
            String focusPage = (String) getModel().getValue(FOCUS_PAGE);
            // The prompt appears only when something changed, the form is not read-only and step 1
            // is not in focus. On step 1 an unsaved selection change is dropped silently.
            if (checkDataChange && !Objects.equals(status, OperationStatus.VIEW.name()) && !"1".equals(focusPage)) {
                //检查到您有更改内容，是否需要保存 若不保存，将丢失这些更改。
                String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。", "TcvvtMainPlugin_0", "taxc-tcvvt", new Object[0]);
                String cancelDesc = ResManager.loadKDString("确认取消", "TcvvtMainPlugin_1", "taxc-tcvvt", new Object[0]);
                String okDesc = ResManager.loadKDString("保存并关闭", "TcvvtMainPlugin_2", "taxc-tcvvt", new Object[0]);
                showConfirm(CLOSE_KEY, mainDesc, cancelDesc, okDesc, CLOSE_KEY);
                e.setCancel(true);
            }
        } catch (Exception ex) {
            // Any failure while checking is logged and swallowed, so the close goes ahead.
            logger.error("关闭出现异常，跳过异常:", ex.getMessage());
        }

    }

    /**
     * 根据申报类型获取申报期限
     */
    private String getTaxLimits(String reporttype) {
        // Maps the report type to a period length. For example, "ansb" gives "year". A null
        // argument falls back to the model value, and an unknown code returns a single space,
        // which initStartAndEndDate's switch sends to its default branch, leaving both dates null.
        if (null == reporttype) {
            reporttype = (String) getModel().getValue(REPORTTYPE);
        }
        if ("ajsb".equals(reporttype)) {
            return "season";
        } else if ("ansb".equals(reporttype)) {
            return "year";
        } else if ("aysb".equals(reporttype)) {
            return "month";
        }
        return " ";
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers one click target per step, "status1" and "status2" for a two-page map. click
        // strips the prefix to recover the step number.
        for (int step = 1; step <= this.declarePageMap.size(); step++) {
            this.addClickListeners(new String[]{STATUS + step});
        }
        this.addItemClickListeners(new String[]{BAR, TOOL_BAR_DECLARE});
        OrgEdit orgEdit = this.getView().getControl(ORG_SEL);
        orgEdit.addBeforeF7SelectListener(this);
    }


    /**
     * Handles clicks on the step indicators. Org, dates and report type must be filled in, and the
     * org licence check must pass. Clicks are ignored when the period's data is imported or when
     * the clicked step is already in focus.
     */
    @Override
    public void click(EventObject evt) {
        String orgId = this.getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
        Date startdate = (Date) this.getModel().getValue(START_DATE);
        Date enddate = (Date) this.getModel().getValue(END_DATE);
        String reportType = (String) this.getModel().getValue(REPORTTYPE);
        if (orgId == null) {
            //请先选择“税务组织”。
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
            return;
        } else if (startdate == null || enddate == null) {
            //请选择“日期”。
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
            return;
        }
        if (reportType == null) {
            //请填写“申报类型”。
            this.getView().showErrorNotification(ResManager.loadKDString("请填写“申报类型”。", "TcvvtMainPlugin_5", "taxc-tcvvt", new Object[0]));
            return;
        }
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        // The import flag is computed before the licence check but used after it, so an unlicensed
        // org gets the licence error even for imported data.
        boolean isImport = MainReportUtil.isImport(orgId, sksqq, sksqz);
        try {
            TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        if (isImport) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if (key.startsWith(STATUS)) {
            // "status2" becomes "2", which runs the same path as the next-step operation.
            // "status1" becomes "1", which goes back to the selection step.
            String step = key.replace(STATUS, "");
            String focuspage = (String) this.getModel().getValue(FOCUS_PAGE);
            if (step.equals(focuspage)) {
                return;
            }
            if ("2".equals(step)) {
                nextStep(orgId, sksqq, sksqz, reportType);
            } else if ("1".equals(step)) {
                // The org/date check runs here with no try block, so an exception it throws leaves
                // click before forwardStep runs.
                DeclareCheckFacility.checkOrgAndDate(null, orgId, reportType,
                        DateUtils.stringToDate(sksqq),DateUtils.stringToDate(sksqz), this.getView());
                forwardStep(orgId, sksqq, sksqz);
            }
        }
    }


    /**
     * Hides every button named in btnMap. It is used on first load, before any step has been
     * shown.
     */
    private void hideAllButton() {
        Set<String> totalBtns = new HashSet<>();
        this.btnMap.forEach((key, value) -> totalBtns.addAll(value));
        Iterator itor = totalBtns.iterator();
        while (itor.hasNext()) {
            String btn = (String) itor.next();
            this.getView().setVisible(false, new String[]{btn});
        }

    }

    /**
     * Sets toolbar buttons for the current step and mode. First each button in the btnMap union is
     * shown only if it is in the list for "<focuspage>-<actionStatus>". Then, in VIEW mode, the
     * bill status of the declaration (nsrxx) overrides that list.
     */
    private void setButtonVisible(String focuspage, String actionStatus, DynamicObject nsrxx) {
        Set<String> totalBtns = new HashSet<>();
        String appId = this.getView().getFormShowParameter().getAppId();
        this.btnMap.forEach((key, value) -> totalBtns.addAll(value));
        List<String> stepBtns = this.btnMap.get(focuspage + "-" + actionStatus);
        Iterator itor = totalBtns.iterator();
        while (itor.hasNext()) {
            String btn = (String) itor.next();
            this.getView().setVisible(stepBtns.contains(btn), new String[]{btn});
        }


        // In VIEW mode, a step-1 declaration that is not in the temporary bill status loses its
        // edit button. On step 2, submitted bills show submit, cancel-submit and audit, audited
        // bills show audit and unaudit, and any other status shows edit and submit.
        if (OperationStatus.VIEW.name().equals(actionStatus)) {
            if ("1".equals(focuspage)) {
                if (nsrxx != null) {
                    //非暂存状态不可编辑
                    String billstatus = nsrxx.getString("billstatus");
                    if (!DeclareConstant.BILL_STATUS_TEMP.equalsIgnoreCase(billstatus)) {
                        this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY});
                    }
                }

            } else if (nsrxx != null) {
                String billstatus = nsrxx.getString("billstatus");
                //提交
                if (DeclareConstant.BILL_STATUS_SUBMIT.equals(billstatus)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, UNAUDIT, INIT_KEY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{SUBMIT_KEY});
                    this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY, CANCEL_SUBMIT, AUDIT_KEY});
                    this.getView().setEnable(Boolean.TRUE, new String[]{AUDIT_KEY, CANCEL_SUBMIT});
                    //审核
                } else if (DeclareConstant.BILL_STATUS_AUDIT.equals(billstatus)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY, CANCEL_SUBMIT,INIT_KEY});
                    this.getView().setEnable(Boolean.FALSE, new String[]{AUDIT_KEY});
                    this.getView().setVisible(Boolean.TRUE, new String[]{AUDIT_KEY, UNAUDIT});
                    this.getView().setEnable(Boolean.TRUE, new String[]{UNAUDIT});

                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{CANCEL_SUBMIT, AUDIT_KEY, UNAUDIT});
                    this.getView().setVisible(Boolean.TRUE, new String[]{EDIT_KEY, SUBMIT_KEY});
                    this.getView().setEnable(Boolean.TRUE, new String[]{SUBMIT_KEY, INIT_KEY});
                }
            }
        }
        // A declaration whose datatype is "2" hides the two flex panels. Every other case,
        // including no declaration, shows them.
        if (nsrxx != null && "2".equalsIgnoreCase(nsrxx.getString("datatype"))) {
            this.getView().setVisible(Boolean.FALSE,  new String[]{"flexpanelap","flexpanelap7"});
        }else{
            this.getView().setVisible(Boolean.TRUE,  new String[]{"flexpanelap","flexpanelap7"});
        }
        //无申报表或处于第一步时隐藏重算和初始化按钮
        if (nsrxx == null || "1".equalsIgnoreCase(focuspage)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY,INIT_KEY});
        }

        Date skssqq = (Date) this.getModel().getValue(START_DATE);
        Date skssqz = (Date) this.getModel().getValue(END_DATE);
        // For an org declared zero for this period the edit, recalc, cancel-edit and init buttons
        // stay visible but are disabled.
        if (MainReportUtil.isZeroDeclareOrg(this.getModel().getDataEntity().getString(ORG_SEL + ".id"), skssqq, skssqz)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{EDIT_KEY,RECALC_KEY,CANCEL_EDIT,INIT_KEY});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{EDIT_KEY,RECALC_KEY,CANCEL_EDIT,INIT_KEY});
        }

        //作为我的待办的子页面打开时 不展示底部申报表填报区域
        if ("wftask".equalsIgnoreCase(appId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"toolbarapflex"});
            this.getView().setEnable(Boolean.FALSE, new String[]{ORG_SEL, REPORTTYPE, START_DATE, END_DATE});
        }


    }


    /**
     * First load: picks the org, then its report type, then the default period, in that order
     * because each step reads the value set before it. It then shows the zero-declare tip, fills
     * the selected report ids and opens step 1 or step 2.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();


            // 获取当前操作人有权限的所有税务组织
            List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
            this.hideAllButton();
            // With no permitted tax orgs the form stays with all buttons hidden and no child page.
            if (nodeList.isEmpty()) {
                //当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "TcvvtMainPlugin_6", "taxc-tcvvt", new Object[0]));
                return;
            }
            String orgId = setOrgId(nodeList);
            String reportType = this.setReportType(orgId);

            this.initStartAndEndDate(false);

            Date startdate = (Date) this.getModel().getValue(START_DATE);
            Date enddate = (Date) this.getModel().getValue(END_DATE);
            String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
            String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
            this.zeroDeclareCheckAndTipNotification(orgId, startdateStr, enddateStr);

            boolean isImport = MainReportUtil.isImport(orgId, startdateStr, enddateStr);
            setSelectIds(orgId, startdateStr, enddateStr);
            // A hyperlink launch (custom param isHyperLinkClick present) or imported period data
            // opens the sheet step directly. Otherwise the selection step opens.
            if (customParams.containsKey("isHyperLinkClick") || isImport) {
                this.showInnerTbPage("2", orgId, null);
            } else {
                this.showInnerTbPage("1", orgId, null);
            }

            boolean checkResult = this.checkBeforeOpt(orgId, reportType, startdateStr, enddateStr, true, false);
            if (checkResult) return;
        } catch (Exception ex) {
            //判断错误的类型
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("编制报表加载页面出现异常：{}", exceptionStackTraceMessage);
                //出现异常，请稍后重试或联系管理员。
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }
    }

    /**
     * 设置参数传递过来的纳税组织，若未传递，则取当前选择的纳税组织
     * 若当前选择的纳税组织为纳税人且校验通过，则直接返回
     * 否则从有权限的组织中找到纳税人组织设置成默认纳税组织，如果都不满足则返回树形列表的第一个根组织
     */
    private String setOrgId(List<TreeNode> nodeList) {
        // Picks the org in this order: the orgid custom parameter; then the request's current org,
        // when it is in the taxpayer list of bastax_taxorg and the helper check returns false;
        // then the first permitted tree node found among taxpayer orgs; then the first root of the
        // tree. The choice is also written to the org field.
        String currOrgId;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get(ORGID_KEY) != null) {
            this.getModel().setValue(ORG_SEL, customParams.get(ORGID_KEY).toString());
            currOrgId = customParams.get(ORGID_KEY).toString();
        } else {
            currOrgId = String.valueOf(RequestContext.get().getOrgId());
            boolean checkOrgAndEnable = false;
            DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{new QFilter("istaxpayer", "=", true)});
            // An empty query result gives an empty id list, so the current org cannot qualify and
            // the fallback search runs.
            List<Long> taxPayerIds = CollectionUtils.isEmpty(taxOrgs) ? new ArrayList(): taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(taxPayerIds) && taxPayerIds.contains(Long.parseLong(currOrgId))) {
                checkOrgAndEnable = !OrgCheckServiceHelper.checkOrgAndEnable(this.getView(), currOrgId, false);
            }
            if (!checkOrgAndEnable) {
                List<Long> taxpayerIds = this.getIsTaxpayerOrg();
                for (TreeNode node : nodeList) {
                    if (taxpayerIds.contains(Long.parseLong(node.getId()))) {
                        currOrgId = node.getId();
                        checkOrgAndEnable = true;
                        this.getModel().setValue(ORG_SEL, currOrgId);
                        break;
                    }
                }
                // With no taxpayer among the permitted nodes, the first tree root is used. An
                // empty root list leaves the org null.
                if (!checkOrgAndEnable) {
                    List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                    currOrgId = CollectionUtils.isEmpty(roots) ? null : roots.get(0).getId();
                    this.getModel().setValue(ORG_SEL, currOrgId);
                }
                return currOrgId;
            }
            this.getModel().setValue(ORG_SEL, currOrgId);
        }
        return currOrgId;
    }

    /**
     * 纳税人
     */
    private List<Long> getIsTaxpayerOrg(){
        // Returns taxpayer org ids, limited to the user's permitted orgs when the user lacks
        // all-org permission and has a non-empty permitted set. Otherwise it returns every
        // taxpayer org. It never returns null.
        List<Long> taxOrgs;
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if(EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())){
            taxOrgs = TcvvtTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(hasPermOrgResult.getHasPermOrgs());
        }else{
            taxOrgs = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer();
        }
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList() : taxOrgs;

    }

    /**
     * Reacts to edits of the header fields. A real change to org, report type or a date falls
     * through to the common tail, which clears templatetype, re-validates, recomputes the selected
     * ids and reopens step 1, or step 2 for imported data.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null) return;
        if (changeData.length == 0) {
            return;
        }
        switch (e.getProperty().getName()) {
            // These fields are written by this plugin itself, so they return at once. This keeps
            // those writes from running the reload below again.
            case SELECTIDS:
                return;
            case FOCUS_PAGE:
                return;
            case "templatetype":
            	return;
            case ORG_SEL:
                // A cleared org shows an error and stops. A new org reloads its report type and
                // shows the zero-declare tip for the current dates.
                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                this.getView().getModel().setValue(ORG_SEL, newOrg);
                if(null != newOrg){
                	String neworgid=newOrg.getString("id");
                	//刷新申报类型
                    this.setReportType(neworgid);
                    Date startdate = (Date) this.getModel().getValue(START_DATE);
                    Date enddate = (Date) this.getModel().getValue(END_DATE);
                    String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
                    String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
                    this.zeroDeclareCheckAndTipNotification(neworgid, startdateStr, enddateStr);
                }else{
                	this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。","TcvvtMainPlugin_3","taxc-tcvvt",new Object[0]));
                    return;
                }
                break;
            case REPORTTYPE:
                this.getView().getModel().setValue(REPORTTYPE, changeData[0].getNewValue());
                // A report type change recomputes both dates from today. The dates' own change
                // events are then skipped through the code_change flags, so the reload runs once,
                // at the end of this case.
                this.initStartAndEndDate(true);
                break;
            case START_DATE:
                // The flag is set by initStartAndEndDate just before it writes the date. Removing
                // it here consumes it, so a later manual date edit is handled normally.
                if (StringUtil.isNotEmpty(this.getPageCache().get("code_change_start2"))) {
                    this.getPageCache().remove("code_change_start2");
                    return;
                } else {
                    Date startDate = (Date)changeData[0].getNewValue();
                    this.getView().getModel().setValue(START_DATE, startDate);
                    if(startDate == null) {
                        //请选择“日期”。
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。","TcvvtMainPlugin_4","taxc-tcvvt",new Object[0]));
                        return;
                    }
                }
                break;
            case END_DATE:
                if (StringUtil.isNotEmpty(this.getPageCache().get("code_change_end2"))) {
                    this.getPageCache().remove("code_change_end2");
                    return;
                } else {
                     Date endDate = (Date)changeData[0].getNewValue();
                     this.getView().getModel().setValue(END_DATE, endDate);
                    if(endDate == null) {
                        //请选择“日期”。
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。","TcvvtMainPlugin_4","taxc-tcvvt",new Object[0]));
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // The licence check sits outside any try block and runs before the null check, so a
        // licence exception leaves this handler with the template type already cleared.
        this.getView().getModel().setValue("templatetype", null);
        Date startdate = (Date) this.getModel().getValue(START_DATE);
        Date enddate = (Date) this.getModel().getValue(END_DATE);
        String orgId = this.getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
        TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
        if (orgId == null || startdate == null || enddate == null) {
            return;
        }
        // An invalid combination of org, type and period shows the error and leaves the current
        // child page in place.
        boolean checkResult = checkBeforeOpt(orgId, (String) this.getModel().getValue(REPORTTYPE), startdate, enddate, true, false);
        if (!checkResult) {
            return;
        }
        String startdateStr = DateUtils.format(startdate, "yyyy-MM-dd");
        String enddateStr = DateUtils.format(enddate, "yyyy-MM-dd");
        setSelectIds(orgId, startdateStr, enddateStr);
        boolean isImport = MainReportUtil.isImport(orgId, startdateStr, enddateStr);
        if (isImport) {
            this.showInnerTbPage("2", orgId, null);
        } else {
            this.showInnerTbPage("1", orgId, null);
        }
    }

    /**
     * Fills the selectids field with a JSON list of check-report ids. It prefers the entries saved
     * on the period's tcvvt_message. Otherwise it picks from tcvvt_check_report rows of the
     * template's type, in id order.
     */
    private void setSelectIds(String orgId, String startdateStr, String enddateStr) {
        DynamicObject tcvvtMessage = MainReportUtil.getTcvvtMessage(orgId, startdateStr, enddateStr);
        List<Long> ids = new ArrayList<>();
        if (tcvvtMessage !=null){
            // Saved entries are sorted ascending, so the stored string can be compared with the
            // sorted selections in checkStepOneDataChanged.
            ids = tcvvtMessage.getDynamicObjectCollection(ENTRYENTITY).stream().map(entry -> Long.parseLong(entry.get("selectid").toString())).sorted().collect(Collectors.toList());
        }else {
            DynamicObject template = MainReportUtil.getTemplateType(orgId, startdateStr, enddateStr);
            logger.info("template-------" + template);
            QFilter typeFilter = new QFilter("type", "=", ObjectUtils.isNotEmpty(template.getString(NUMBER)) ? template.getString(NUMBER) : "");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_check_report", "id", new QFilter[]{typeFilter}, "id");
            DynamicObject cwbbCategoryInfo = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
            String submissionform = "";
            if (!ObjectUtils.isEmpty(cwbbCategoryInfo)) {
                submissionform = cwbbCategoryInfo.getString("submissionform");
            }
            // The category's submissionform field is a comma list of CheckReportEnum constant
            // names. Blank pieces are skipped, and an absent category gives an empty string and
            // therefore no names.
            String[] submissionForms = submissionform.split(",");
            List<String> nonBlankForms = Arrays.stream(submissionForms).filter(o -> !ObjectUtils.isEmpty(o)).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(nonBlankForms)){
                List<Long> allIds = dynamicObjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                List<Long> selectIds = new ArrayList<>();
                String[] formNames = submissionform.split(",");
                for (String formName : formNames) {
                    if (!ObjectUtils.isEmpty(formName)) {
                        // Enum valueOf throws IllegalArgumentException for a name with no matching
                        // constant, so an unknown form name aborts the calling handler.
                        CheckReportEnum checkReportEnum = CheckReportEnum.valueOf(formName);
                        if (!ObjectUtils.isEmpty(checkReportEnum)) {
                            selectIds.addAll(checkReportEnum.getReportIds());
                        }
                    }
                }
                // retainAll keeps the query's id order. For example, report ids [11, 12, 13] with
                // enum ids [13, 11] give [11, 13].
                allIds.retainAll(selectIds);
                ids = allIds;
            }else {
                // Without submission forms, all report ids of the type are preselected only when
                // there are at least two. A single report leaves the list empty.
                if (dynamicObjects != null && dynamicObjects.size() >= 2)
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        ids.add(dynamicObject.getLong("id"));
                    }
            }
        }
        String listSelectedJsonStr = SerializationUtils.toJsonString(ids);
        this.getModel().setValue(SELECTIDS, listSelectedJsonStr);
    }

    /**
     * Moves from selection to the sheet. It validates, requires ticked rows in edit mode, runs the
     * calculation engine when no declaration exists yet, stores the sorted selection, and opens
     * step 2 with a map of formula key to amount.
     */
    private void nextStep(String orgId, String startdate, String enddate, String reportType) {
        try {

            boolean check = this.checkBeforeOpt(orgId, reportType, startdate, enddate, true, false);
            if (!check) {
                return;
            }
            String actionStatus = getPageCache().get(ACTION_STATUS);

            String declarePageId = getPageCache().get("declarepageid");
            BillList billlistap = this.getView().getView(declarePageId).getControl("billlistap");
            // The child list is found through the declarepageid cache entry that showInnerTbPage
            // wrote when it opened step 1.
            Object[] primaryKeyValues = billlistap.getSelectedRows().getPrimaryKeyValues();
            // 编辑状态 需要申报表存在行否则提示：请先勾选需报送的表单
            if (OperationStatus.EDIT.name().equals(actionStatus) && (primaryKeyValues == null || primaryKeyValues.length == 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先勾选需报送的表单。", "TcvvtMainPlugin_8", "taxc-tcvvt", new Object[0]));
                return;
            }

            //当前条件下不存在申报表且非零申报组织时，需先计算
            DynamicObject queryNsrxx = MainReportUtil.queryNsrxx(orgId, startdate, enddate);
            List<DynamicObject> accountList = new ArrayList<>();
            // The engine runs only for a new declaration of a non-zero-declare org. In every other
            // case accountList stays empty and the amounts come from defaults below.
            if (queryNsrxx == null && !MainReportUtil.isZeroDeclareOrg(orgId)) {
                boolean calDataResult = calData(orgId, startdate, enddate, accountList);
                if (!calDataResult) {
                    this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            if (OperationStatus.EDIT.name().equals(actionStatus)) {
                // Ids are sorted before they are stored, matching the sorted form used when
                // selections are compared.
                List<Long> ids = Arrays.stream(primaryKeyValues).map(m->Long.parseLong(m.toString())).sorted().collect(Collectors.toList());
                String listSelectedJsonStr = SerializationUtils.toJsonString(ids);
                this.getModel().setValue(SELECTIDS, listSelectedJsonStr);
            }
            // Engine rows give formulakey to fetchamount. Then every type-1 formula of the tax
            // type whose text starts with "{P" and has no engine value gets "0.00". For example,
            // engine A=100 and formulas A and B give {A=100, B=0.00}.
            HashMap<String, String> customCalMap = new HashMap<>();
            accountList.forEach(m -> {
                customCalMap.put(m.getString("formulakey"), m.getString("fetchamount"));
            });
            DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);

            QFilter taxTypeFilter = new QFilter("taxtype", "=", template.getString("type.number"));
            QFilter formulaFilter = new QFilter("formula", "like", "{P%");
            QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaFilter, formulaTypeFilter});
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (!customCalMap.containsKey(dynamicObject.getString("formulakey"))) {
                    customCalMap.put(dynamicObject.getString("formulakey"), "0.00");
                }
            }
            this.showInnerTbPage("2", orgId, customCalMap);
        } catch (Exception ex) {
            //判断错误的类型
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("用户点击下一步出现异常：{}", exceptionStackTraceMessage);
                //出现异常，请稍后重试或联系管理员。
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }
    }

    /**
     * Runs the calculation engine for one org and period in a new transaction, and appends its
     * rows to accountList. Any Throwable marks the transaction for rollback and shows a timeout or
     * generic error, then returns false. Callers must check the result before they use the list.
     */
    private boolean calData(String orgId, String startdate, String enddate, List<DynamicObject> accountList) {
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
        DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
        engineModel.setDeclareType(template.getString("type.number"));
        // The engine model gets this form's page cache, so the engine can read or write entries
        // there.
        engineModel.setPageCache(getPageCache());
        List<EngineModel> engineModels = new ArrayList<>();
        engineModels.add(engineModel);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                accountList.addAll(TcvvtEngineUtils.execute(RequestContext.getOrCreate(), engineModels));
            } catch (Throwable t) {
                txHandle.markRollback();
                logger.error("计算出现异常:" + t);
                if (t instanceof TimeoutException) {
                    //计算超时，请稍后重试。
                    this.getView().showErrorNotification(ResManager.loadKDString("计算超时，请稍后重试。", "TcvvtMainPlugin_9", "taxc-tcvvt", new Object[0]));
                } else {
                    //出现异常，请稍后重试或联系管理员。
                    this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_10", "taxc-tcvvt", new Object[0]));
                }
                return false;
            }
        }
        return true;
    }


    /**
     * Goes back to step 1. It does this at once in VIEW mode, or when no sheet cells were edited.
     * Unlike closing, only the child's edited cells count here, not selection changes.
     */
    private void forwardStep(String orgId, String sksqq, String sksqz) {
        if (OperationStatus.VIEW.name().equalsIgnoreCase(this.getPageCache().get(ACTION_STATUS))) {
            this.showInnerTbPage("1", orgId, null);
            return;
        }
        boolean checkModelDataChange = checkModelDataHasChanged(false, orgId, sksqq, sksqz);
        if (checkModelDataChange) {
            //检测到您有更改内容，是否需要保存后返回上一步？\r\n若直接返回上一步，将丢失这些更改。
            String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存后返回上一步？\r\n若直接返回上一步，将丢失这些更改。", "TcvvtMainPlugin_11", "taxc-tcvvt", new Object[0]);
            //直接返回上一步
            String cancelDesc = ResManager.loadKDString("直接返回上一步", "TcvvtMainPlugin_12", "taxc-tcvvt", new Object[0]);
            //保存后返回上一步
            String okDesc = ResManager.loadKDString("保存后返回上一步", "TcvvtMainPlugin_13", "taxc-tcvvt", new Object[0]);
            showConfirm(FORWARD_KEY, mainDesc, cancelDesc, okDesc, FORWARD_KEY);
        } else {
            this.showInnerTbPage("1", orgId, null);
        }
    }

    /**
     * Runs after a toolbar operation and only when it succeeded. It repeats the licence and field
     * checks, then dispatches on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        try {
            if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
                return;
            }
            String orgId = this.getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
            Date startdate = (Date) this.getModel().getValue(START_DATE);
            Date enddate = (Date) this.getModel().getValue(END_DATE);
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            String reportType = (String) this.getModel().getValue(REPORTTYPE);
            try {
                TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
            } catch (KDBizException ex) {
                getView().showErrorNotification(ex.getMessage());
                return;
            }
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_3", "taxc-tcvvt", new Object[0]));
                return;
            } else if (startdate == null || enddate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“日期”。", "TcvvtMainPlugin_4", "taxc-tcvvt", new Object[0]));
                return;
            }
            if (reportType == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“申报类型”。", "TcvvtMainPlugin_5", "taxc-tcvvt", new Object[0]));
                    return;
            }
            String key = evt.getOperateKey();
            String focusPage = (String) this.getModel().getValue(FOCUS_PAGE);
            // Cancel-edit and close skip the org/period check, so they still work when the header
            // holds an invalid combination.
            if (!CANCEL_EDIT.equalsIgnoreCase(key) && !CLOSE_KEY.equalsIgnoreCase(key)) {
                boolean checkResult = this.checkBeforeOpt(orgId, reportType, sksqq, sksqz, true, false);
                if (!checkResult) return;
            }
            switch (key) {
                case NEXT_KEY:
                    this.nextStep(orgId, sksqq, sksqz, reportType);
                    break;
                case SAVE_KEY:
                    this.saveStepTwo(orgId, sksqq, sksqz, reportType, focusPage);
                    break;
                case FORWARD_KEY:
                    this.forwardStep(orgId, sksqq, sksqz);
                    break;
                case CANCEL_EDIT:
                    this.cancelEditToView(orgId, sksqq, sksqz, focusPage);
                    break;
                // Edit switches to EDIT mode and redraws the current step, but only for a
                // declaration in the temporary bill status.
                case EDIT_KEY:
                    DynamicObject declare = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
                    if (declare != null) {
                        String billStatus = declare.getString("billstatus");
                        if (!DeclareConstant.BILL_STATUS_TEMP.equals(billStatus)) {
                            //只能编辑暂存状态下的报表数据。
                            this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                            return;
                        }
                        this.getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                        this.showInnerTbPage(focusPage, orgId, null);
                    } else {
                        //不存在当前条件下的申报表，请重新选择。
                        this.getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。", "TcvvtMainPlugin_15", "taxc-tcvvt", new Object[0]));
                    }
                    break;
                case CLOSE_KEY:
                    this.getView().close();
                    break;
                case INIT_KEY:
                    this.initData();
                    break;
                case SUBMIT_KEY:
                    // Submit, audit and unaudit pass their own key as the action. Cancel-submit
                    // passes false and an empty action, which reverts the bill status directly.
                    this.submit(true, SUBMIT_KEY, orgId, sksqq, sksqz, key);
                    break;
                case RECALC_KEY:
                    this.recalc();
                    break;
                case CANCEL_SUBMIT:
                    this.submit(false, "", orgId, sksqq, sksqz, key);
                    break;
                case AUDIT_KEY:
                    this.submit(true, AUDIT_KEY, orgId, sksqq, sksqz, key);
                    break;
                case UNAUDIT:
                    this.submit(true, UNAUDIT, orgId, sksqq, sksqz, key);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            //判断错误的类型
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("编制操作按钮出现异常：{}", exceptionStackTraceMessage);
                //出现异常，请稍后重试或联系管理员。
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }

        }
    }

    /**
     * Leaves edit mode. Any change, including a differing step-1 selection, counts. Without a
     * saved declaration there is nothing to view, so the page closes.
     */
    private void cancelEditToView(String orgId, String sksqq, String sksqz, String focusPage) {
        boolean checkDataChange = this.checkModelDataHasChanged(true, orgId, sksqq, sksqz);
        if (checkDataChange) {
            // On step 1, unsaved changes are dropped without asking: the selection is reloaded
            // from the saved message and the step is redrawn read-only.
            if ("1".equalsIgnoreCase(focusPage)) {
                boolean hasNsrxxInfo = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz) != null;
                if (!hasNsrxxInfo) {
                    // The flag lets the close pass beforeClosed without a second prompt.
                    this.getPageCache().put("hasShowCloseModal", "Y");
                    this.getView().close();
                } else {
                    setSelectIds(orgId, sksqq, sksqz);
                    this.getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                    this.showInnerTbPage(focusPage, orgId, null);
                }
            } else {
                //确认取消
                String cancelDesc = ResManager.loadKDString("确认取消", "TcvvtMainPlugin_1", "taxc-tcvvt", new Object[0]);
                //保存并退出编辑
                String okDesc = ResManager.loadKDString("保存并退出编辑", "TcvvtMainPlugin_16", "taxc-tcvvt", new Object[0]);
                //检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。
                String mainDesc = ResManager.loadKDString("检测到您有更改内容，是否需要保存？\r\n若不保存，将丢失这些更改。", "TcvvtMainPlugin_0", "taxc-tcvvt", new Object[0]);
                showConfirm(CANCEL_EDIT, mainDesc, cancelDesc, okDesc, CANCEL_EDIT);
            }
        } else {
            this.getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
            DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId,sksqq,sksqz);
            if (nsrxx!=null){
                setSelectIds(orgId, sksqq, sksqz);
                this.showInnerTbPage(focusPage, orgId, null);
            }else {
                this.getView().close();
            }
        }
    }

    /**
     * Routes confirm-dialog results by callback id, which is the listener key given when the
     * dialog was opened. Header values are read again here, because the dialog result arrives in a
     * later request.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        try {
            String callBackId = e.getCallBackId();
            String orgId = this.getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
            Date startdate = (Date) this.getModel().getValue(START_DATE);
            Date enddate = (Date) this.getModel().getValue(END_DATE);
            String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
            String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
            String reportType = (String) this.getModel().getValue(REPORTTYPE);
            switch (callBackId) {
                case RECALC_KEY:
                    this.recalCallBack(e, orgId, sksqq, sksqz);
                    break;
                case CANCEL_EDIT:
                    this.cancelEditCallBack(e.getResult(), orgId, sksqq, sksqz, reportType);
                    break;
                case CLOSE_KEY:
                    this.closePageCallBack(e.getResult(), orgId, sksqq, sksqz);
                    break;
                case REDUCE_KEY:
                    this.reduceCallBack(e, orgId, sksqq, sksqz);
                    break;
                case FORWARD_KEY:
                    this.forwardStepCallBack(e, orgId, sksqq, sksqz, reportType);
                    break;
                case INIT_KEY:
                    this.initData(e,orgId,sksqq,sksqz,reportType);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            //判断错误的类型
            if ("KDBizException".equalsIgnoreCase(ex.getClass().getSimpleName())) {
                String code = ((KDBizException) ex).getErrorCode().getCode();
                if ("nsrxxReviewed".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                } else if ("allRequiredField".equalsIgnoreCase(code)) {
                    this.getView().showErrorNotification(((KDBizException) ex).getErrorCode().getMessage());
                }
            } else {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                logger.error("弹窗处理出现异常：{}", exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "TcvvtMainPlugin_7", "taxc-tcvvt", new Object[0]));
            }
        }

    }


    /**
     * 校验修改过的 有没有保存，有跳框提示 可以保存
     */

    private boolean checkModelDataHasChanged(boolean checkAllPage, String orgId, String sksqq, String sksqz) {
        // On step 1 it compares the list selection with the saved one. On step 2 it reports
        // whether the child cached any edited cells, and with checkAllPage it also compares the
        // model's selectids with the saved message (skipped for imported data). Any exception
        // counts as "no change".
        try {
            String focuspage = (String) this.getModel().getValue(FOCUS_PAGE);
            IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
            if ("1".equals(focuspage)) {
                return checkStepOneDataChanged(orgId, sksqq, sksqz, childPage, true);
            }
            IPageCache childPageCache = childPage.getPageCache();
            // A null or empty map means no sheet cell was edited since the sheet was loaded.
            Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            //检查整个页面 包括第一步申报表勾选的数据 是否产生了变化
            if (checkAllPage) {
                boolean stepOneHasChanged = false;
                if (!MainReportUtil.isImport(orgId, sksqq, sksqz)) {
                    stepOneHasChanged = checkStepOneDataChanged(orgId, sksqq, sksqz, childPage, false);
                }
                return (updateMap != null && updateMap.size() > 0) || stepOneHasChanged;
            } else {
                return updateMap != null && updateMap.size() > 0;
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("检查页面未保存数据出现异常：{}", exceptionStackTraceMessage);
            return false;
        }
    }

    /**
     * Returns false when no tcvvt_message exists, so a never-saved selection never counts as
     * changed. isStepOne reads the live list selection; otherwise it reads the model's selectids
     * string.
     */
    private boolean checkStepOneDataChanged(String orgId, String sksqq, String sksqz, IFormView childPage, boolean isStepOne) {
        DynamicObject tcvvtMessage = MainReportUtil.getTcvvtMessage(orgId, sksqq, sksqz);
        if (tcvvtMessage == null) {
            return false;
        }
        List<Long> selectidsOld = tcvvtMessage.getDynamicObjectCollection(ENTRYENTITY).stream().map(s -> s.getLong("selectid")).sorted().collect(Collectors.toList());
        String selectidsOldStr = SerializationUtils.toJsonString(selectidsOld);
        String newListSelected = null;
        if (isStepOne) {
            List<Object> billlistapSelectIds = ((BillList) (childPage.getControl("billlistap"))).getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).sorted().collect(Collectors.toList());
            newListSelected = SerializationUtils.toJsonString(billlistapSelectIds);
        } else {
            newListSelected = this.getModel().getValue(SELECTIDS) != null ? (String) this.getModel().getValue(SELECTIDS) : "";
        }
        // Both sides are sorted JSON lists. Saved [5, 7] and ticked rows 7, 5 serialize the same,
        // so nothing has changed.
        return !selectidsOldStr.equals(newListSelected);

    }

    private void saveStepTwo(String orgId, String sksqq, String sksqz, String reportType, String focusPage) {
        // This validation may throw KDBizException. afterDoOperation catches it and shows its
        // message for the two codes it handles.
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        if ("1".equals(focusPage)) {
            return;
        }
        // isUpdate=true refuses to save a declaration that is not in the temporary bill status.
        boolean checkResult = this.checkBeforeOpt(orgId, reportType, sksqq, sksqz, true, true);
        if (checkResult) {
            // The message record is saved before the sheet, so the selection and header data exist
            // before the declare plugin saves.
            this.saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
            this.saveDeclare(true);
            showInnerTbPage(focusPage, orgId, null);
        }
    }

    /**
     * Writes adjustment rows from the updateCellMap entry in this form's cache. The child's
     * updata_cellid map only acts as a guard: if it is null, nothing is written. Errors are logged
     * and swallowed, so a failure does not stop the caller's save.
     */
    private void saveAdjust(String orgid, String startdate, String enddate) {
        try {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
            IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
            IPageCache childPageCache = childPage.getPageCache();
            Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            Date skssqq = DateUtils.stringToDate(startdate);
            Date skssqz = DateUtils.stringToDate(enddate);
            if (updateMap == null) {
                return;
            }
            // Each value is parsed as a BigDecimal. A non-numeric value throws, which skips the
            // remaining entries through the catch below.
            String updateCellListStr = getPageCache().get("updateCellMap");
            Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr,Map.class);
            for (Map.Entry<String, String> entry : updateCellMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                saveAdjust(orgid, skssqq, skssqz, key, new BigDecimal(value));
            }

        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存临时修改出现异常：{}", exceptionStackTraceMessage);
        }

    }

    /**
     * Upserts one adjustment. The row keyed by org, period start, period end and cell id gets the
     * new amount, or a new row is created when none exists.
     */
    private void saveAdjust(String orgid, Date skssqq, Date skssqz, String cellId, BigDecimal value) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter cellIdFilter = new QFilter("cellid", "=", cellId);
        QFilter[] filters = {orgFilter, startFilter, endFilter, cellIdFilter};
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(TCVVT_MAIN_ADJUST, "adjustamount", filters);
        if (adjust == null) {
            saveNewAdjust(cellId, Long.parseLong(orgid), skssqq, skssqz, value);
        } else {
            adjust.set("adjustamount", value);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }

    }

    /**
     * Creates an adjustment row marked with the manual-entry title for a cell that had no row for
     * this org and period.
     */
    private void saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_MAIN_ADJUST));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set(SKSSQQ, skssqq);
        adjustObj.set(SKSSQZ, skssqz);
        //手工录入调整金额
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "TcvvtMainPlugin_17", "taxc-tcvvt", new Object[0]));
        adjustObj.set("adjustamount", value);
        SaveServiceHelper.save(new DynamicObject[]{adjustObj});
    }

    /**
     * Chooses the report type in this order: the tax-limit custom parameter mapped through
     * DeclareCheckFacility, then the reporttype parameter, then the org's category declare period.
     * It writes an empty string rather than null when nothing is found.
     */
    private String setReportType(String orgid) {
        String reportType;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!ObjectUtils.isEmpty(customParams.get(DeclareConstant.PARAM_TAXLIMIT))) {
            reportType = DeclareCheckFacility.getReportType(customParams.get(DeclareConstant.PARAM_TAXLIMIT).toString());
        } else if (customParams.get(REPORTTYPE) != null) {
            reportType = customParams.get(REPORTTYPE).toString();
        } else {
            reportType = this.getReportTypeByOrgId(orgid);
            if (reportType == null) {
                reportType = "";
            }
        }
        this.getModel().setValue(REPORTTYPE, reportType);
        return reportType;
    }

    /**
     * 根据组织id获取申报类型
     */
    private String getReportTypeByOrgId(String orgId) {
        // Returns the declareperiod of the org's category info, or null when the org has no
        // category record.
        String reportType = null;
        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        if (!ObjectUtils.isEmpty(dynamicObject)){
            reportType = dynamicObject.getString("declareperiod");
        }
        return reportType;
    }

    /**
     * Date overload. It formats both dates and delegates. A KDBizException escaping here is always
     * shown, whatever showErrorInfo says.
     */
    private boolean checkBeforeOpt(String orgId, String reporttype, Date startdate, Date enddate, boolean showErrorInfo, boolean isSave) {
        try {
            String startDateStr = DateUtils.format(startdate, "yyyy-MM-dd");
            String endDateStr = DateUtils.format(enddate, "yyyy-MM-dd");
            return checkBeforeOpt(orgId, reporttype, startDateStr, endDateStr, showErrorInfo, isSave);
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    /**
     * Returns false instead of throwing for validation failures (KDBizException only). With
     * isUpdate, an existing declaration must be in the temporary bill status. showErrorInfo
     * decides whether the error is shown. Other exception types still propagate.
     */
    private boolean checkBeforeOpt(String orgId,String reporttype,String startdate,String enddate,boolean showErrorInfo,boolean isUpdate){
        try {
            if(isUpdate){
                DynamicObject declare = MainReportUtil.queryNsrxx(orgId,startdate,enddate);
                if (declare != null) {
                    String billStatus = declare.getString("billstatus");
                    if (!DeclareConstant.BILL_STATUS_TEMP.equals(billStatus)) {
                        //只能编辑暂存状态下的报表数据。
                        getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。","TcvvtMainPlugin_14","taxc-tcvvt",new Object[0]));
                        return false;
                    }
                }
            }
            Date startDate = DateUtils.stringToDate(startdate, "yyyy-MM-dd");
            Date endDate = DateUtils.stringToDate(enddate, "yyyy-MM-dd");
            DeclareCheckFacility.checkOrgAndDate(null, orgId, reporttype, startDate, endDate, getView());
            return true;
        } catch (KDBizException e) {
            if (showErrorInfo){
                getView().showErrorNotification(e.getMessage());
            }
            return false;
        }
    }

    /**
     * Opens or reopens step focuspage in the content tab. It records the step reached, decides the
     * edit/view mode, collects header data for the child and, for step 2, builds the serialized
     * declare request. It then stores the new child page id and redraws the step bar and buttons.
     */
    private void showInnerTbPage(String focuspage, String orgId, Map<String, String> customCalMap) {
        String maxStatus = this.getPageCache().get(MAX_STATUS);
        // maxStatus only grows. Showing "2" after "1" stores "2", and a later "1" leaves it at
        // "2". getStatus falls back to this value when no message exists.
        if (maxStatus == null || Integer.parseInt(focuspage) > Integer.parseInt(maxStatus)) {
            this.getPageCache().put(MAX_STATUS, focuspage);
        }
        this.getModel().setValue(FOCUS_PAGE, focuspage);
        // Returning to selection drops pending adjustment edits, so they are not saved later by
        // saveAdjust.
        if ("1".equals(focuspage)) {
            getPageCache().remove("updateCellMap");
        }
        String actionStatus = this.getPageCache().get(ACTION_STATUS);
        Date startdate = (Date) this.getModel().getValue(START_DATE);
        Date enddate = (Date) this.getModel().getValue(END_DATE);
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        // Must run before the page-2 request is built, because saveStepOne later copies these
        // cached fields onto the message record.
        cacheTcvvtMessage(orgId, sksqq, sksqz);
        DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        // Without a saved declaration the form is always editable. An unset mode becomes VIEW when
        // a declaration exists.
        if (nsrxx == null) {
            actionStatus = OperationStatus.EDIT.name();
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(actionStatus)) {
            actionStatus = nsrxx != null ? OperationStatus.VIEW.name() : OperationStatus.EDIT.name();
        }
        this.getPageCache().put(ACTION_STATUS, actionStatus);
        String status;
        status = this.getStatus(orgId, sksqq, sksqz);
        this.getPageCache().put("status", status);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put(ORGID_KEY, orgId);
        customParams.put("status", status);
        customParams.put("operation_status", actionStatus);
        String rootPageId = this.getView().getPageId();
        customParams.put(DeclareConstant.PARAM_PARENT_PAGEID, rootPageId);
        customParams.put(SKSSQQ, sksqq);
        customParams.put(REPORTTYPE, this.getModel().getValue(REPORTTYPE));
        customParams.put(SKSSQZ, sksqz);
        customParams.put(DeclareConstant.PARAM_STATUS_CLASS, this.getStatusService().getClass().getName());
        customParams.put(DeclareConstant.PARAM_TOTAL_STEPS, this.getDeclarePageMap().size());
        customParams.put(FOCUS_PAGE, focuspage);
        // declareData is passed on only when a caller put it in the map, as initData does with its
        // freshly queried response.
        if (!ObjectUtils.isEmpty(customCalMap) && !ObjectUtils.isEmpty(customCalMap.get("declareData"))) {
            customParams.put("declareData", customCalMap.get("declareData"));
        }
        customParams.put("planid", this.getPageCache().get("planid"));
        DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
        String templateType = ObjectUtils.isNotEmpty(template) ? template.getString(NUMBER) : "";
        String type = ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : "";
        String templateid = ObjectUtils.isNotEmpty(template) ? template.getString("id") : "";
        customParams.put("templateType", templateType);
        customParams.put(TYPE, type);
        this.getPageCache().put("templatetype", type);
        // An init record for this period, or an ISINIT value of "1" in the map, sets
        // needRuleFeatch in the page cache. That flag is never cleared in this plugin.
        Boolean isInit = TcvvtInitReportDataBusinessImpl.queryInitReport(Long.parseLong(orgId), DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz), type);
        if (!ObjectUtils.isEmpty(customCalMap) && !ObjectUtils.isEmpty(customCalMap.get(ISINIT))) {
            if ("1".equalsIgnoreCase(customCalMap.get(ISINIT))) {
                isInit = true;
            }
        }
        if (isInit) {
            this.getPageCache().put("needRuleFeatch", "1");
        }
        customParams.put(DeclareConstant.PARAM_TEMPLATE_ID, templateid);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        // Header values for the child come from tctb_tax_main when no declaration exists.
        // Otherwise they come from the message saved for this period, type and template.
        if (null == nsrxx) {
            // 会计准则
            DynamicObject taxMain = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter});
            if (taxMain != null) {
                customParams.put("accountingstandards", taxMain.get("accountingstandards"));
                customParams.put("newrule", taxMain.get("newrule"));
                customParams.put("registeraddress", taxMain.get("registeraddress"));
            }
        } else {
            QFilter skssqqQ = new QFilter(START_DATE, "=", startdate);
            QFilter skssqzQ = new QFilter(END_DATE, "=", enddate);
            QFilter typeQ = new QFilter(TYPE, "=", type);
            QFilter templateidQ = new QFilter("templateid", "=", templateid);
            DynamicObject message = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "type,templateid,accountingstandards,newrule,registeraddress",
                    new QFilter[]{orgFilter, skssqqQ, skssqzQ, typeQ, templateidQ});
            if (null != message) {
                customParams.put("accountingstandards", message.get("accountingstandards"));
                customParams.put("newrule", message.get("newrule"));
                customParams.put("registeraddress", message.get("registeraddress"));
            }
        }
        FormShowParameter param = this.createShowParameter(focuspage, orgId, sksqq, sksqz, customParams);
        // An unknown show type in the page map yields null, and the step is then not opened at
        // all.
        if (param == null) {
            return;
        }
        if ("2".equals(focuspage)) {
            DeclareRequestModel requestModel = this.getDeclareRequestModel(orgId, actionStatus, nsrxx, sksqq, sksqz, template);
            if ("edit".equalsIgnoreCase(actionStatus)) {
                requestModel.setOperation(EDIT_KEY);
            }
            if (customCalMap != null) {
                requestModel.setBusinessMap(customCalMap);
            }
            //FR0005模板且无申报表时，带出FR0002申报表的id
            if (EmptyCheckUtils.isEmpty(nsrxx) && FR0005.equals(templateType)) {
                QFilter orgIdFilter = new QFilter("org.id", "=", Long.parseLong(orgId));
                QFilter typeFilter = new QFilter(TYPE, "=", "FR0002");
                QFilter templateIdFilter = new QFilter("templateid", "=", templateid);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DeclareConstant.ENTITY_MAIN, "id, skssqq,skssqz,org.id", new QFilter[]{orgIdFilter, typeFilter, templateIdFilter},"modifytime desc",1);
                if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                    requestModel.getBusinessMap().put("kjzzsbbid",String.valueOf(dynamicObjects[0].getLong("id")));
                }
            }
            // The model id is always set, since it is either the declaration id or a newly
            // generated id. A main record whose billno does not start with "FIN" gets a new
            // number, as does an id with no record yet. A "FIN" number is kept.
            if (!ObjectUtils.isEmpty(requestModel) && !ObjectUtils.isEmpty(requestModel.getId()) && !ObjectUtils.isEmpty(requestModel.getId())) {
              DynamicObject nsrxxObject = QueryServiceHelper.queryOne(DeclareConstant.ENTITY_MAIN, "billno", new QFilter[]{new QFilter("id", "=", requestModel.getId())});
                if (!ObjectUtils.isEmpty(nsrxxObject)) {
                    String billno = nsrxxObject.getString("billno");
                    if (!billno.startsWith("FIN")) {
                        String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                        requestModel.setBillNo(number);
                    }
                } else {
                    String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                    requestModel.setBillNo(number);
                }
            }
            // The template's metadata map is attached before the request service builds the final
            // request, and the built request is what reaches the child as JSON.
            Map<String,String>metaMap=TemplateFormulaServiceHelper.getMetaDataListByTmpId(Long.parseLong(templateid));
            requestModel.setMetaDataMap(metaMap);
            requestModel.getBusinessMap().put(DeclareConstant.PARAM_NEED_REMARK, "true");
            DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
            requestModel = declareRequestService.build(SerializationUtils.toJsonString(requestModel));
            customParams.put(DeclareConstant.DECLARE_REQUEST_DATA, SerializationUtils.toJsonString(requestModel));
        }
        // The selection is passed on every showing, so the child list can restore the ticks.
        customParams.put(SELECTIDS, this.getModel().getValue(SELECTIDS));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // Stores the new child page id. Every later method reaches the child view and its cache
        // through this entry, so it must be written before any of them runs.
        this.getPageCache().put("declarepageid", pageid);
        this.lightenForStatus(focuspage, status, actionStatus, nsrxx);
        this.getView().showForm(param);
    }


    /**
     * Returns the status saved on the period's tcvvt_message. Without a message it returns the
     * highest step reached on this page, or "1" when none was recorded.
     */
    private String getStatus(String orgid, String startdate, String enddate) {
        List<QFilter> filters = this.buildQFilters(orgid, startdate, enddate);
        DynamicObject message = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "id,status", filters.toArray(new QFilter[0]));
        if (message != null) {
            return message.getString(STATUS);
        } else {
            String cacheStatus = this.getPageCache().get(MAX_STATUS);
            if (cacheStatus != null) {
                return cacheStatus;
            }
            return "1";
        }
    }

    /**
     * Builds the request for a sheet: the existing declaration id or a new one, org, template,
     * period and mode. refresh is true only for EDIT with no declaration, and datatype "2" forces
     * it false. The sheet name lists unselected and selected report names.
     */
    private DeclareRequestModel getDeclareRequestModel(String orgId,
                                                       String actionStatus,
                                                       DynamicObject nsrxx,
                                                       String startdate,
                                                       String enddate,
                                                       DynamicObject template) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(nsrxx != null ? nsrxx.getLong("id") : MainReportUtil.generateSBBId(DeclareConstant.ENTITY_MAIN));
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : "");
        requestModel.setTemplateId(ObjectUtils.isNotEmpty(template) ? template.getLong("id") : null);
        requestModel.setSkssqq(startdate);
        requestModel.setSkssqz(enddate);
        requestModel.setOperation(actionStatus);
        boolean refresh = OperationStatus.EDIT.name().equalsIgnoreCase(actionStatus) && nsrxx == null;
        requestModel.setRefresh(refresh);
        if(nsrxx != null && "2".equalsIgnoreCase(nsrxx.getString("datatype"))) {
            requestModel.setRefresh(false);
        }
        //查找原申报的表
        List<Long> selectedIds = new ArrayList();
        String newSelectidsStr = this.getModel().getValue(SELECTIDS) != null ? (String) this.getModel().getValue(SELECTIDS) : "";
        if (StringUtil.isNotEmpty(newSelectidsStr)) {
            selectedIds = SerializationUtils.fromJsonStringToList(newSelectidsStr, Long.class);
        }
        // Selected reports are loaded by id from the selectids JSON. An empty or missing string
        // loads none.
        DynamicObject[] selectReports = BusinessDataServiceHelper.load(selectedIds.toArray(), MetadataServiceHelper.getDataEntityType("tcvvt_check_report"));
        // 查询未选中的报表
        QFilter numberf = new QFilter("type", "=", template.getString(NUMBER));
        QFilter idf = new QFilter("id", "not in", selectedIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("tcvvt_check_report", "mainname", new QFilter[]{numberf, idf});
        DynamicObject[] tcvvtCheckReports = new DynamicObject[reports.size()];
        for (int i = 0; i < reports.size(); i++) {
            tcvvtCheckReports[i] = reports.get(i);
        }
        // Unselected names come before "-" and selected names after it. With unselected A, B and
        // selected C the name is "A,B-C". With nothing unselected it is "-C".
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < tcvvtCheckReports.length; i++) {
            name.append(tcvvtCheckReports[i].getString("mainname"));
            if (i != tcvvtCheckReports.length - 1) {
                name.append(",");
            }
        }
        name.append("-");
        for (int i = 0; i < selectReports.length; i++) {
            name.append(selectReports[i].getString("mainname"));
            if (i != selectReports.length - 1) {
                name.append(",");
            }
        }
        requestModel.setSheetName(name.toString());
        requestModel.getBusinessMap().put(DeclareConstant.PARAM_NEED_REMARK, "true");

        return requestModel;
    }

    /**
     * 初始化起始和结束日期，申报类型变更时按申报期限重新计算
     */
    private void initStartAndEndDate(boolean orgChange) {
        // Sets the default period. It uses the skssqq/skssqz custom parameters on first load. When
        // the report type changes (orgChange true), or when they are absent, it uses the previous
        // full month, season or year before today.
        String taxLimit = this.getTaxLimits((String) this.getModel().getValue(REPORTTYPE));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date skssqq;
        Date skssqz;
        if (customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null && !orgChange) {
            skssqq = DateUtils.stringToDate(customParams.get(SKSSQQ).toString(), "yyyy-MM-dd");
            skssqz = DateUtils.stringToDate(customParams.get(SKSSQZ).toString(), "yyyy-MM-dd");
        } else {
            // The date is moved back first. For example, a run in May with "season" asks the
            // season helpers about February, which gives the season before the current one.
            switch (taxLimit) {
                case "year":
                    skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                    skssqz = DateUtils.getLastDateOfYear(skssqq);
                    break;
                case "season":
                    skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                    skssqz = DateUtils.getLastDateOfSeason(skssqq);
                    break;
                case "month":
                    skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                    skssqz = DateUtils.getLastDateOfMonth(skssqq);
                    break;
                default:
                    skssqq = null;
                    skssqz = null;
                    break;
            }

        }
        // The flag is set only when the formatted date actually changes. If the value stays the
        // same, no change event follows and a flag would be left behind to swallow the next real
        // edit.
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqq), DateUtils.format((Date) getModel().getValue(START_DATE)))) {
            getPageCache().put("code_change_start2", "true");
        }
        getModel().setValue(START_DATE, skssqq);
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqz), DateUtils.format((Date) getModel().getValue(END_DATE)))){
            getPageCache().put("code_change_end2", "true");
        }
        getModel().setValue(END_DATE, skssqz);
    }

    /**
     * 创建showparameter
     */
    private FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate, Map<String, Object> customParams) {
        // Builds the show parameter from the page map entry for the step. A Form step refreshes,
        // and advances the stored status to "2", only when the status is not already "2". A Bill
        // step opens the message record read-only, and a BillList step opens a bos_list of the
        // entity.
        DeclarePageType declarePageType = this.declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        FormShowParameter param;
        switch (declarePageType.getShowType()) {
            case "Form":
                // Later showings find status "2" and skip the refresh, so the child is rebuilt
                // from fresh data only on its first showing.
                if (Objects.equals(customParams.get("status"), "2")) {
                    customParams.put(DeclareConstant.PARAM_REFRESH, Boolean.FALSE);
                } else {
                    customParams.put(DeclareConstant.PARAM_REFRESH, Boolean.TRUE);
                    this.getStatusService().updateStatus(orgId, startdate, enddate, "2");
                }
                param = new FormShowParameter();
                param.setFormId(entity);
                break;
            case "Bill":
                BillShowParameter billParam = new BillShowParameter();
                billParam.setStatus(OperationStatus.VIEW);
                DynamicObject message = this.getStatusService().queryOne(orgId, startdate, enddate);
                if (message != null) {
                    billParam.setPkId(message.get("id"));
                }
                billParam.setFormId(entity);
                param = billParam;
                break;
            case "BillList":
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("bos_list");
                listShowParameter.setFormId(entity);
                param = listShowParameter;
                break;
            default:
                return null;
        }
        return param;
    }

    /**
     * Resets the step indicators to the focus page and status, then sets the buttons. The order
     * matters, because showForm follows only after both.
     */
    private void lightenForStatus(String focuspage, String status, String actionStatus, DynamicObject nsrxx) {
        DeclareStepsUtils.resetSteps(this.declarePageMap.size(), focuspage, status, this.getView());
        this.setButtonVisible(focuspage, actionStatus, nsrxx);
    }

    /**
     * 保存申报信息
     */
    private void saveStepOne(String orgId, String sksqq, String sksqz, DynamicObject template) {

        // Saves the period's tcvvt_message with status "2", the header fields, the template and
        // the selected report ids, then writes the pending adjustments. It does nothing for
        // imported data.
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        if (MainReportUtil.isImport(orgId, sksqq, sksqz)) {
            return;
        }
        // The lookup adds the template type and id to the status service's filters, so each
        // template keeps its own message for the same org and period.
        List<QFilter> qFilters = this.getStatusService().buildQFilters(orgId, sksqq, sksqz);
        String type = ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : "";
        String templateid = ObjectUtils.isNotEmpty(template) ? template.getString("id") : "";
        QFilter nsrtypeQ = new QFilter(TYPE, "=", type);
        QFilter templateidQ=new QFilter("templateid","=",templateid);
        qFilters.add(nsrtypeQ);
        qFilters.add(templateidQ);
        DynamicObject message = BusinessDataServiceHelper.loadSingle(TCVVT_MESSAGE,
                "status,orgid,startdate,enddate,reporttype,accountingstandards,newrule,registeraddress,declaretype,entryentity.selectid,type,templateid",
                qFilters.toArray(new QFilter[0]));
        if (message == null) {
            message = BusinessDataServiceHelper.newDynamicObject(TCVVT_MESSAGE);
        }
        Date startdate = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date enddate = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        // Writing "2" marks the sheet step as reached, which getStatus and createShowParameter
        // read.
        message.set(STATUS, "2");
        message.set("orgid", Long.parseLong(orgId));
        message.set(START_DATE, startdate);
        message.set(END_DATE, enddate);
        String reportType = (String) this.getModel().getValue(REPORTTYPE);
        message.set(REPORTTYPE, reportType);
        message.set(TYPE, type);
        message.set("templateid", templateid);
        // These values come from the cache written by cacheTcvvtMessage on the last
        // showInnerTbPage call. Empty cache entries store null.
        message.set("accountingstandards", ObjectUtils.isNotEmpty(this.getPageCache().get("cache_accountingstandards")) ? this.getPageCache().get("cache_accountingstandards") : null);
        message.set("newrule", this.getPageCache().get("cache_newrule"));
        message.set("registeraddress", ObjectUtils.isNotEmpty(this.getPageCache().get("cache_registeraddress")) ? Long.valueOf(this.getPageCache().get("cache_registeraddress")) : null);
        message.set("declaretype", this.getPageCache().get("declaretype"));
        DynamicObjectCollection entryentityAdd = message.getDynamicObjectCollection(ENTRYENTITY);
        String newSelectidsStr = this.getModel().getValue(SELECTIDS) != null ? (String) this.getModel().getValue(SELECTIDS) : "";
        List<Long> selectidsNew = new ArrayList();
        // Entries are replaced only when selectids is a non-empty string. A missing value keeps
        // the saved entries, while a serialized empty list clears them.
        if (StringUtil.isNotEmpty(newSelectidsStr)) {
            selectidsNew = SerializationUtils.fromJsonStringToList(newSelectidsStr, Long.class);
            entryentityAdd.removeIf(dynamicObject ->  true);
            for (Long selectId : selectidsNew) {
                entryentityAdd.addNew().set("selectid", selectId);
            }
        }
        // The message is saved before the adjustments, then the pending map is dropped so the same
        // edits are not applied twice.
        OperationServiceHelper.executeOperate("save", TCVVT_MESSAGE, new DynamicObject[]{message}, OperateOption.create());
        saveAdjust(orgId, sksqq, sksqz);
        getPageCache().remove("updateCellMap");
    }

    /**
     * Shows a two-button confirm dialog whose result returns to confirmCallBack under listenerKey.
     * The scene is stored for reduceCallBack, which clears it after use.
     */
    private void showConfirm(String listenerKey, String mainDesc, String cancelDesc, String yesDesc, String scene) {
        this.getPageCache().put(SHOW_CONFIRM_SCENE, scene);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(listenerKey, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelDesc);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesDesc);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 保存报表
     */
    private void saveDeclare(boolean showSucc) {
        // 纳税人信息是否维护校验
        NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong("org.id"));
        // Saves the sheet through the child page. It merges edited values into the cached
        // response, handles a pending init record, and then calls the save method of the child's
        // plugin whose name ends in TaxDeclarePlugin by reflection.
        String pageid = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        // The cached response is the base. Edited cells (updata_cellid) overwrite it, and values
        // sent from the sheet (updata_cellid_save) overwrite both. So X=1, then 2, then 3 saves 3.
        DeclareResponseModel responseModel = SerializationUtils.fromJsonString(childPageCache.get(CACHE_DECLARE_DATA), DeclareResponseModel.class);
        // 合并修改完值的采集项
        String updatedCellsJson = childPageCache.get("updata_cellid");
        if (!ObjectUtils.isEmpty(updatedCellsJson)) {
            Map<String, String> updatedCells = SerializationUtils.fromJsonString(updatedCellsJson, Map.class);
            responseModel.getData().putAll(updatedCells);
        }
        //合并界面传递的值
        Map<String, String> updatedCellValues = (Map<String, String>) TreeUtils.getCache(childPageCache, CACHE_UPDATA_CELLID_SAVE, Map.class);
        responseModel.getData().putAll(updatedCellValues);
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(childPageCache.get(CACHE_DECLARE_REQUEST), DeclareRequestModel.class);
        // After an init with declaredatatype "0", the save refreshes the request and replaces the
        // period's init record with one holding the middle sbbid. It then clears both flags, so a
        // second save writes no new record.
        if(!ObjectUtils.isEmpty(this.getPageCache().get(ISINIT)) && "1".equalsIgnoreCase(this.getPageCache().get(ISINIT))){
            requestModel.setRefresh(true);
            deleteInitReport(requestModel.getOrgId(),requestModel.getSkssqq(),requestModel.getSkssqz(),requestModel.getTemplateType());
            String middlesbbid = "";
            if(!ObjectUtils.isEmpty(this.getPageCache().get(MIDDLESBBID))){
                middlesbbid = this.getPageCache().get(MIDDLESBBID);
            }
            saveInitReport(requestModel.getOrgId(),requestModel.getSkssqq(),requestModel.getSkssqz(),requestModel.getTemplateType(),middlesbbid);
            this.getPageCache().remove(ISINIT);
            this.getPageCache().remove(MIDDLESBBID);
        }else{
            requestModel.setRefresh(false);
        }
        TreeUtils.putCache(childPageCache, CACHE_DECLARE_REQUEST, requestModel);
        // Only the first plugin whose name ends with TaxDeclarePlugin is used. If there is none,
        // nothing is saved and no message is shown.
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        Iterator iterator = pluginList.iterator();
        while (iterator.hasNext()) {
            IFormPlugin plugin = (IFormPlugin) iterator.next();
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                //保存前将界面修改后的数据返回
                Method saveClick = pluginClass.getMethod(DeclareConstant.METHOD_SAVE, IPageCache.class, DeclareRequestModel.class);
                // The save method receives a request freshly built from the model, not the cached
                // request updated above.
                DeclareRequestModel declareRequestModel = getDeclareRequestModel();
                String orgId = this.getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
                // For zero-declare orgs the flag cell is written into the child's cached data
                // before saving, so it is stored with the sheet.
                if(MainReportUtil.isZeroDeclareOrg(orgId)){
                    DeclareResponseModel declareResponseModel = TreeUtils.getCache(childPageCache, CACHE_DECLARE_DATA,DeclareResponseModel.class);
                    declareResponseModel.getData().put("tcvat_nsrxx#1#zerodeclare","1");
                    TreeUtils.putCache(childPageCache, CACHE_DECLARE_DATA, declareResponseModel);
                }
                // Failures inside the invoked save arrive wrapped by reflection. They are caught
                // below, logged and reported as a failed save.
                saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                if (showSucc) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TcvvtMainPlugin_18", "taxc-tcvvt", new Object[0]));
                }
            } catch (Exception e) {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("保存数据出现异常:" + exceptionStackTraceMessage);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "TcvvtMainPlugin_19", "taxc-tcvvt", new Object[0]));
            }
        }

        // The model's changed flag is cleared even when the save failed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置申报信息
     */
    private DeclareRequestModel getDeclareRequestModel() {
        // Builds a save request from the header fields and the period's declaration. The template
        // id ends up as the id of the period's template, since the later setter overwrites the
        // declaration's value.
        DeclareRequestModel declareRequestModel = new DeclareRequestModel();
        String orgId = this.getModel().getValue(ORG_SEL) == null ? null : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("id");
        Date startdate = (Date) this.getModel().getValue(START_DATE);
        Date enddate = (Date) this.getModel().getValue(END_DATE);
        String sksqq = DateUtils.format(startdate, "yyyy-MM-dd");
        String sksqz = DateUtils.format(enddate, "yyyy-MM-dd");
        DynamicObject declare = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        declareRequestModel.setId(declare != null ? declare.getLong("id") : null);
        declareRequestModel.setTemplateId(declare != null ? Long.parseLong(declare.getString("templateid")) : null);
        declareRequestModel.setOrgId(Long.parseLong(orgId));
        DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
        declareRequestModel.setTemplateId(template.getLong("id"));
        declareRequestModel.setTemplateType(template.getString("type.number"));
        declareRequestModel.setSkssqq(sksqq);
        declareRequestModel.setSkssqz(sksqz);

        declareRequestModel.getBusinessMap().put(DeclareConstant.PARAM_NEED_REMARK, "true");
        return declareRequestModel;
    }

    /**
     * Runs the submit, audit or unaudit operation on the period's declaration, or reverts it to
     * the temporary status when doOrCancel is false. It shows the first pre-check message instead
     * of acting, and redraws the current step on success.
     */
    private void submit(boolean doOrCancel, String action, String orgId, String sksqq, String sksqz, String key) {
        DynamicObject declare = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
        if (declare == null) {
            //报表数据不存在或已被重置,请刷新后再操作。
            this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
            return;
        } else {
            List<String> msgList = new ArrayList();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DeclareConstant.ENTITY_MAIN, MetadataUtil.getAllFieldToQuery(DeclareConstant.ENTITY_MAIN), new QFilter[]{new QFilter("id", "=", declare.get("id"))});
            // The full main record is loaded so the facility can check every field the operation
            // key needs.
            DeclareCheckFacility.setErrorMsgListWhenNSRXXOpt(msgList, key, dynamicObject);
            if (msgList.size() > 0) {
                this.getView().showErrorNotification(msgList.get(0));
                return;
            }

            String sbbid = declare.getString("id");
            if (!StringUtils.isEmpty(sbbid)) {
                List<Object> pklist = new ArrayList();
                pklist.add(sbbid);
                if (doOrCancel) {
                    DeclareUtils.submit(this.getView(), pklist, action, DeclareConstant.ENTITY_MAIN, false);
                } else {
                    // Cancel-submit bypasses the operation service. It sets the status, modifier
                    // and time and saves directly.
                    declare = BusinessDataServiceHelper.loadSingle(sbbid, DeclareConstant.ENTITY_MAIN);
                    declare.set("billstatus", DeclareConstant.BILL_STATUS_TEMP);
                    declare.set("modifier", RequestContext.get().getCurrUserId());
                    declare.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{declare});
                }
                this.showInnerTbPage((String) this.getModel().getValue(FOCUS_PAGE), orgId, null);
            } else {
                //报表数据不存在或已被重置,请刷新后再操作。
                this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
            }

        }
    }

    /**
     * Validates taxpayer info, then asks for confirmation. The real work happens in recalCallBack
     * when the user confirms.
     */
    private void recalc() {
        // 纳税人信息是否维护校验
        NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong("org.id"));

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        //取消
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtMainPlugin_21", "taxc-tcvvt", new Object[0]));
        //确认
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtMainPlugin_22", "taxc-tcvvt", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        //继续操作将重新计算并保存报表数据，确定要重置吗？
        String msg = ResManager.loadKDString("继续操作将重新计算并保存报表数据，确定要重置吗？", "TcvvtMainPlugin_23", "taxc-tcvvt", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 重算确认弹窗
     */
    private void recalCallBack(MessageBoxClosedEvent e, String orgId, String startdate, String enddate) {
        // Rebuilds a temporary-status declaration from scratch. It recalculates, deletes the
        // message, the main record and the init record, and requests fresh data under the old id
        // with a new number. It then caches that data in the child, saves everything and shows
        // step 2 read-only.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_24", "taxc-tcvvt", new Object[0]));
                return;
            }
            DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, startdate, enddate);
            if (nsrxx == null) {
                //报表数据不存在或已被重置,请刷新后再操作。
                this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "TcvvtMainPlugin_20", "taxc-tcvvt", new Object[0]));
                return;
            }
            String billStatus = nsrxx.getString("billstatus");
            if (!DeclareConstant.BILL_STATUS_TEMP.equals(billStatus)) {
                //只能编辑暂存状态下的报表数据。
                this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                return;
            }
            List<DynamicObject> accountList = new ArrayList<>();
            // The engine runs before anything is deleted, so a failed calculation leaves the
            // existing declaration intact and returns to step 1 with a tip.
            boolean calDataResult = calData(orgId, startdate, enddate, accountList);
            if (calDataResult){
                List<QFilter> qFilters = this.buildQFilters(orgId, startdate, enddate);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                declareRequestModel.setId(nsrxx.getLong("id"));
                declareRequestModel.setTemplateType(nsrxx.getString(TYPE));
                declareRequestModel.setTemplateId(Long.parseLong(nsrxx.getString("templateid")));
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setSkssqq(startdate);
                declareRequestModel.setSkssqz(enddate);
                DynamicObject template = MainReportUtil.getTemplateType(orgId, startdate, enddate);
                TcvvtDeclareServiceHelper.resetBySbbId(declareRequestModel);
                DeleteServiceHelper.delete(TCVVT_MESSAGE, qFilters.toArray(new QFilter[0]));
                QFilter idFilter = new QFilter("id", "=", nsrxx.get("id"));
                DeleteServiceHelper.delete(DeclareConstant.ENTITY_MAIN, new QFilter[]{idFilter});
                deleteInitReport(Long.parseLong(orgId),startdate,enddate,nsrxx.getString(TYPE));
                this.getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                String actionStatus = this.getPageCache().get(ACTION_STATUS);
                // Passing nsrxx keeps its id, so the recalculated sheet reuses the deleted
                // declaration's id.
                DeclareRequestModel requestModel = this.getDeclareRequestModel(orgId, actionStatus, nsrxx, startdate, enddate, template);
                String number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                requestModel.setBillNo(number);
                requestModel.setRefresh(true);
                HashMap<String, String> customCalMap = new HashMap<>();
                accountList.forEach(m -> {
                    customCalMap.put(m.getString("formulakey"), m.getString("fetchamount"));
                });
                // For FR0005, the newest FR0002 declaration of the same template is linked,
                // excluding one that starts on this period's start date.
                if (FR0005.equals(template.getString(NUMBER))) {
                    QFilter orgIdFilter = new QFilter("org.id", "=", Long.parseLong(orgId));
                    QFilter typeFilter = new QFilter(TYPE, "=", "FR0002");
                    QFilter templateIdFilter = new QFilter("templateid", "=", template.getString("id"));
                    QFilter startDateQ=new QFilter(SKSSQQ,"!=",DateUtils.stringToDate(startdate));
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DeclareConstant.ENTITY_MAIN, "id, skssqq,skssqz,org.id", new QFilter[]{orgIdFilter, typeFilter, templateIdFilter,startDateQ},"modifytime desc",1);
                    if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                        customCalMap.put("kjzzsbbid",String.valueOf(dynamicObjects[0].getLong("id")));
                    }
                }

                QFilter taxTypeFilter = new QFilter("taxtype", "=", template.getString("type.number"));
                QFilter formulaFilter = new QFilter("formula", "like", "{P%");
                QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaFilter, formulaTypeFilter});
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    if (!customCalMap.containsKey(dynamicObject.getString("formulakey"))) {
                        customCalMap.put(dynamicObject.getString("formulakey"), "0.00");
                    }
                }
                requestModel.setBusinessMap(customCalMap);
                requestModel.getBusinessMap().put(DeclareConstant.PARAM_NEED_REMARK, "true");
                String pageid = this.getPageCache().get("declarepageid");
                IFormView childView = this.getView().getView(pageid);
                IPageCache childPageCache = childView.getService(IPageCache.class);
                DeclareResponseModel responseModel = TcvvtDeclareServiceHelper.queryData(requestModel);
                //重置采集项 删除留存数据
                TreeUtils.putCache(childPageCache, CACHE_UPDATA_CELLID_SAVE, responseModel.getData());
                TreeUtils.putCache(childPageCache, CACHE_DECLARE_REQUEST, requestModel);
                TreeUtils.putCache(childPageCache, CACHE_DECLARE_DATA, responseModel);

                //计算公式校验 并把结果缓存起来
                FormulaService formulaService = new FormulaServiceImpl();
                // Formula check results are cached in the child as JSON under checkResultList.
                List<Map<String,String>> checkFormulaList = formulaService.checkFormulasNew(requestModel,responseModel.getData(),responseModel.getParamMap(),null);
                childPageCache.put(CHECK_RESULT_LIST, SerializationUtils.toJsonString(checkFormulaList));

                saveStepOne(orgId, startdate, enddate, template);
                // ISINIT "0" makes saveDeclare skip the init-record branch, and saveStepOne runs
                // first so the message exists again before the sheet is saved.
                this.getPageCache().put(ISINIT,"0");
                this.saveDeclare(false);

                //重算完成 切到查看 申报表步骤
                this.getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                this.showInnerTbPage("2", orgId, null);
                this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。", "TcvvtMainPlugin_25", "taxc-tcvvt", new Object[0]));
            }else{
                //回到第一步 然后tip提示
                this.showInnerTbPage("1",orgId,null);
                //重置失败，请删除对应报表后再操作。
                this.getView().showTipNotification(ResManager.loadKDString("重置失败，请删除对应报表后再操作。", "TcvvtMainPlugin_26", "taxc-tcvvt", new Object[0]),Integer.valueOf(2000));
            }
        }
    }

    /**
     * Validates taxpayer info and asks for confirmation before bureau data is loaded. The callback
     * is the five-argument initData.
     */
    private void initData(){
        // 纳税人信息是否维护校验
        NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong("org.id"));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INIT_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        //取消
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TcvvtMainPlugin_21", "taxc-tcvvt", new Object[0]));
        //确认
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcvvtMainPlugin_22", "taxc-tcvvt", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        //初始化操作会将税局端预填数据覆盖至当前编制的申报表，请确认当前报表维护的数据已保存，确定继续执行初始化？
        String msg = ResManager.loadKDString("初始化操作会将税局端预填数据覆盖至当前编制的申报表，请确认当前报表维护的数据已保存，确定继续执行初始化？", "TcvvtMainPlugin_27", "taxc-tcvvt", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Loads bureau-side data into the sheet. It requires a temporary-status declaration (if any),
     * an FR0002/FR0003 template and a bdtaxr_taxbureau_sbb row for the period. It stores that
     * row's data, recalculates and opens step 2 with the init data, without saving.
     */
    private void initData(MessageBoxClosedEvent e, String orgId, String skssqq, String skssqz, String reportType){
        if (e.getResult() == MessageBoxResult.Yes) {
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TcvvtMainPlugin_24", "taxc-tcvvt", new Object[0]));
                return;
            }
            DynamicObject nsrxx = MainReportUtil.queryNsrxx(orgId, skssqq, skssqz);
            if (!ObjectUtils.isEmpty(nsrxx)) {
                String billStatus = nsrxx.getString("billstatus");
                if (!DeclareConstant.BILL_STATUS_TEMP.equals(billStatus)) {
                    //只能编辑暂存状态下的报表数据。
                    this.getView().showErrorNotification(ResManager.loadKDString("只能编辑暂存状态下的报表数据。", "TcvvtMainPlugin_14", "taxc-tcvvt", new Object[0]));
                    return;
                }
            }
            DynamicObject template = MainReportUtil.getTemplateType(orgId, skssqq, skssqz);
            //模板是否为支持初始化的表
            String templateType = ObjectUtils.isEmpty(template) ? null : template.getString("type.number");
            // A null template gives a null type, which the list does not contain, so the same
            // error is shown.
            if(!INITREPORTTYPELIST.contains(templateType)){
                //无初始化操作对应数据，请在税企直连维护。
                this.getView().showErrorNotification(ResManager.loadKDString("无初始化操作对应数据，请在税企直连维护。","TcvvtMainPlugin_28","taxc-tcvvt",new Object[0]));
                return;
            }
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter skssqqFilter = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(skssqq));
            QFilter skssqzFilter = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(skssqz));
            QFilter templateTypeFilter = new QFilter(TYPE, "=", templateType);
            QFilter[] qFilters = {orgFilter, skssqqFilter, skssqzFilter, templateTypeFilter};
            DynamicObject sbb = QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb","id,declaredata_tag,type,declaredatatype", qFilters );
            if(ObjectUtils.isEmpty(sbb)){
                //无初始化操作对应数据，请在税企直连维护。
                this.getView().showErrorNotification(ResManager.loadKDString("无初始化操作对应数据，请在税企直连维护。","TcvvtMainPlugin_28","taxc-tcvvt",new Object[0]));
                return;
            }
            String data = sbb.getString("declaredata_tag");
            String middleSbbid = "";
            if(!ObjectUtils.isEmpty(template) && !ObjectUtils.isEmpty(template.getString(NUMBER))){
                String templateNum = template.getString(NUMBER);
                // Stores the bureau data and returns the middle sbbid that is later saved on the
                // init record. Without a template number it stays empty.
                middleSbbid = TcvvtInitReportDataBusinessImpl.saveTcvvtFinanceBureauData(Long.parseLong(orgId), skssqq, skssqz, templateNum, data);
            }
            List<DynamicObject> accountList = new ArrayList<>();
            boolean calDataResult = calData(orgId, skssqq, skssqz, accountList);
            if (calDataResult) {
                this.getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                String actionStatus = this.getPageCache().get(ACTION_STATUS);
                DeclareRequestModel requestModel = this.getDeclareRequestModel(orgId, actionStatus, nsrxx, skssqq, skssqz, template);
                // Same numbering rule as showInnerTbPage: a "FIN" bill number is kept, and any
                // other number or a missing declaration gets a new one.
                String number = "";
                if (!ObjectUtils.isEmpty(nsrxx)) {
                    String billno = nsrxx.getString("billno");
                    if (!billno.startsWith("FIN")) {
                        number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                    } else {
                        number = billno;
                    }
                } else {
                    number = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
                }
                requestModel.setBillNo(number);
                requestModel.setRefresh(true);
                HashMap<String, String> customCalMap = new HashMap<>();
                accountList.forEach(m -> {
                    customCalMap.put(m.getString("formulakey"), m.getString("fetchamount"));
                });
                // ISINIT "1" in this map makes showInnerTbPage set needRuleFeatch even when no
                // init record exists yet.
                customCalMap.put(ISINIT,"1");
                if(!ObjectUtils.isEmpty(middleSbbid)){
                    customCalMap.put(MIDDLESBBID,middleSbbid);
                }
                if(!ObjectUtils.isEmpty(nsrxx)){
                    customCalMap.put(CURRENTSBBID,String.valueOf(nsrxx.getLong("id")));
                }
                //申报数据类型为0时在页面缓存中记录初始化标记
                if("0".equalsIgnoreCase(sbb.getString("declaredatatype"))){
                    // Only declaredatatype 0 sets these page flags. With any other value the sheet
                    // still opens with init data, but the next save writes no init record. The
                    // save that writes the record removes ISINIT and MIDDLESBBID again.
                    this.getPageCache().put(ISINIT,"1");
                    this.getPageCache().put(MIDDLESBBID,middleSbbid);
                    this.getPageCache().put("needRuleFeatch","1");
                }
                requestModel.setBusinessMap(customCalMap);
                requestModel.getBusinessMap().put(DeclareConstant.PARAM_NEED_REMARK, "true");
                DeclareResponseModel responseModel = TcvvtDeclareServiceHelper.queryData(requestModel);
                // The queried response travels as declareData, which showInnerTbPage forwards to
                // the child parameters.
                customCalMap.put("declareData",SerializationUtils.toJsonString(responseModel));
                this.showInnerTbPage("2",orgId,customCalMap);
            }
        }
    }

    /**
     * Yes saves the message and sheet, provided the declaration is still editable, then returns to
     * step 1. Any other answer returns without saving and loses the edits.
     */
    private void forwardStepCallBack(MessageBoxClosedEvent e, String orgId, String sksqq, String sksqz, String reportType) {
        if (e.getResult() == MessageBoxResult.Yes) {
            boolean checkResult = checkBeforeOpt(orgId, reportType, sksqq, sksqz, true, true);
            if (checkResult) {
                saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                saveDeclare(true);
                showInnerTbPage("1", orgId, null);
            }
        } else {
            showInnerTbPage("1", orgId, null);
        }

    }


    /**
     * Yes saves and switches to EDIT. The stored scene then decides where to go: step 2 editable,
     * step 2 read-only, close, or step 1. An unknown or missing scene only clears the entry.
     */
    private void reduceCallBack(MessageBoxClosedEvent e, String orgId, String sksqq, String sksqz) {
        if (e.getResult() == MessageBoxResult.Yes) {
            saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
            saveDeclare(true);
            this.getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
        }
        String scene = getPageCache().get(SHOW_CONFIRM_SCENE);
        if (scene == null) {
            scene = "";
        }
        switch (scene) {
            case SAVE_KEY:
                this.getPageCache().put(ACTION_STATUS, OperationStatus.EDIT.name());
                showInnerTbPage("2", orgId, null);
                break;
            case CANCEL_EDIT:
                this.getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                showInnerTbPage("2", orgId, null);
                break;
            case CLOSE_KEY:
                this.getView().close();
                break;
            case FORWARD_KEY:
                this.showInnerTbPage("1", orgId, null);
                break;
            default:
                break;
        }
        getPageCache().remove(SHOW_CONFIRM_SCENE);
    }

    /**
     * Handles the close prompt. The flag is set first so the close calls here pass beforeClosed.
     * Yes saves, but only when step 2 is in focus and still editable, and then closes. Any other
     * answer closes without saving.
     */
    private void closePageCallBack(MessageBoxResult messageBoxResult, String orgId, String sksqq, String sksqz) {
        this.getPageCache().put("hasShowCloseModal", "Y");

        if (messageBoxResult.equals(MessageBoxResult.Yes)) {
            String focusPage =  (String)this.getModel().getValue(FOCUS_PAGE);

            if("2".equals(focusPage)){
                boolean checkResult = checkBeforeOpt(orgId, (String) this.getModel().getValue(REPORTTYPE), sksqq, sksqz, true, true);
                if (checkResult) {
                    saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                    saveDeclare(true);
                    this.getView().close();
                }
            }
        } else {
            this.getView().close();
        }
    }


    /**
     * Handles the cancel-edit prompt, which is raised only on step 2. Yes saves and shows
     * read-only. Any other answer drops pending adjustments and either reloads the saved selection
     * read-only, or closes when no declaration exists.
     */
    private void cancelEditCallBack(MessageBoxResult result, String orgId, String sksqq, String sksqz, String reportType) {
        String focusPage = (String) this.getModel().getValue(FOCUS_PAGE);
        if ("1".equals(focusPage)) {
            return;
        }

        if (result.equals(MessageBoxResult.Yes)) {
            boolean checkResult = checkBeforeOpt(orgId, reportType, sksqq, sksqz, true, true);
            if (checkResult) {
                this.saveStepOne(orgId, sksqq, sksqz, MainReportUtil.getTemplateType(orgId, sksqq, sksqz));
                this.saveDeclare(true);
                this.getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                this.showInnerTbPage(focusPage, orgId, null);
            }

        } else {
            getPageCache().remove("updateCellMap");
            boolean hasNsrxxInfo = MainReportUtil.queryNsrxx(orgId,sksqq,sksqz) != null;
            if (!hasNsrxxInfo) {
                this.getPageCache().put("hasShowCloseModal", "Y");
                this.getView().close();
            } else {
                setSelectIds(orgId, sksqq, sksqz);
                this.getPageCache().put(ACTION_STATUS, OperationStatus.VIEW.name());
                this.showInnerTbPage(focusPage, orgId, null);
            }
        }
    }

    /**
     * 构造申报查询条件信息
     */
    private List<QFilter>buildQFilters(String orgId,String sksqq,String sksqz){
        // Adds the period template's type and id to the status service's filters. A missing
        // template gives filters on null values.
        List<QFilter> qFilters = this.getStatusService().buildQFilters(orgId, sksqq, sksqz);
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz));
        QFilter nsrtypeQ = new QFilter(TYPE, "=", ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        qFilters.add(nsrtypeQ);
        qFilters.add(templateidQ);
        return qFilters;
    }

    /**
     * Shows a six-second tip for a zero-declare org unless its declaration for the period already
     * has the declared status. A missing declaration counts as not declared.
     */
    private void zeroDeclareCheckAndTipNotification(String orgId, String startdate, String enddate) {
        DynamicObject declare = MainReportUtil.queryNsrxx(orgId, startdate, enddate);
        String declarestatus = "";
        if(declare != null){
            declarestatus = declare.getString("declarestatus");
        }
        boolean zeroDeclareOrg = MainReportUtil.isZeroDeclareOrg(orgId);
        if(zeroDeclareOrg && !declarestatus.equalsIgnoreCase(DeclareConstant.DECLARE_STATUS_DECLARED)) {
            DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(orgId, "bastax_taxorg");
            // Expects the id to match a bastax_taxorg record, since the name is read without a
            // null check.
            String orgName = taxOrg.getString("org.name");
            //“%s”为核定零申报组织，申报表金额默认为0。
            getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。", "TcvvtMainPlugin_29", "taxc-tcvvt", new Object[0]), orgName), Integer.valueOf(6000));
        }
    }

    /**
     * Caches the header fields that saveStepOne copies onto the message. It takes them from the
     * period's saved message first, then from tctb_tax_main. When neither exists, the previous
     * cached values stay.
     */
    private void cacheTcvvtMessage(String orgId, String sksqq, String sksqz) {
        Date start = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        QFilter orgQ = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter(START_DATE, "=", start);
        QFilter endFilter = new QFilter(END_DATE, "=", end);
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz));
        QFilter nsrtypeQ = new QFilter(TYPE, "=", ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
        QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        DynamicObject tcvvtMessage = QueryServiceHelper.queryOne(TCVVT_MESSAGE, "accountingstandards,newrule,registeraddress", new QFilter[]{orgQ, startFilter, endFilter, nsrtypeQ, templateidQ});
        if (null != tcvvtMessage) {
            this.getPageCache().put("cache_accountingstandards", tcvvtMessage.getString("accountingstandards"));
            this.getPageCache().put("cache_newrule", tcvvtMessage.getString("newrule"));
            this.getPageCache().put("cache_registeraddress", tcvvtMessage.getString("registeraddress"));
        } else {
            QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
            DynamicObject taxMain = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter});
            if (taxMain != null) {
                this.getPageCache().put("cache_accountingstandards", taxMain.getString("accountingstandards"));
                this.getPageCache().put("cache_newrule", taxMain.getString("newrule"));
                this.getPageCache().put("cache_registeraddress", taxMain.getString("registeraddress"));
            }
        }
    }

    /**
     * Writes one init record for the period and template type with isinit "1". The sbbid is set
     * only when it is not empty. It does not check for an existing record, so callers delete
     * first.
     */
    private static void saveInitReport(Long orgId,String skssqq,String skssqz,String templatetype,String sbbid){
        DynamicObject initReport = BusinessDataServiceHelper.newDynamicObject(TCVVT_FINANCE_INIT_RECORD);
        initReport.set(SKSSQQ, DateUtils.stringToDate(skssqq));
        initReport.set(SKSSQZ, DateUtils.stringToDate(skssqz));
        initReport.set(TYPE,templatetype);
        initReport.set("org", orgId);
        if(!ObjectUtils.isEmpty(sbbid)){
            initReport.set("sbbid", sbbid);
        }
        initReport.set("isinit","1");

        SaveServiceHelper.save(new DynamicObject[]{initReport});

    }
    /**
     * Deletes every init record matching org, period start, period end and template type. Both
     * recalculation and the init save call it before writing.
     */
    private static void deleteInitReport(Long org,String skssqq,String skssqz,String templatetype){
        QFilter orgF = new QFilter("org", "=", org);
        QFilter ssqqF = new QFilter(SKSSQQ, "=",  DateUtils.stringToDate(skssqq));
        QFilter ssqzF = new QFilter(SKSSQZ, "=",  DateUtils.stringToDate(skssqz));
        QFilter typeF = new QFilter(TYPE, "=",templatetype);
        DeleteServiceHelper.delete(TCVVT_FINANCE_INIT_RECORD, new QFilter[]{orgF,ssqqF,ssqzF,typeF});
    }

}
