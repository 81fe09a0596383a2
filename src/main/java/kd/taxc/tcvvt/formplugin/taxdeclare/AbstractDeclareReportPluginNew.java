/*
 * Hosts a tax-declaration report. It picks a tax organization and a tax period, embeds the
 * declaration sheet page in the "tabcontent" container, and shows or hides toolbar buttons
 * according to the stored declaration's bill status. State is shared through the page cache: the
 * org id, the period strings, the embedded page id under "declarepageid", and flags such as
 * "changeOrg", "needMsg" and "code_close". Loading starts in afterCreateNewData and ends with the
 * subclass's init. Toolbar events lead to save, cancel, submit, recalculation, draft viewing and
 * one-key generation, and confirmCallBack finishes each dialog-driven flow by its callback id.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.helper.OrgCheckServiceHelper;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {
	/**
	 * Full-width comma that joins the "save failed" prefix to the cause message of a
	 * KDBizException in save.
	 */
	private static final String COMMA = ResManager.loadKDString("，","AbstractDeclareReportPluginNew_39",
			"taxc-tcvvt-formplugin");
	private static Log logger = LogFactory.getLog(AbstractDeclareReportPluginNew.class);
	protected static final String ORGID_KEY = "orgid";
	private static final String CONTENT_TAB = "tabcontent"; // 内嵌页签容器标识
	/**
	 * Key in the root page cache that isDeclared fills with the id of the declaration record it
	 * found.
	 */
	protected static final String SBBID = "cache_sbbid";
	protected static final String EDIT_KEY = "edit";
	protected static final String SAVE_KEY = "save";
	protected static final String CANCEL_KEY = "cancel";
	protected static final String SUBMIT_KEY = "submit";
	private static final String UNSUBMIT_KEY = "unsubmit";
	protected static final String RECALC_KEY = "recalc";
	private static final String VIEW_DRAFT_KEY = "viewdraft";
	private static final String AUDIT_KEY = "audit";
	private static final String UNAUDIT_KEY = "unaudit";
	private static final String CLOSE_KEY = "close";
	private static final String ONE_KEY_GENERATE = "onekeygenerate";
	private static final String LINK_TO_DRAFT_LIST = "linktodraftlist";
	protected static final String ORG_SEL = "org";
	protected static final String SKSSQQ = "skssqq";
	protected static final String SKSSQZ = "skssqz";
	protected static final String TCVVT_FETCH_ADJUST = "tcvvt_fetch_adjust";
	private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";
	/**
	 * Key in the root page cache for the declaration's bill status; isDeclared writes "A" here
	 * before each lookup and overwrites it when a record exists.
	 */
	protected static final String BILL_STATUS = "cache_billstatus";
	/**
	 * Callback id of the three-button dialog for imported data: return, modify data, recompute.
	 */
	private static final String CALLBACKID_MOD = "modifyOrDelete";
	/**
	 * Callback id of the two-button dialog for imported data, shown for templates that offer no
	 * recompute.
	 */
	private static final String CALLBACKID_MODIFY = "callback_modify";
	protected static final String TEMPLATE_TYPE = "templatetype";
	/**
	 * Cache key filled from the "templatetype" custom parameter in loadFromHyperLinkClick; its
	 * value also forms part of a composite cache key there.
	 */
	private static final String TAXPAYER_TYPE_KEY = "taxPayerType";
	/**
	 * Operation strings written into the embedded page's request model and compared in
	 * setBtnStatus; EDIT has the same value as EDIT_KEY, so either can be used for the edit
	 * operation.
	 */
	protected static final String EDIT = "edit";
	protected static final String VIEW = "read";

	@Override
	public void registerListener(EventObject e) {
		// Clicks from both toolbars reach itemClick, which handles only save and cancel; the other
		// buttons arrive as operations in afterDoOperation.
		this.addItemClickListeners("toolbarap", "toolbarapdeclare");
	}

	/**
	 * 在创建前端页面数据实体之后触发该事件，可在绑定前端数据之前对数据包进行修改。
	 * 
	 * @param e
	 *            创建数据事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Edit-mode buttons start hidden; operationSbb and setBtnStatus reveal the right set once
		// the state of the embedded sheet is known.
		this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY,ONE_KEY_GENERATE);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		try {
			// The link path needs all three of org id, start and end; if any is missing the menu
			// path runs, and it can still use a passed org id.
			if (customParams.get(ORGID_KEY) != null && customParams.get(SKSSQQ) != null
					&& customParams.get(SKSSQZ) != null) {
				loadFromHyperLinkClick(customParams);
			}else {
				loadFromDeclareMenu();
			}
		} catch (Exception ex) {
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
			logger.error("编制报表加载页面出现异常：{}", exceptionStackTraceMessage);
			this.getView()
					.showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "AbstractDeclareReportPluginNew_0", "taxc-tcvvt"));
		}
	}

	/**
	 * Order matters: the org is resolved and cached first, initPeriod gets the model and cache
	 * next, and only then does beforeOpenInnerPage read SKSSQQ and SKSSQZ from the cache to open
	 * the sheet.
	 */
	private void loadFromDeclareMenu() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 组织
		String paramOrg = (String) customParams.get(ORGID_KEY);
		// Without an org parameter the request context's current org is used; a non-numeric
		// parameter makes parseLong throw, and afterCreateNewData catches that.
		long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
		// 加载组织数据
		List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes("tcvvt", this.getView().getEntityId(), null);
		String orgid = this.setOrgId(nodeList, String.valueOf(org));
		// setOrgId returns null only when no taxpayer org matched and the node list has no root;
		// then nothing loads and only the error is shown.
		if (orgid != null) {
			this.getPageCache().put(ORGID_KEY, orgid);
			this.initPeriod(this.getModel(), this.getPageCache(), orgid, customParams);
			this.beforeOpenInnerPage(orgid, customParams);
			init();
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "AbstractDeclareReportPluginNew_1", "taxc-tcvvt"));
		}
	}

	/**
	 * Loads from link parameters: org and period are taken as given rather than defaulted, then
	 * written to both the model fields and the page cache.
	 */
	private void loadFromHyperLinkClick(Map<String, Object> customParams) {
		String orgid = (String) customParams.get(ORGID_KEY);
		String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
		TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
		// categoryType stays null when the app id maps to no TaxAppEnum, and the org check
		// receives that null.
		String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
		//校验组织权限
		boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
		// A false check result lets loading continue; on true this method does nothing more, so
		// init is not called and no sheet opens.
		if(!checkResult) {
			this.getModel().setValue(ORG_SEL, orgid);
			this.getPageCache().put(ORGID_KEY, orgid);
			String skssqqstr = (String) customParams.get(SKSSQQ);
			// The raw string goes to the cache and the parsed Date goes to the model field; later
			// steps read the cache strings, so both must stay in step.
			Date skssqq = DateUtils.stringToDate(skssqqstr);
			this.getModel().setValue(SKSSQQ, skssqq);
			this.getPageCache().put(SKSSQQ, skssqqstr);
			String skssqzstr = (String) customParams.get(SKSSQZ);
			Date skssqz = DateUtils.stringToDate(skssqzstr);
			this.getModel().setValue(SKSSQZ, skssqz);
			this.getPageCache().put(SKSSQZ, skssqzstr);
			// 刷新数据标识
			Object refreshData = customParams.get("refresh");
			String startDate = this.getPageCache().get(SKSSQQ);
			String endDate = this.getPageCache().get(SKSSQZ);
			this.getPageCache().put(TAXPAYER_TYPE_KEY, (String) customParams.get(TEMPLATE_TYPE));
			// Composite key: "templatetype" + org id + the cached template type + start + end.
			// With org "100" and type "T", the key is "templatetype100T" followed by the two date
			// strings. Its value is the "taxPayerType" custom parameter.
			this.getPageCache().put(TEMPLATE_TYPE + orgid + this.getPageCache().get(TAXPAYER_TYPE_KEY)+
					startDate+endDate,(String) customParams.get(TAXPAYER_TYPE_KEY));
			// 打开相应的编制报表携带相应参数orgid,起始日期，当期期末
			openDeclarePage(orgid, skssqqstr, skssqzstr, "true".equals(String.valueOf(refreshData)));
			this.init();
		}
	}

	/**
	 * 在打开内嵌页面前先校验组织是否有权限
	 * @param orgid
	 */
	private void beforeOpenInnerPage(String orgid,Map<String, Object> customParams){
		// A true result blocks the org: the cached org is set to null, so later steps find no org.
		// On false the org is written to the model and cache and the sheet opens without refresh.
		boolean checkResult = this.check(orgid);
		if(!checkResult) {
			this.getModel().setValue(ORG_SEL, orgid);
			this.getPageCache().put(ORGID_KEY, orgid);
			openDeclarePage(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ),
					this.getPageCache().get(SKSSQZ), false);
		}else {
			getPageCache().put(ORGID_KEY, null);
		}
	}

	/**
	 * 要重写本方法，此方法为此类引用插件入口方法，
	 * 做一些缓存模型刷新之类的操作
	 */
	public abstract void init();

	/**
	 * Tax type of the concrete report, supplied by the subclass.
	 */
	public abstract String getTaxType();

	/**
	 * Declaration template type used for every declaration and draft query here and written into
	 * each request model.
	 */
	public abstract String getTemplateType();

	/**
	 * A non-empty result overrides the template id taken from the declaration record when
	 * showInnerPage builds the request model.
	 */
	public abstract String getTemplateId(String templateType);

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
		ChangeData[] changeData = e.getChangeSet();
		if (appid == null || changeData == null || changeData.length == 0) {
			return;
		}
		// 当变更的属性为组织时
		if (e.getProperty().getName().equals(ORG_SEL)) {
			// 从编制报表跳转到子页面后取消切换组织的权限
			if(ObjectUtils.isNotEmpty(getPageCache().get("changeOrg"))&&
					"false".equals(getPageCache().get("changeOrg"))){
				return;
			}
			Object newValue = changeData[0].getNewValue();
			// Clearing the org field: if the old org's check returns true the field stays empty;
			// otherwise the old org is put back under the "changeOrg" guard.
			if (StringUtils.isBlank(newValue) && null != changeData[0].getOldValue()) {
				boolean checkResult = OrgCheckUtil.check(this.getView(),((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvvt",TaxAppEnum.getEnumInstanceByAppid("tcvvt").getCategoryCode());
				if (checkResult) {
					return;
				}else {
					this.getPageCache().put("changeOrg", "false");
					this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
					this.getPageCache().put("changeOrg", "true");
					return;
				}
			}
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
			String orgid = org.getString("id");
			//校验组织权限
			boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
			if(checkResult) {
				this.getPageCache().put("changeOrg", "false");
				this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
				this.getPageCache().put("changeOrg", "true");
				return;
			}else {
				this.getPageCache().put(ORGID_KEY, orgid);
			}
			// Changing the org resets the period to the default previous period and reloads
			// without a tip; "needMsg" is set to "false" inside initStartAndEndDate before the
			// dates are written.
			this.initStartAndEndDate(true);
			this.loadData((Date)this.getModel().getValue(SKSSQQ), (Date)this.getModel().getValue(SKSSQZ), Boolean.FALSE);
		}
		// 当变更的属性为起始日期时
		if (e.getProperty().getName().equals(SKSSQQ)) {
			if (null == this.getModel().getValue(ORG_SEL)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
				return;
			}
			// initStartAndEndDate caches "needMsg" as "false" so dates set in code produce no tip;
			// with nothing cached the tip is shown.
			Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg"))?
					Boolean.valueOf(this.getPageCache().get("needMsg")) : Boolean.TRUE;
			// The new start date comes from the change set, because the model value may not match
			// the triggering change; the end date is read from the model.
			this.loadData((Date)changeData[0].getNewValue(), (Date)this.getModel().getValue(SKSSQZ), needMsg);
		}
		// 当变更的属性为截止日期时
		if (e.getProperty().getName().equals(SKSSQZ)) {
			if (null == this.getModel().getValue(ORG_SEL)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
				return;
			}
			Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg"))?
					Boolean.valueOf(this.getPageCache().get("needMsg")):Boolean.TRUE;
			this.loadData((Date)this.getModel().getValue(SKSSQQ), (Date)changeData[0].getNewValue(),needMsg);
		}
		// 清除缓存
		this.getPageCache().remove("needMsg");
		this.init();
	}

	/**
	 * Opens the sheet for the given period only when the dates pass the tax-limit rules; on an
	 * invalid range the cached period and the embedded page stay as they were.
	 */
	public void loadData(Date startDate, Date endDate,Boolean needMsg) {
		Boolean valid = isValidDates(startDate, endDate, needMsg);
		if (valid) {
			this.getPageCache().put(SKSSQQ, DateUtils.format(startDate));
			this.getPageCache().put(SKSSQZ, DateUtils.format(endDate));
			this.openDeclarePage(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ),
					this.getPageCache().get(SKSSQZ), false);
		}
	}

	/**
	 * Returns true if the range fits any one of the subclass's tax-limit kinds, because the
	 * results are ORed. Example: limits {"month","season"} and a range covering one full quarter
	 * give month false, season true, so the result is true.
	 */
	protected Boolean isValidDates(Date startDate, Date endDate,Boolean needMsg) {
		boolean isvalid = Boolean.FALSE;
		String[] taxLimits = getTaxLimits();
		for (String taxLimit : taxLimits) {
			isvalid |= DateUtils.validDateRange(taxLimit, startDate, endDate);
		}
		if(!isvalid){
			if(needMsg){
				// The tip lists every allowed limit kind, so the user sees all the accepted period
				// shapes.
				String errMsg = buildErrorMsg(taxLimits);
				this.getView().showTipNotification(errMsg);
			}
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Looks up each limit's display name in TaxConstant's map and joins the names with "、" into
	 * the localized template; a kind missing from the map appears as the text "null".
	 */
	private String buildErrorMsg(String[] taxLimits){
		String msgTmp = ResManager.loadKDString("所属税期必须为“%s”。", "AbstractDeclareReportPluginNew_3", "taxc-tcvvt");
		List<String> nameList = new ArrayList<>(4);
		for (String taxLimit : taxLimits) {
			nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
		}
		return String.format(msgTmp, String.join("、", nameList));
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Parses the "resultData" JSON from the page cache into a map and hands it to the subclass
		// with the event name.
		Map<String, String> dataMap = JsonUtils.strToMap(this.getPageCache().get("resultData"));
		clientCallBackMethod(dataMap, e.getName());
	}

	/**
	 * Subclass hook that receives the parsed "resultData" map and the client callback's event
	 * name.
	 */
	public abstract void clientCallBackMethod(Map<String, String> dataMap, String name);

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		// Save shows a 3-second loading mask and blocks this request thread for the same 3 seconds
		// before saving; an interrupt is only logged and the save still runs.
		case SAVE_KEY:// 保存
			// 显示加载样式
			LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）。", "AbstractDeclareReportPluginNew_4", "taxc-tcvvt"));
			this.getView().showLoading(saveMsg, 3000);
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
			}
			this.save();
			break;
		case CANCEL_KEY:// 取消编辑
			// Cancel uses the same 3-second mask and pause before the unsaved-change check.
			LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）。", "AbstractDeclareReportPluginNew_5", "taxc-tcvvt"));
			this.getView().showLoading(cancelMsg, 3000);
			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
			}
			this.cancel();
			break;
		default:
			break;
		}
	}

	/**
	 * 判断当前税种申报页面是否有更改内容
	 * 
	 * @return
	 */
	private boolean isDataChanged() {
		// Looks up the embedded sheet through "declarepageid"; unsaved changes means a non-empty
		// "updata_cellid" map in that page's cache. No page or no cache counts as unchanged.
		IFormView childPage = getView().getView(getPageCache().get("declarepageid"));

		if (childPage != null) {
			IPageCache childPageCache = childPage.getPageCache();
			if (childPageCache != null) {
				Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
				return updateMap != null && updateMap.size() > 0;
			}
		}
		return false;
	}

	/**
	 * 取消
	 */
	private void cancel() {
		// With changes, a confirm dialog with callback id "cancel" finishes the work in
		// confirmCallBack; without changes the same decision runs right away.
		if (isDataChanged()) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_6", "taxc-tcvvt"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_7", "taxc-tcvvt"));
			// 提示信息
			String msg = ResManager
					.loadKDString(
							"检测到您有更改内容，确认直接退出编辑？\r\n" + "若不保存，将丢失这些更改。",
							"AbstractDeclareReportPluginNew_8", "taxc-tcvvt");
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		} else {
			// 没有更改数据时直接退出页面
			String orgId = this.getPageCache().get(ORGID_KEY);
			String startDate = this.getPageCache().get(SKSSQQ);
			String endDate = this.getPageCache().get(SKSSQZ);
			// No declaration record means nothing was ever saved for this period, so the whole
			// view closes instead of returning to view mode.
			DynamicObject dyo = YbnsrService.queryYbnsr(orgId, getTemplateType(), startDate, endDate,null);
			if (dyo == null) {
				closeView();
			} else {
				this.enableSubmitBtn();
				// FormulaService.cancel gets this page cache before the sheet is reopened
				// read-only through operationSbb.
				FormulaService.cancel(getPageCache());
				this.operationSbb(VIEW);
			}
		}
	}

	protected void closeView() {
		// Sets "code_close" so beforeClosed skips the unsaved-change prompt for closes started by
		// the code.
		this.getPageCache().put("code_close", "true");
		this.getView().close();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Every operation needs an org in the model; without one this returns before
		// super.afterDoOperation and before any handling.
		if (this.getModel().getValue(ORG_SEL) == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
			return;
		}
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		switch (key) {
		case EDIT_KEY:// 修改
			// Edit hides submit, audit and close first, then reopens the current sheet in edit
			// mode, and operationSbb sets the rest of the buttons.
			this.getView().setVisible(Boolean.FALSE, SUBMIT_KEY,AUDIT_KEY,CLOSE_KEY);
			this.operationSbb(EDIT);
			break;
		case SUBMIT_KEY:
		case UNSUBMIT_KEY:
		case AUDIT_KEY:
		case UNAUDIT_KEY:
			// Submit, unsubmit, audit and unaudit all go to submit, which passes the key on as the
			// operation to run.
			submit(key);
			break;
		case RECALC_KEY:
			// 重新计算
			recalc();
			break;
		case VIEW_DRAFT_KEY:
			// 查看底稿
			viewDraft();
			break;
		case ONE_KEY_GENERATE:
			// 底稿-申报表一键生成
			onekeygenerate();
			break;
		default:
			break;
		}
	}

	/**
	 * 查看底稿
	 */
	protected void viewDraft() {
		// Looks for a draft in tctb_draft_main by org, the template's draft type and the exact
		// start and end dates. With none, the user is asked to create one (callback "viewdraft");
		// otherwise the draft page opens in a new main tab with the draft's "type".
		String orgid = this.getPageCache().get(ORGID_KEY);
		String startDate = this.getPageCache().get(SKSSQQ);
		String endDate = this.getPageCache().get(SKSSQZ);
		if (StringUtil.isEmpty(orgid)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
			return;
		}
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgid));
		QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startDate));
		QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
		String templateType = getTemplateType();
		TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
		QFilter templateFilter = new QFilter("templatetype", QCP.equals, templateEnum.getDraftType());
		DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", MetadataUtil.getAllFieldString("tctb_draft_main"), new QFilter[] { orgFilter, templateFilter, startFilter, endFilter });
		if (draft == null) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("viewdraft", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_9", "taxc-tcvvt"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_10", "taxc-tcvvt"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
			// The org name falls back to empty text when the model has no org, so the dialog still
			// shows.
			String orgName = org != null ? org.getString("name") : "";
			String msg = String.format(ResManager.loadKDString("“%s”尚未编制计税底稿，是否前往编制？", "AbstractDeclareReportPluginNew_11", "taxc-tcvvt"), orgName);
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps);
		} else {
			Map<String, Object> customParams = new HashMap<>();
			customParams.put(ORGID_KEY, orgid);
			customParams.put(SKSSQQ, startDate);
			customParams.put(SKSSQZ, endDate);
			customParams.put("type", draft.getString("type"));
			// The draft page receives the draft type rather than the declaration template type.
			customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
			// 打开页签式页面
			PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(), customParams, this);
		}
	}

	/**
	 * 内部打开申报表之前对缓存进行处理
	 * @param key
	 */
	public void operationSbb(String key) {
		// Reopens the current embedded sheet under a new operation. It reuses the child page's
		// custom params with its "sheetid" and "sheetname", so the same sheet stays selected. It
		// needs a child page registered under "declarepageid".
		String oldPageId = this.getPageCache().get("declarepageid");
		IFormView childView = this.getView().getView(oldPageId);
		IPageCache childPageCache = childView.getService(IPageCache.class);
		String sheetId = childPageCache.get("sheetid");
		String sheetname = childPageCache.get("sheetname");
		Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
		FormShowParameter param = new FormShowParameter();
		customParams.put("operation", key);
		customParams.put("sheetid", sheetId);
		// Set to "false" so the reopened page does not recompute; the request model also carries
		// refresh false.
		customParams.put("refresh", "false");
		if (StringUtils.isNotBlank(sheetname)) {
			customParams.put("sheetname", sheetname);
		}
		String orgId = this.getPageCache().get(ORGID_KEY);
		String startDate = this.getPageCache().get(SKSSQQ);
		String endDate = this.getPageCache().get(SKSSQZ);
		DeclareRequestModel requestModel = new DeclareRequestModel();
		Long sbbid = getSbbid(null, orgId, startDate, endDate, customParams.get(TEMPLATE_TYPE));
		// Edit needs an existing declaration record; view continues with a null id.
		if(key.equals(EDIT) && sbbid == null){
			this.getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。", "AbstractDeclareReportPluginNew_12", "taxc-tcvvt"));
			return;
		}
		requestModel.setId(sbbid);
		requestModel.setOrgId(Long.parseLong(orgId));
		requestModel.setTemplateType((String) customParams.get(TEMPLATE_TYPE));
		requestModel.setOperation(key);
		requestModel.setSkssqq(startDate);
		requestModel.setSkssqz(endDate);
		requestModel.setRefresh(false);
		// With refresh false the base getBizParams adds no fetch-config params; subclasses may add
		// others by operation.
		requestModel.getBusinessMap().putAll(this.getBizParams(key,false));
		customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
		param.setFormId(this.getDeclareFormId());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey(CONTENT_TAB);
		// The new page id goes into this cache and the params, so isDataChanged, save and
		// saveAdjust find the new page rather than the old one.
		String pageid = param.getPageId();
		this.getPageCache().put("declarepageid", pageid);
		customParams.put("declarepageid", pageid);
		param.setCustomParams(customParams);
		this.getView().showForm(param);
		// Edit shows the edit toolbar (draft, recalc, save, cancel, one-key generate); any other
		// key shows the view toolbar with submit enabled.
		if (EDIT_KEY.equals(key)) {
			getView().setVisible(false, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY);
			getView().setVisible(true, VIEW_DRAFT_KEY, RECALC_KEY, SAVE_KEY, CANCEL_KEY,ONE_KEY_GENERATE);
		} else {
			getView().setVisible(true, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY);
			this.getView().setVisible(false, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY,ONE_KEY_GENERATE);
			this.getView().setEnable(true, SUBMIT_KEY);
		}
	}


	/**
	 * The base version adds the fetch-config params only when refresh is true and ignores
	 * operationType; subclasses may override to add params by operation.
	 */
	protected Map<String,String> getBizParams(String operationType,boolean refresh) {
		Map<String,String> map = new HashMap<>(16);
		if(refresh){
			map.putAll(getFetchConfigParams());
		}
		return map;
	}

	/**
	 * 获取取数配置的参数，子类可重写该方法添加参数，缺省返回空的map
	 * @return
	 */
	protected Map<String,String> getFetchConfigParams(){
		return new HashMap<>(1);
	}

	/**
	 * 保存
	 */
	public void save() {
		// Finds the child page's plugin whose name ends with "TaxDeclarePlugin" and calls its
		// public saveClick(IPageCache, DeclareRequestModel) by reflection with a refresh/edit
		// request. A missing plugin saves nothing, though submit is still shown. nsrxxReviewed
		// runs first and may throw before any work.
		NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong("org.id"));
		String pageid = this.getPageCache().get("declarepageid");
		IFormView childView = this.getView().getView(pageid);
		FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
		IPageCache childPageCache = childView.getService(IPageCache.class);
		List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
		IFormPlugin taxDeclarePlugin = null;
		for (IFormPlugin plugin : pluginList) {
			String name = plugin.getPluginName();
			if (name.endsWith("TaxDeclarePlugin")) {
				taxDeclarePlugin = plugin;
				break;
			}
		}
		// 通过反射调用子页面申报插件的保存方法
		if (taxDeclarePlugin != null) {
			Class<?> pluginClass = taxDeclarePlugin.getClass();
			try {
				Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
				DeclareRequestModel declareRequestModel = new DeclareRequestModel();
				String orgId = this.getPageCache().get(ORGID_KEY);
				String startDate = this.getPageCache().get(SKSSQQ);
				String endDate = this.getPageCache().get(SKSSQZ);
				Object type = childView.getFormShowParameter().getCustomParams().get(TEMPLATE_TYPE);
				DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, type);
				// A save is allowed only when no record exists or its bill status is "A"; any
				// other status stops here with an error.
				if(declareMain != null && !"A".equals(declareMain.getString("billstatus"))){
					this.getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核，不允许修改保存。", "AbstractDeclareReportPluginNew_13", "taxc-tcvvt"));
					return;
				}
				declareRequestModel.setId(getSbbid(null, orgId, startDate, endDate, type));
				declareRequestModel.setOrgId(Long.parseLong(orgId));
				declareRequestModel.setTemplateType(getTemplateType());
				declareRequestModel.setRefresh(true);
				declareRequestModel.setOperation(EDIT_KEY);
				declareRequestModel.setSkssqq(startDate);
				declareRequestModel.setSkssqz(endDate);
				declareRequestModel.getBusinessMap().putAll(this.getBizParams(EDIT_KEY,false));
				// Order matters: saveAdjust reads "updateCellMap" from the child cache, so it must
				// run before the entry is removed and before saveClick runs.
				saveAdjust(orgId, startDate, endDate);
				childPageCache.remove("updateCellMap");
				BaseResult result = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache,
						declareRequestModel);
				// Only code 500 counts as failure and shows the result message; any other code is
				// treated as success.
				if (500 == result.getCode().intValue()) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("保存失败，原因：%s。", "AbstractDeclareReportPluginNew_14", "taxc-tcvvt"),
							result.getMessage()));
					return;
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportPluginNew_15", "taxc-tcvvt"));
				DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
				String orgname = org.getString("name");

				// Writes an application log entry with fixed app and object ids and a localized
				// description naming the period and the org.
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setBizAppID("/Z0U6BXKR4Y+");
				appLogInfo.setBizObjID("tccit_seasonal_declare2");
				ILogService service = ServiceFactory.getService(ILogService.class);
				appLogInfo.setOpName(ResManager.loadKDString("保存", "AbstractDeclareReportPluginNew_16", "taxc-tcvvt"));
				appLogInfo.setOpDescription(String.format(ResManager.loadKDString("属期%1$s至%2$s，组织%3$s的申报表保存成功。", "AbstractDeclareReportPluginNew_17",
						"taxc-tcvvt"), startDate,
						endDate, orgname));
				service.addLog(appLogInfo);
			} catch (Exception e) {
				logger.error("保存失败", e);
				String msg = ResManager.loadKDString("保存失败", "AbstractDeclareReportPluginNew_18", "taxc-tcvvt");
				// Reflection wraps errors thrown by saveClick in InvocationTargetException; only a
				// KDBizException cause has its message shown after COMMA, and any other failure
				// shows the bare "save failed".
				if(e instanceof InvocationTargetException && (((InvocationTargetException) e).getTargetException() instanceof KDBizException)){
						Throwable targetException = ((InvocationTargetException) e).getTargetException();
						this.getView().showErrorNotification(msg + COMMA + targetException.getMessage());
				}else{
					this.getView().showErrorNotification(msg);
				}
				return;
			}
			// Reached only after a successful save; the sheet reopens read-only with the view
			// toolbar.
			this.operationSbb(VIEW);
		}
		this.enableSubmitBtn();
	}
	/**
	 * 启用申报提交按钮
	 */
	public void enableSubmitBtn() {
		this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY);
	}

	/**
	 * 申报提交
	 *
	 * @param key
	 */
	public void submit(String key) {
		// Runs the submit, unsubmit, audit or unaudit operation on tcvat_nsrxx for the record
		// found by queryNsrxx; buttons are reset to view mode only on success.
		String sbbid = null;
		// 获取申报表
		DynamicObject declare = queryNsrxx(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ),
				this.getPageCache().get(SKSSQZ));
		if (declare != null) {
			sbbid = declare.getString("id");
		}
		if (!StringUtils.isEmpty(sbbid)) {
			// 申报表类型
			List<Object> pklist = new ArrayList<>();
			pklist.add(sbbid);
			// 申报提交
			boolean success = DeclareUtils.submit(getView(), pklist, key, "tcvat_nsrxx", false);
			if (success) {
				String orgId = this.getPageCache().get(ORGID_KEY);
				String startDate = this.getPageCache().get(SKSSQQ);
				String endDate = this.getPageCache().get(SKSSQZ);
				setBtnStatus(orgId, startDate, endDate, VIEW);
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "AbstractDeclareReportPluginNew_19", "taxc-tcvvt"));
		}
	}

	/**
	 * Returns null without querying when org or either date is blank; unlike the other
	 * YbnsrService calls here it passes an empty map rather than null.
	 */
	protected DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
		if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
			return null;
		}
		return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
	}

	/**
	 * Only asks for confirmation after nsrxxReviewed; the recalculation itself runs in
	 * confirmCallBack under the id "recalc".
	 */
	private void recalc() {
		NsrxxValidatorUtils.nsrxxReviewed(this.getModel().getDataEntity().getLong("org.id"));
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recalc", this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_9", "taxc-tcvvt"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_10", "taxc-tcvvt"));
		// 提示信息
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager
				.loadKDString("重新计算将导致原有申报数据被清空且重新计算，是否要执行此操作？",
						"AbstractDeclareReportPluginNew_20", "taxc-tcvvt");
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

	}
	/**
	 * A true license check result for "tcdrs" ends the action. With an existing draft the user
	 * must confirm its loss first; otherwise the engine runs right away. The draft purpose falls
	 * back to "nssb" when none is cached.
	 */
	private void onekeygenerate(){
		String orgid = this.getPageCache().get(ORGID_KEY);
		if (LicenseCheckServiceHelper.check(orgid, getView(), "tcdrs")) {
			return;
		}
		String skssqq = this.getPageCache().get(SKSSQQ);
		String skssqz = this.getPageCache().get(SKSSQZ);
		String draftpurpose = this.getPageCache().get("draftpurpose") != null ? this.getPageCache().get("draftpurpose") : "nssb";
		TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
		String draftType = templateEnum.getDraftType();
		DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, draftpurpose);
		if (draft != null) {
			DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(orgid)), "bos_org");
			String msg = String.format(ResManager.loadKDString("“%1$s”在“%2$s”至“%3$s”已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，确认要执行此操作？", "AbstractDeclareReportPluginNew_21", "taxc-tcvvt"), orgObj.getString("name"), skssqq, skssqz);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("onekeygenerate", this);
			// The draft is serialized as the dialog's custom value so confirmCallBack can read its
			// "billstatus" and "billno" without another query.
			this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete,confirmCallBacks,null,SerializationUtils.toJsonString(draft));
		} else {
			executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Org, period, draft purpose and template type are read once from the cache and model for
		// every callback branch below.
		String callBackId = e.getCallBackId();
		String orgId = this.getPageCache().get(ORGID_KEY);
		String skssqq = this.getPageCache().get(SKSSQQ);
		String skssqz = this.getPageCache().get(SKSSQZ);
		String draftpurpose = this.getPageCache().get("draftpurpose") != null ? this.getPageCache().get("draftpurpose") : "nssb";
		String templateType = getTemplateType();
		switch (callBackId) {
		case "recalc":
			// The date check runs before the dialog result is read, so an invalid period shows the
			// tip even when the user cancelled.
			if(!isValidDates((Date)this.getModel().getValue(SKSSQQ), (Date)this.getModel().getValue(SKSSQZ), Boolean.TRUE)){
				return;
			}
			if (e.getResult() == MessageBoxResult.Yes) {
				if(orgId == null){
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt"));
					return;
				}
				// 判断数据库库里面申报表数据状态，不为保存态不允许再走重新计算
				Map<String, Object> map = chooseDeclareFormByDataType(orgId, templateType, skssqq, skssqz);
				String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
				String orgname = this.getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("name");
				// Blocks recalculation when datatype is "2" and the bill status is "B" or "C"; any
				// other combination reopens with refresh true, and openDeclarePage then decides
				// the mode.
				if (StringUtils.equals("2", (String) map.get("datatype"))
						&& (StringUtils.equals("B", (String) map.get("billstatus")) || StringUtils.equals("C", (String) map.get("billstatus")))) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已存在引入的申报数据。", "AbstractDeclareReportPluginNew_22", "taxc-tcvvt"),orgname, taxLimitTips));
					return;
				} else {
					this.openDeclarePage(orgId, skssqq, skssqz, true);
					// If a parent view with a page cache exists, its "updateCellMap" is set to
					// null after the reopen.
					if(!ObjectUtils.isEmpty(this.getView().getParentView())&&!ObjectUtils.isEmpty(this.getView().getParentView().getPageCache())){
						this.getView().getParentView().getPageCache().put("updateCellMap",null);
					}
				}
			}
			break;
		case "viewdraft":
			if (e.getResult() == MessageBoxResult.Yes) {
				Map<String, Object> customParams = new HashMap<>();
				customParams.put(ORGID_KEY, orgId);
				customParams.put(SKSSQQ, skssqq);
				customParams.put(SKSSQZ, skssqz);
				TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
				customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
				PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(), customParams, this);
			}
			break;
		// Two-button dialog for imported data: Yes opens the sheet in edit mode without refresh;
		// the other button closes the view.
		case CALLBACKID_MODIFY:
			if (e.getResult() == MessageBoxResult.Yes) {
				showInnerPage(orgId, skssqq, skssqz, false, EDIT);
			} else {
				// 收起页面
				closeView();
			}
			break;
		// Yes deletes the draft and declaration data through StatusUtils.delete, opens the draft
		// page in a new tab and closes this view. No opens the sheet for editing without refresh.
		// Any other result closes the view.
		case CALLBACKID_MOD:
			if (e.getResult() == MessageBoxResult.Yes) {
				// 删除底稿以及申报数据
				TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
				StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, draftpurpose);
				Map<String, Object> customParams = new HashMap<>();
				customParams.put(ORGID_KEY, orgId);
				customParams.put(SKSSQQ, skssqq);
				customParams.put(SKSSQZ, skssqz);
				// 打开页签式页面
				PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(), customParams, this);
				this.closeView();
			} else if (e.getResult() == MessageBoxResult.No) {
				this.showInnerPage(orgId, skssqq, skssqz, false, EDIT);
			} else {
				this.closeView();
			}
			break;
		case ONE_KEY_GENERATE:
			if (e.getResult() == MessageBoxResult.Yes) {
				// 清除现有的底稿和申报数据
				//判断底稿的状态
				String customValue = e.getCustomVaule();
				JSONObject draft = JSONObject.parseObject(customValue);

				// Only drafts in status "A" may be regenerated; otherwise the user can jump to the
				// draft list, and the draft's bill number is passed as the dialog's custom value.
				if(!"A".equals(draft.getString("billstatus"))){
					String msg = String.format(ResManager.loadKDString("“%s”已提交审核，无法删除，是否需要前往底稿查询界面修改？","AbstractDeclareReportPluginNew_23","taxc-tcvvt"),draft.getString("billno"));
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
					this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks,null,draft.getString("billno"));
					return;
				}
				executeEngineHandler(orgId,skssqq,skssqz,templateType);
			}
			break;
		case LINK_TO_DRAFT_LIST:
			if (e.getResult() == MessageBoxResult.Yes){
				// 跳转到底稿查询界面
				String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
				Map<String, Object> customParams = new HashMap<>();
				// This page receives the org id as a Long and the dates as Date objects under
				// "startdate" and "enddate", unlike the string params used elsewhere.
				customParams.put(ORGID_KEY, Long.parseLong(orgId));
				customParams.put("startdate",DateUtils.stringToDate(skssqq));
				customParams.put("enddate",DateUtils.stringToDate(skssqz));
				PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, this.getView(), customParams);
			}
			break;
		// This callback id is not raised by any dialog built in this class; on Yes the draft page
		// opens for the current org and period.
		case "handle_onekey_generate_exception":
			if (e.getResult() == MessageBoxResult.Yes ){
				String declareType = getTemplateType();
				// 跳转至底稿界面
				String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
				Map<String, Object> customParams = new HashMap<>();
				customParams.put(ORGID_KEY, orgId);
				customParams.put(SKSSQQ, skssqq);
				customParams.put(SKSSQZ, skssqz);
				PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, this.getView(), customParams, this);
			}
			break;
		case "cancel":
			// The record is queried before the result is checked; on Yes it decides between
			// closing the view and returning to view mode, as cancel does.
			DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz,null);
			if (e.getResult() == MessageBoxResult.Yes) {
				if (dyo == null) {
					closeView();
				} else {
					this.enableSubmitBtn();
					FormulaService.cancel(getPageCache());
					this.operationSbb(VIEW);
				}
			}
			break;
		case "close":
			if (e.getResult() == MessageBoxResult.Yes) {
				closeView();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A close is blocked while the child sheet has changes, unless "code_close" is "true". The
		// "close" callback then calls closeView, which sets that flag, so the second close goes
		// through.
		String code_close = this.getPageCache().get("code_close");
		if (isDataChanged() && !"true".equals(code_close)) {
			e.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_6", "taxc-tcvvt"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_7", "taxc-tcvvt"));
			// 提示信息
			String msg = ResManager
					.loadKDString(
							"检测到您有更改内容，确认直接退出编辑？\r\n" + "若不保存，将丢失这些更改。",
							"AbstractDeclareReportPluginNew_8", "taxc-tcvvt");
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		}
	}

	/**
	 * validate runs before execute; a KDBizException from either goes to the handler's
	 * handleException and the sheet is not reopened. Other exceptions propagate. On success the
	 * sheet reopens with refresh true.
	 */
	private void executeEngineHandler(String orgId,String skssqq, String skssqz,String templateType){
		EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
		EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, this.getPageCache());
		try{
			handler.validate(engineModel);
			handler.execute(engineModel);
		}catch (KDBizException exception){
			handler.handleException(exception,this.getView(),this);
			return;
		}
		this.openDeclarePage(orgId, skssqq, skssqz,true);
	}

	/**
	 * 判断申报表的状态是否为已提交或者已审核
	 *
	 * @param orgid
	 * @param startdate
	 * @param enddate
	 * @return
	 */
	private boolean isDeclared(String rootPageId, String orgid, String startdate, String enddate) {
		// Besides answering, it writes state: the root cache's BILL_STATUS is reset to "A", then
		// set with SBBID from any record found, and this cache's "templateid" is cleared and
		// refilled from the record. It returns true for any non-blank status other than "A".
		DynamicObject declare = queryNsrxx(orgid, startdate, enddate);
		IFormView rootView = this.getView().getView(rootPageId);
		IPageCache rootCache = rootView.getService(IPageCache.class);
		rootCache.put(BILL_STATUS, "A");
		this.getPageCache().remove("templateid");
		if (declare != null) {
			if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
				this.getPageCache().put("templateid", declare.getString("templateid"));
			}
			String status = declare.getString("declarestatus");
			String billstatus = declare.getString("billstatus");
			String id = declare.getString("id");
			rootCache.put(BILL_STATUS, billstatus);
			rootCache.put(SBBID, id);
			// 已提交或已审核
			if (StringUtils.isNotBlank(billstatus)
					&& !"A".equals(billstatus)) {
				DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
				String orgName = null != org ? org.getString("name") : "";
				String statusName = getStatusLocaleName(status, billstatus);
				String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
				// The tip is shown only when the period maps to a non-empty tax-limit description;
				// sendFormAction pushes the root view's notification to the client.
				if (!taxlimitStr.equals("")) {
					// %1$s组织 %2$s属期申报表已 %3$s, 不支持修改。
					String msg = String
							.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。", "AbstractDeclareReportPluginNew_24", "taxc-tcvvt"),
									orgName, taxlimitStr, statusName);
					rootView.showTipNotification(msg, 5000);
					this.getView().sendFormAction(rootView);
				}
				return true;
			}

		}
		return false;
	}

	/**
	 * 获取申报表单据状态
	 *
	 * @param status
	 * @param billstatus
	 * @return
	 */
	private String getStatusLocaleName(String status, String billstatus) {
		// Starts with the submitted wording. A bill status of "C" switches to approved, and a
		// declare status of "declared" wins over both; for example "C" with "declared" gives the
		// declared wording.
		String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPluginNew_25", "taxc-tcvvt");
		if ("C".equals(billstatus)) {
			statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPluginNew_26", "taxc-tcvvt");
		}
		if ("declared".equals(status)) {
			statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPluginNew_27", "taxc-tcvvt");
		}
		return statusName;
	}

	/**
	 * 获取税期种类月查季年
	 * 
	 * @return
	 */
	protected String[] getTaxLimits() {
		// Defaults to month only; subclasses return more kinds. isValidDates accepts any of them,
		// while initStartAndEndDate uses only the first.
		return new String[] { "month" };
	}

	/**
	 * Sets the default period to the full period before today for the first limit kind. For
	 * "season" it moves back three months and takes that quarter's first and last days; unknown
	 * kinds use the previous month. Values go to both model and cache.
	 */
	protected void initStartAndEndDate(boolean orgChange) {
		String taxLimit = getTaxLimits()[0];
		Date skssqq, skssqz;
		switch (taxLimit) {
		case "year":
			skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
			skssqz = DateUtils.getLastDateOfYear(skssqq);
			break;
		case "halfyear":
			skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
			skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
			break;
		case "season":
			skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
			skssqz = DateUtils.getLastDateOfSeason(skssqq);
			break;
		default:
			skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
			skssqz = DateUtils.getLastDateOfMonth(skssqq);
			break;
		}
        // 设置默认时间，不提示
		this.getPageCache().put("needMsg", "false");
		this.getModel().setValue(SKSSQQ , skssqq);
		this.getPageCache().put(SKSSQQ , DateUtils.format(skssqq));
		this.getModel().setValue(SKSSQZ, skssqz);
		this.getPageCache().put(SKSSQZ, DateUtils.format(skssqz));
	}

	/**
	 * 打开申报表
	 *
	 * @param orgid
	 * @param skssqq
	 * @param skssqz
	 * @param refresh 是否刷新数据
	 */
	private void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh) {
		// 检查税务组织税务配置
		if(!checkOrgTaxConfig(orgid,skssqq,skssqz)){
			return;
		}
		String templateType = getTemplateType();
		// The record's datatype and bill status decide the flow; datatype "2" is the imported-data
		// path named in the comment below.
		Map<String, Object> map = chooseDeclareFormByDataType(orgid, templateType, skssqq, skssqz);
		//选择引用申报数据打开的页面
		if (StringUtils.equals("2", (String) map.get("datatype"))) {
			if (StringUtils.equals("A", (String) map.get("billstatus"))) {
				Map<Integer, String> btnNameMaps = new HashMap<>();
				String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
				String orgname = this.getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("name");
				String msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已存在引入的申报数据，可选择以下操作。", "AbstractDeclareReportPluginNew_28", "taxc-tcvvt");
				// 这些模板只提供修改数据，不提供重新计税
				if("yhs".equals(templateType)
						|| "qhjtydbs".equals(templateType)
						|| "zdsybs_yd".equals(templateType)
						|| "zdsybs_jd".equals(templateType)){
					btnNameMaps.put(MessageBoxResult.No.getValue(),
							ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_29", "taxc-tcvvt"));
					btnNameMaps.put(MessageBoxResult.Yes.getValue(),
							ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_30", "taxc-tcvvt"));
					// 允许用户手动在申报表中输入调整的数据
					this.getView().showConfirm(String.format(msg, orgname, taxLimitTips), ResManager
									.loadKDString("修改数据：手动修改引入的申报数据",
											"AbstractDeclareReportPluginNew_31", "taxc-tcvvt"),
							MessageBoxOptions.YesNo, ConfirmTypes.Save,new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
				}else {
					btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
							ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_29", "taxc-tcvvt"));
					btnNameMaps.put(MessageBoxResult.No.getValue(),
							ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_30", "taxc-tcvvt"));
					btnNameMaps.put(MessageBoxResult.Yes.getValue(),
							ResManager.loadKDString("重新计税", "AbstractDeclareReportPluginNew_32", "taxc-tcvvt"));
					this.getView().showConfirm(String.format(msg, orgname, taxLimitTips), ResManager
									.loadKDString("修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税。",
											"AbstractDeclareReportPluginNew_33", "taxc-tcvvt"), MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
							new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
				}
			} else {
				showInnerPage(orgid, skssqq, skssqz, false, VIEW);
			}
		} 
		//本地计算
		else {
			//默认值
			if(StringUtil.isBlank((String)map.get("billstatus"))){
				showInnerPage(orgid, skssqq, skssqz, true, EDIT);
			}else if ("A".equals(map.get("billstatus"))) {// 未申报
				showInnerPage(orgid, skssqq, skssqz, refresh, refresh?EDIT:VIEW);
			} else {
				// 已提交|已审核
				showInnerPage(orgid, skssqq, skssqz, false, VIEW);
			}
		}
	}

	/**
	 * 检查组织的税务配置
	 * @param orgid
	 * @param skssqq
	 * @param skssqz
	 * @return
	 */
	public boolean checkOrgTaxConfig(String orgid,String skssqq,String skssqz) {
		return true;
	}

	/**
	 * Returns the record's declare status, bill status and data type, using empty strings when no
	 * record exists, so callers can compare with StringUtils.equals without a null check.
	 */
	private Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate,String endDate) {
		Map<String, Object> map = new HashMap<>(16);
		DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate,null);
		String declareStatus = "";
		String billstatus = "";
		String datatype = "";
		if (null != dyo) {
			declareStatus = dyo.getString("declarestatus");
			billstatus = dyo.getString("billstatus");
			datatype = dyo.getString("datatype");
		}
		map.put("declarestatus", declareStatus);
		map.put("billstatus", billstatus);
		map.put("datatype", datatype);
		return map;
	}

	/**
	 * 打开详细页签
	 *
	 * @param orgid
	 * @param startDate
	 * @param endDate
	 * @param refresh
	 * @param status
	 */
	private void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String status) {
		// Opens the embedded declaration sheet and sets the toolbar to match. The template id
		// comes from the subclass first, then from the stored record, and otherwise none is set.
		// readonly is true whenever isDeclared finds a submitted or approved record.
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("rootPageId", this.getView().getPageId());
		// The tax-limit kind is derived from the actual start and end dates and passed to the
		// sheet.
		String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
		customParams.put("taxlimit", taxLimit);

		String templateType = getTemplateType();
		customParams.put(TEMPLATE_TYPE, templateType);
		customParams.put("ParentCache", "true");

		boolean readonly = false;
		// Must run before "templateid" is read from the cache below, because isDeclared clears and
		// refills that entry.
		boolean isDeclare = isDeclared(this.getView().getPageId(), orgid, startDate, endDate);
		if (isDeclare) {
			readonly = true;
		}
		customParams.put("readonly", readonly);
		customParams.put("templateid", this.getPageCache().get("templateid"));
		customParams.put(TEMPLATE_TYPE, getTemplateType());
		
		// 子类指定的模板优先
		String templateId = getTemplateId(templateType);
		if (!ObjectUtils.isEmpty(templateId)) {
			customParams.put("templateid", templateId);
		}
		FormShowParameter param = new FormShowParameter();
		DeclareRequestModel requestModel = new DeclareRequestModel();
		requestModel.setId(getSbbid(null, orgid, startDate, endDate, customParams.get(TEMPLATE_TYPE)));
		requestModel.setOrgId(Long.parseLong(orgid));
		requestModel.setTemplateType((String) customParams.get(TEMPLATE_TYPE));
		if (!ObjectUtils.isEmpty(customParams.get("templateid"))) {
			// The template id is parsed as a Long, so any value here must be a numeric string.
			requestModel.setTemplateId(Long.parseLong((String) customParams.get("templateid")));
		}
		requestModel.setOperation(status);
		requestModel.setSkssqq(startDate);
		requestModel.setSkssqz(endDate);
		requestModel.setRefresh(refresh);
		requestModel.getBusinessMap().putAll(this.getBizParams(status, refresh));
		customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
		param.setFormId(this.getDeclareFormId());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey(CONTENT_TAB);
		String pageid = param.getPageId();
		// The new page id replaces the old one, so isDataChanged, save and operationSbb find this
		// page afterwards.
		this.getPageCache().put("declarepageid", pageid);
		param.setCustomParams(customParams);
		this.getView().showForm(param);
		// The container is refreshed before setBtnStatus queries the record again for the button
		// state.
		this.getView().updateView(CONTENT_TAB);
		setBtnStatus(orgid, startDate, endDate, status);

	}

	/**
	 * Finds the org's declare plan for the cached period and takes the first "orgrow" entry whose
	 * declaration is "2". It then reports whether a draft of the "qhjtbs" draft type exists for
	 * that org and period. It returns false with no plan or no such row.
	 */
	private boolean isYzZjgDraftExist(){
		String orgid = this.getPageCache().get(ORGID_KEY);
		String startDateStr = this.getPageCache().get(SKSSQQ);
		String endDateStr = this.getPageCache().get(SKSSQZ);
		Date startDate = DateUtils.stringToDate(startDateStr);
		Date endDate = DateUtils.stringToDate(endDateStr);
		DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgid),startDate,endDate);
		if (declarePlanObject == null) {
			return false;
		}
		DynamicObjectCollection orgrow = declarePlanObject.getDynamicObjectCollection("orgrow");
		Optional<DynamicObject> mainObj = orgrow.stream().filter(o -> "2".equals(o.getString("declaration")))
				.findFirst();
		if (!mainObj.isPresent()){
			return false;
		}
		orgid = mainObj.get().getDynamicObject("orgid").getString("id");
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgid));
		QFilter startFilter = new QFilter("startdate", QCP.equals, startDate);
		QFilter endFilter = new QFilter("enddate", QCP.equals, endDate);
		TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType("qhjtbs");
		QFilter templateFilter = new QFilter("templatetype", QCP.equals, templateEnum.getDraftType());
		return QueryServiceHelper.exists("tctb_draft_main", new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
	}

	/**
	 * Form id of the embedded declaration page; subclasses can override it to embed another form.
	 */
	public String getDeclareFormId() {
		return DECLARE_PAGE_ENTITY_NEW;
	}

	/**
	 * 设置申报表按钮的状态！
	 *
	 * @param orgid
	 * @param startDate
	 * @param endDate
	 * @param status
	 */
	private void setBtnStatus(String orgid, String startDate, String endDate, String status) {
		String templateType = getTemplateType();
		DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate, endDate,null);
		if (dyo != null && VIEW.equals(status)) {
			String billstatus = dyo.getString("billstatus");
			if ("A".equals(billstatus)) {
				this.getView().setVisible(true, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY);
				this.getView().setVisible(false, AUDIT_KEY, SAVE_KEY, CANCEL_KEY,RECALC_KEY,ONE_KEY_GENERATE);
				this.getView().setEnable(true, SUBMIT_KEY);
			}
			if ("B".equals(billstatus)) {
				this.getView().setVisible(true, AUDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY);
				this.getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY,RECALC_KEY,ONE_KEY_GENERATE);
				this.getView().setEnable(false, SUBMIT_KEY);
				this.getView().setEnable(true, AUDIT_KEY);
			}
			if("C".equals(billstatus)){
				this.getView().setVisible(true,AUDIT_KEY, VIEW_DRAFT_KEY, CLOSE_KEY);
				this.getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY,RECALC_KEY,SUBMIT_KEY,ONE_KEY_GENERATE);
				this.getView().setEnable(false, AUDIT_KEY);
			}
		} else {
			this.getView().setVisible(false, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY);
			this.getView().setVisible(true, VIEW_DRAFT_KEY, RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
		}

	}

	
	/**
	 * Returns the id of the matching tcvat_nsrxx record, or null when none matches.
	 */
	public static Long getSbbid(OperationStatus operationStatus, String orgid, String startDate, String endDate, Object type) {
		DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, type);
		if (declareMain != null) {
			return declareMain.getLong("id");
		} else {
			return null;
		}
	}

	/**
	 * Matches org, exact start and end dates and template type on tcvat_nsrxx, and loads only id
	 * and billstatus. Long.valueOf throws on a null or non-numeric org id.
	 */
	public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgid));
		QFilter startFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startDate));
		QFilter endFilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(endDate));
		QFilter typeFilter = new QFilter("type", QCP.equals, type);
		return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus", new QFilter[] { orgFilter, startFilter, endFilter ,typeFilter});
	}
	/**
	 * Subclass hook that fills the period into the model and the page cache for the resolved org,
	 * before the sheet opens.
	 */
	public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgid ,Map<String, Object> customParams);
	
	/**
	 * Returns OrgCheckUtil's result for this app's category; callers here treat false as allowed
	 * and true as blocked.
	 */
	protected boolean check(String orgid) {
		String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
		return OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
	}
	/**
	 * 确定默认组织：当前组织为可用的纳税主体时直接使用，否则取列表中第一个纳税主体组织，都没有则取根节点
	 * @param nodeList
	 * @param currOrgId
	 * @return
	 */
	private String setOrgId(List<TreeNode> nodeList, String currOrgId){
		boolean checkOrgAndEnable = false;
		List<Long> taxpayerIds = this.getIsTaxpayerOrg();
        if(!CollectionUtils.isEmpty(taxpayerIds) && taxpayerIds.contains(Long.parseLong(currOrgId))){
        	checkOrgAndEnable = !OrgCheckServiceHelper.checkOrgAndEnable(this.getView(),currOrgId,false);
        }

        if(!checkOrgAndEnable){
        	for(TreeNode node : nodeList){
        		if(taxpayerIds.contains(Long.parseLong(node.getId()))){
        			currOrgId = node.getId();
                    checkOrgAndEnable = true;
                    break;
                }
			}

        	if (!checkOrgAndEnable){
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
				currOrgId = CollectionUtils.isEmpty(roots) ? null:roots.get(0).getId();
			}
        	return currOrgId;
        }
        return currOrgId;
	}

    protected List<Long> getIsTaxpayerOrg(){
		// When the user lacks all-org permission and has permitted orgs, only those are searched
		// for taxpayer tax orgs; otherwise all taxpayer tax orgs are searched. An empty result
		// returns a new empty list without a second query.
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());

		List<Long> ids;
		if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() &&
				EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
			// 非全部组织权限时只查询有权限的组织，否则查询全部
			//税务组织
			ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(hasPermOrgResult.getHasPermOrgs());
		} else {
			ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer();
		}
		if (CollectionUtils.isEmpty(ids)){
			return new ArrayList<>();
		}
		QFilter orgFilters = this.getOrgFilters(ids);

		// The org ids are filtered again through the tax main records, using the overridable
		// getOrgFilters filter.
		return TcvvtTaxOrgCommonBusiness.queryTaxcMainByCustomFilter(null, new QFilter[]{orgFilters});

	}

    /**
     * Subclasses can narrow or widen this "orgid in" filter used by getIsTaxpayerOrg.
     */
    protected QFilter getOrgFilters(List<Long> orgIds){
		return new QFilter("orgid", "in", orgIds);
	}

	/**
	 * 保存临时修改
	 * @param orgid
	 * @param startdate
	 * @param enddate
	 */
	private void saveAdjust(String orgid, String startdate, String enddate){
		try {
			NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
			IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
			IPageCache childPageCache = childPage.getPageCache();
			Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
			Date skssqq = DateUtils.stringToDate(startdate);
			Date skssqz = DateUtils.stringToDate(enddate);
			if(updateMap == null){
				return;
			}
			String updateCellMapStr = childPageCache.get("updateCellMap");
			Map<String, String> updateCellMap = ObjectUtils.isEmpty(updateCellMapStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellMapStr, Map.class);
			for(Map.Entry<String, String> entry : updateCellMap.entrySet()){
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
	 * Upsert per cell: loads the adjustment for org, exact period and cell id, then updates
	 * adjustamount or creates a new record when none exists.
	 */
	private void saveAdjust(String orgid, Date skssqq, Date skssqz, String cellId, BigDecimal value){
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid));
		QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
		QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
		QFilter cellIdFilter = new QFilter("cellid", QCP.equals, cellId);
		QFilter[] filters = {orgFilter,startFilter,endFilter,cellIdFilter};
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(TCVVT_FETCH_ADJUST, "adjustamount",filters);
		if(adjust == null){
			saveNewAdjust(cellId, Long.parseLong(orgid), skssqq, skssqz, value);
		}else {
			adjust.set("adjustamount", value);
			SaveServiceHelper.save(new DynamicObject[]{adjust});
		}
	}

	/**
	 * New adjustment records carry a fixed localized title naming a manual adjustment amount.
	 */
	private void saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
		DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_FETCH_ADJUST));
		adjustObj.set("org", orgid);
		adjustObj.set("cellid", cellId);
		adjustObj.set("skssqq", skssqq);
		adjustObj.set("skssqz", skssqz);
		adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额","AbstractDeclareReportPluginNew_34","taxc-tcvvt"));
		adjustObj.set("adjustamount", value);
		SaveServiceHelper.save(new DynamicObject[]{adjustObj});
	}

	/**
	 * Subclasses can override this to put extra data into the engine model used by one-key
	 * generation.
	 */
	protected EngineModel buildEngineModel(String orgId,String skssqq, String skssqz,String templateType,IPageCache pageCache){
		return new EngineModel(orgId,skssqq,skssqz,templateType,pageCache);
	}
}
