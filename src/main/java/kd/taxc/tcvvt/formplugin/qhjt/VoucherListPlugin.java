/*
 * Drives the voucher list (tcvvt_voucher): it accepts a year range only when it covers exactly one
 * whole calendar year, and turns that range into an nd_dm equality filter. setFilter caches the
 * merged list filters in the page cache under "filterList", and the export path relies on that
 * cache. Export asks for confirmation with organization and row counts. On Yes, selected rows are
 * written to CSV at once; otherwise a realtime background job is dispatched, and when its progress
 * form closes, the file it produced is downloaded. Other operations open the collection form or
 * the service-flow result list.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.common.constant.PageShowCommon;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.PluginUtil;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class VoucherListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Reads the filter the search panel built for the year field; its own value is the range
        // start, and a nested filter carries the range end.
        QFilter qFilter = args.getSearchClickEvent().getQFilter("year");
        Date dateStart = null;
        if (qFilter != null) {
            // Starts false, so a range with no end date is rejected as well.
            boolean isNotCrossYear = false;
            if (qFilter.getValue() instanceof Date) {
                dateStart = (Date) qFilter.getValue();
            }
            Date dateEnd = null;
            // The first nested filter is taken as the upper bound of the range.
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if (!CollectionUtils.isEmpty(qFilterNests)) {
                dateEnd = (Date) qFilterNests.get(0).getFilter().getValue();
                String cp = qFilterNests.get(0).getFilter().getCP();
                // An exclusive upper bound such as "< 2024-01-01" is moved back one day to
                // 2023-12-31, so the check below can compare against the last day of the year.
                if ("<".equalsIgnoreCase(cp)) {
                    dateEnd = DateUtils.addDay(dateEnd, -1);
                }
            }
            // Passes only when the start is January 1, the end is December 31 and both fall in the
            // same year: 2023-01-01 to 2023-12-31 passes, while 2023-01-01 to 2024-12-31 or
            // 2023-03-01 to 2023-12-31 is rejected.
            if (dateEnd != null) {
                //判断是否跨年
                if (DateUtils.getFirstDateOfYear(dateStart).compareTo(dateStart) == 0 && DateUtils.getFirstDateOfYear(dateStart).compareTo(DateUtils.getFirstDateOfYear(dateEnd)) == 0
                        && DateUtils.getLastDateOfYear(dateEnd).compareTo(dateEnd) == 0
                ) {
                    isNotCrossYear = true;
                }
            }
            if (!isNotCrossYear) {
                throw new KDBizException(ResManager.loadKDString("请选择完整的年度。", "VoucherListPlugin_0", "taxc-tcvvt", new Object[0]));
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // A null filter list is replaced by an empty list for the scan, but the nd_dm filter below
        // is still added to e.getQFilters().
        List<QFilter> qFilters = e.getQFilters() == null ? new ArrayList<>() : e.getQFilters();
        Date dateStart = null;
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            // Every year filter is removed; the last one with a Date value sets the start date.
            if ("year".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof Date) {
                    dateStart = (Date) qFilter.getValue();
                }
                iterator.remove();
            }
        }
        // Without a year range the list is not filtered by year.
        if (dateStart != null) {
            // Keeps only the year of the start date as a string, e.g. 2023-01-01 becomes "2023",
            // matched exactly against nd_dm.
            e.getQFilters().add(new QFilter("nd_dm", QCP.equals, DateUtils.format(dateStart, "yyyy")));
        }
        // Drops a null entry from the merged filters before they are serialized.
        e.getMergeQFilters().remove(null);
        // The Base64 copy is read back by outportcsv and dispatch when no rows are selected; until
        // this runs, the export sees an empty cache.
        getPageCache().put("filterList", SerializationUtils.serializeToBase64(e.getMergeQFilters()));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String operateKey = args.getOperateKey();
        // Operation keys not listed here do nothing in this plugin.
        switch (operateKey) {
            case "collect":
                showModal(args);
                break;
            case "outportcsv":
                outportcsv();
                break;
            case "execresult":
                showExecuteResultBillList(args);
                break;
            default:
                break;
        }
    }

    private void showModal(AfterDoOperationEventArgs args) {
        // The form opens only after the collect operation has succeeded.
        if (args.getOperateKey().equals("collect") && args.getOperationResult().isSuccess()) {
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tcvvt_clique_qcyecollect");
            formshowParameter.setCaption(ResManager.loadKDString("采集数据", "VoucherListPlugin_1", "taxc-tcvvt", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "close" action id comes back through closedCallBack, which only acts on
            // "taskcloseback".
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));

            // 将全局参数传入采集界面
            Map<String, Object> param = new HashMap<>(12);
            // Only the first organization value of the list's org filter is passed to the
            // collection form.
            final List<Object> orgs = this.getControlFilters().getFilter("org.id");
            if(orgs !=null&& orgs.size()>0){
                param.put("org",orgs.get(0));
            }
            param.put("entityId","tcvvt_voucher");
            formshowParameter.setCustomParams(param);

            formshowParameter.setCustomParam("orgFuncId", "10");
            formshowParameter.setCustomParam("orgViewSchemeNumber", "10");
            getView().showForm(formshowParameter);
        }
    }

    private void outportcsv() {
        BillList billlist = this.getControl("billlistap");
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("outportcsv", this);
        QFilter filter = null;
        // An empty list still asks for confirmation, with a zero count; confirmCallBack then
        // reports that there is nothing to export.
        if (billlist.getCurrentListAllRowCollection().size() == 0) {
            this.getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "VoucherListPlugin_2", "taxc-tcvvt", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            return;
        }
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

        if (CollectionUtils.isNotEmpty(selectedRows)) {
            // Duplicate primary keys are removed, and the organizations of the selected vouchers
            // give the first count in the message.
            List<Object> pkIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
            List<Long> orgIds = QhjtCommonBusiness.queryOrgIdsByVoucherFilters(new QFilter[]{new QFilter("id", QCP.in, pkIds)});
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？", "VoucherListPlugin_3", "taxc-tcvvt", new Object[0]), orgIds.size(), selectedRows.size()), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else {
            //点开查询面板点击确认查询
            if (StringUtil.isEmpty(this.getPageCache().get("filterList"))) {
                this.getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "VoucherListPlugin_2", "taxc-tcvvt", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                return;
            }
            List<QFilter> cachedFilters = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("filterList"));
            for (QFilter qf : cachedFilters) {
                // The cached filters are folded into one filter with and, starting from the first
                // one.
                if (filter != null) {
                    filter.and(qf);
                } else {
                    filter = qf;
                }
            }

            // Counts the matching vouchers with an aggregate query instead of loading the rows.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvvt_voucher", "count(id) as total", new QFilter[]{filter});
            List<Long> orgIds = QhjtCommonBusiness.queryOrgIdsByVoucherFilters(new QFilter[]{filter});
            // The count is cached so dispatch can pass it to the background job as "datacount".
            this.getPageCache().put("datacount", String.valueOf(dynamicObject.getLong("total")));
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？", "VoucherListPlugin_3", "taxc-tcvvt", new Object[0]), orgIds.size(), dynamicObject.getLong("total")), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The base handler runs first, and only a Yes answer to the outportcsv confirmation starts
        // an export.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equalsIgnoreCase("outportcsv", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billlist = this.getControl("billlistap");
            // Organization ids and their names are looked up from the selected rows; the direct
            // CSV export uses both.
            List<Object> pkIds = Arrays.stream(billlist.getSelectedRows().getPrimaryKeyValues()).distinct().collect(Collectors.toList());
            List<Long> orgIds = QhjtCommonBusiness.queryOrgIdsByVoucherFilters(new QFilter[]{new QFilter("id", QCP.in, pkIds)});
            Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
            //获取过滤项列表和排序项
            QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            //无数据时提示错误
            if (billlist.getCurrentListAllRowCollection().size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可导出的数据。", "VoucherListPlugin_4", "taxc-tcvvt", new Object[0]));
                return;
            }
            //勾选了单据时，按勾选的单据导出
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
                // Selected rows are exported right away from this request, filtered by their
                // primary keys.
                ExportUtil.downloadKjGroupCsvFile("tcvvt_voucher", filter, this.getView(), queryBuilder.getOrderBys(), orgMap, orgIds);
            } else {
                //点开查询面板点击确认查询
                if (StringUtil.isEmpty(this.getPageCache().get("filterList"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("查询条件为空。", "VoucherListPlugin_5", "taxc-tcvvt", new Object[0]));
                    return;
                }
                // Without a selection, the export runs as a background job, because the filtered
                // set can be far larger.
                this.dispatch();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the progress form opened by dispatch uses this action id.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());

        }

    }

    private void taskCallBack(Object returnData) {
        // Closing the progress form without a result returns null, and nothing is downloaded.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            // The download only starts when the job has ended with data: JSON carrying a "url"
            // entry, which is appended to the attachment download path.
            if (result.containsKey("taskinfo")) {
                // The "taskinfo" entry holds the job's TaskInfo as a JSON string.
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // A job that has not ended, or has ended with no data, starts no download.
                    if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                        Map<String, Object> paramData = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                        String url = RequestContext.get().getClientFullContextPath() + "/attachment/download.do?path=" + paramData.get("url");
                        this.getView().download(url);
                    }
                }
            }
        }
    }

    private void dispatch() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("tcvvt");
        // A realtime job starts at once instead of waiting for a schedule.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("tcvvt-export-csv");
        // A new random id is created on each dispatch, so repeated exports do not share a job id.
        jobInfo.setId(UUID.randomUUID().toString());
        // The scheduler loads the task class by this name and gives it the params below.
        jobInfo.setTaskClassname("kd.taxc.tcvvt.common.task.CsvTask");

        Map<String, Object> params = new HashMap<>();
        BillList billlist = this.getControl("billlistap");
        QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
        // The cached filters are combined the same way as in outportcsv, but here only to find the
        // organizations involved.
        List<QFilter> cachedFilters = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("filterList"));
        QFilter filter = null;
        for (QFilter qf : cachedFilters) {
            if (filter != null) {
                filter.and(qf);
            } else {
                filter = qf;
            }
        }
        List<Long> orgIds = QhjtCommonBusiness.queryOrgIdsByVoucherFilters(new QFilter[]{filter});
        Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
        // The task receives the list's current query-builder filters, serialized to Base64, as its
        // own "filterList".
        params.put("filterList", SerializationUtils.serializeToBase64(queryBuilder.getFilters()));
        // This is the count cached by outportcsv; it is null if that step never stored one.
        params.put("datacount", getPageCache().get("datacount"));
        params.put("orgIds", orgIds);
        params.put("orgMap", orgMap);
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        // Shows the job progress form; when it closes, closedCallBack receives "taskcloseback"
        // with the task result.
        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    private void showExecuteResultBillList(AfterDoOperationEventArgs args) {
        // Acts only when the operation source is a Donothing operation with the key execresult.
        if ((args.getSource() instanceof Donothing) && Objects.equals("execresult", ((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("execresulttype", "KDflow_CliqueVoucherSyncStream(IERP-IERP)");
            // Opens the isc_sf_proc_inst list in a new main tab, with the flow name passed as the
            // execresulttype custom parameter.
            PageShowCommon.showServiceFlowBillList(ShowType.MainNewTabPage, "isc_sf_proc_inst", getView(), customParams, null);
        }

    }
}
