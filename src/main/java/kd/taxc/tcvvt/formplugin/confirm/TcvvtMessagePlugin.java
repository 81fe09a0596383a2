/*
 * Prepares a report-selection list shown inside a parent page. Before data binding, it limits the
 * bill list to check reports of the requested template type and sets each row's icon. It then
 * preselects rows from the JSON id list passed in the show parameters, and copies period,
 * organization and type parameters, plus values cached by the parent page, into the model.
 * setSelectedItem calls setValidSelectList to get the rows before filtering the list, and writes a
 * corrected selection back to the parent model when needed. In view mode the card selector is
 * hidden and the query is limited to the already selected ids.
 */
package kd.taxc.tcvvt.formplugin.confirm;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TcvvtMessagePlugin extends AbstractFormPlugin {

	/*
	 * 加载数据前
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The list filter and selection are set before binding so the first render shows only
		// valid reports; model fields are filled afterwards from the same custom parameters.
		BillList billlistap = this.getControl("billlistap");
		setSelectedItem(billlistap);
		initCommonData();
	}


	/**
	 * 重置选择条目
	 */
	private void setSelectedItem(BillList billlistap) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A missing operation_status counts as edit, so the card selector stays visible unless
		// VIEW is passed, compared case-insensitively.
		String operationStatus = customParams.get("operation_status") != null ? customParams.get("operation_status").toString() : OperationStatus.EDIT.name();
		if (OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
			this.getView().setVisible(false, new String[] { "cardselectorap" });
		}
		// selectids arrives as a JSON array string such as "[101,102]" and is parsed into Longs;
		// an absent or empty value leaves an empty list.
		String newListSelected = customParams.get("selectids") != null ? (String) customParams.get("selectids") : "";
		List<Long> selectedIds = new ArrayList<Long>();
		if (StringUtil.isNotEmpty(newListSelected)) {
			selectedIds = SerializationUtils.fromJsonStringToList(newListSelected, Long.class);
		}
		//设置有效报表列表
		List<DynamicObject> dynamicObjects = setValidSelectList(selectedIds, operationStatus);
		List<Long> idList = dynamicObjects.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
		// The list is filtered to exactly the queried report ids; if the query returned nothing,
		// the filter uses an empty id list.
		QFilter idFilter = new QFilter("id", QCP.in, idList);

		billlistap.setFilter(idFilter);
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

		// 已选报表id不全在有效报表列表中时，默认前2条为已选择
		if (!idList.containsAll(selectedIds)&& ObjectUtils.isNotEmpty(idList)) {
			selectedIds = idList.subList(0, Math.min(2, idList.size()));
			this.getView().getParentView().getModel().setValue("selectids", SerializationUtils.toJsonString(selectedIds));
		}
		// Rows are preselected only when at least one valid report exists.
		if (ObjectUtils.isNotEmpty(idList)) {
			for (Long newListSelectedId : selectedIds) {
				listSelectedRowCollection.add(new ListSelectedRow(newListSelectedId));
			}
			billlistap.putSelectedRows(listSelectedRowCollection);
		}
	}

	/**
	 * 查询有效报表并设置列表图标
	 */
	private List<DynamicObject> setValidSelectList(List<Long> selectedIds, String operationStatus) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String templateType = customParams.get("templateType") != null ? customParams.get("templateType").toString() : null;
		DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		// Returns empty when there is neither a template type nor any entry row, so the caller
		// filters the list to an empty id set.
		if (StringUtil.isEmpty(templateType) && entryentity.size() == 0) {
			return new ArrayList<DynamicObject>();
		}
		QFilter filter = new QFilter("type", QCP.equals, templateType);
		// In view mode only the selected reports are queried and listed; in edit mode every report
		// of the type is listed.
		if (CollectionUtils.isNotEmpty(selectedIds) && OperationStatus.VIEW.name().equalsIgnoreCase(operationStatus)) {
			filter.and(new QFilter("id", QCP.in, selectedIds));
		}
		// Ordering by id fixes the row index used for icons and decides which two rows become the
		// default selection.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_check_report", "iconsurl,mainname,introname,id", new QFilter[] { filter }, "id");
		BillList billlistap = this.getControl("billlistap");
		// Query row index i is used as the list row index for the imageap6 image source, which
		// relies on the list showing rows in the same id order.
		for (int i = 0; i < dynamicObjects.size(); i++) {
			Map<String, Object> propertiesMap = new HashMap<String, Object>(8);
			Map<String, Object> controlProperties = new HashMap<String, Object>(8);
			propertiesMap.put("src", dynamicObjects.get(i).getString("iconsurl"));
			controlProperties.put("imageap6", propertiesMap);
			billlistap.setCustomProperties(billlistap.getKey(), i, controlProperties);
		}
		return dynamicObjects;
	}

	/**
	 * 根据页面参数和父页面缓存初始化数据
	 */
	private void initCommonData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// orgid defaults to "0", and reporttype, type and templateid default to empty strings; a
		// missing date string stays null before conversion.
		String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
		String startDate = customParams.get("skssqq") != null ? (String) customParams.get("skssqq") : null;
		String endDate = customParams.get("skssqz") != null ? (String) customParams.get("skssqz") : null;
		String reporttype = customParams.get("reporttype") != null ? (String) customParams.get("reporttype") : "";
		String type = customParams.get("type") != null ? (String) customParams.get("type") : "";
		String templateid = customParams.get("templateid") != null ? (String) customParams.get("templateid") : "";
		Date start = DateUtils.stringToDate(startDate);
		Date end = DateUtils.stringToDate(endDate);
		this.getModel().setValue("startdate", start);
		this.getModel().setValue("enddate", end);
		this.getModel().setValue("reporttype", reporttype);
		this.getModel().setValue("orgid", orgid);
		this.getModel().setValue("status", "1"); // # 默认启用状态
		// These values come from the parent page's cache, so the parent must have filled
		// cache_accountingstandards, cache_newrule and cache_registeraddress; a missing accounting
		// standard becomes 0, and the other two are set as read.
		IPageCache pageCache = this.getView().getParentView().getPageCache();
		/* 会计准则、新规则、注册地址 */
		this.getModel().setValue("accountingstandards", ObjectUtils.isNotEmpty(pageCache.get("cache_accountingstandards")) ? Long.parseLong(pageCache.get("cache_accountingstandards")) : 0);
		this.getModel().setValue("newrule", pageCache.get("cache_newrule"));
		this.getModel().setValue("registeraddress", pageCache.get("cache_registeraddress"));
		this.getModel().setValue("type", type);
		this.getModel().setValue("templateid", templateid);
	}

}
