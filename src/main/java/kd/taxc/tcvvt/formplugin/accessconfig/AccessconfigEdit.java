/*
 * Drives the edit form of a data-fetch configuration bill. It narrows the pickers for report type,
 * access project, organization and table, and it updates dependent fields when the account
 * standard, report type or applicable rules change. It blocks a save for a disabled tax
 * organization, and it blocks a second enabled private rule for the same organization, access
 * project and declare type. A save-as runs through the page cache: beforeItemClick raises the
 * savecopy flag, afterDoOperation turns a successful save into a saveCopyId, and
 * afterCreateNewData copies that record into the new one and passes its rule type on to
 * afterBindData. The parent view's page cache can also force the rule type to public or private
 * when data is bound.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * The plugin is its own F7 listener: registerListener attaches it to four basedata fields, and
 * beforeF7Select branches on the field name to add filters.
 */
public class AccessconfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Application key passed to every ResManager.loadKDString call here; it selects the resource
     * set that holds the localized texts.
     */
    private static final String systemType = "taxc-tcvvt";
    private static final String ORG = "org";
    private static final String ACCOUNTSTANDARD = "accountstandard";
    private static final String REPORTTYPE = "reporttype";
    private static final String ACCESSPROJECT = "accessproject";
    private static final String APPLICABLERULES = "applicablerules";
    /**
     * Page-cache key for the id of the record just saved by a save-as; afterDoOperation writes it
     * and afterCreateNewData reads and removes it.
     */
    private static final String SAVECOPYID = "saveCopyId";
    /**
     * Serves both as the toolbar item key and as the page-cache key of the flag "1" that marks the
     * current save as a save-as.
     */
    private static final String SAVECOPY = "savecopy";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String TABLE = "table";
    private static final String ENTRY_ENTITY_KEY = "entryentity";
    /**
     * Page-cache key that carries the source record's rule type from afterCreateNewData to
     * afterBindData, which applies it and removes the key.
     */
    private static final String SAVECOPYID_RULETYPE = "savecopyid_ruletype";

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations beforeF7Select is not called for these fields; table is a
        // column of the entry grid, the others are header fields.
        super.registerListener(e);
        BasedataEdit reporttype = this.getControl(REPORTTYPE);
        reporttype.addBeforeF7SelectListener(this);
        BasedataEdit accessproject = this.getControl(ACCESSPROJECT);
        accessproject.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);

        BasedataEdit table = this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("取数配置", "AccessconfigEdit_0", systemType));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 1、在树状列表下，新增取数配置参照选择框中会计准则或制度、报表类型；
        ListView listView = (ListView) this.getView().getParentView();
        if (!ObjectUtils.isEmpty(listView)) {
            Map<String, ControlFilter> filterMap = listView.getControlFilters().getFilters();
            for (Map.Entry<String, ControlFilter> entry : filterMap.entrySet()) {
                ControlFilter filter = entry.getValue();
                // A filter with no value gives null and clears the field; otherwise only the first
                // selected value is used, e.g. values [101, 102] set 101.
                Object value = ObjectUtils.isEmpty(filter.getValue()) ? null : filter.getValue().get(0);
                if (StringUtil.equalsIgnoreCase(entry.getKey(), "accountstandard.id")) {
                    this.getModel().setValue(ACCOUNTSTANDARD, value);
                } else if (StringUtil.equalsIgnoreCase(entry.getKey(), "reporttype.id")) {
                    this.getModel().setValue(REPORTTYPE, value);
                }
            }
        }
        // 2、会计准则或制度、报表类型 ---> 应用规则赋值
        DynamicObject accountStandard = this.getModel().getDataEntity().getDynamicObject(ACCOUNTSTANDARD);
        DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject(REPORTTYPE);
        this.setApplicablerulesValue(reportType, accountStandard == null ? null : accountStandard.getString("id"));
        // 另存为后使用
        String id = this.getPageCache().get(SAVECOPYID);
        // Present only after a successful save-as on this page; the new record is then filled from
        // the saved one.
        if (StringUtil.isNotBlank(id)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getModel().getDataEntityType());
            // Header fields are set in dependency order, account standard before report type
            // before access project and applicable rules, to match propertyChanged, which clears
            // report type and access project on an account-standard change and rebuilds the entry
            // on an applicable-rules change.
            this.getModel().setValue(ORG, dynamicObject.get(ORG));
            this.getModel().setValue(ACCOUNTSTANDARD, dynamicObject.get(ACCOUNTSTANDARD));
            this.getModel().setValue(REPORTTYPE, dynamicObject.get(REPORTTYPE));
            this.getModel().setValue(ACCESSPROJECT, dynamicObject.get(ACCESSPROJECT));
            this.getModel().setValue(APPLICABLERULES, dynamicObject.get(APPLICABLERULES));
            this.getModel().setValue("ruletype", dynamicObject.get("ruletype"));
            this.getModel().setValue("declaretype", dynamicObject.get("declaretype"));
            //分录
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
            // Removes any rows already there, including a blank row the applicable-rules change
            // may have created, so the entry ends with exactly the source rows in their order.
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
            collection.stream().forEach(o -> {
                // Each source row gets a new row, and that row's index receives the copied column
                // values.
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_KEY);
                getModel().setValue("bizname", o.get("bizname"), rowIndex);
                getModel().setValue(TABLE, o.get(TABLE), rowIndex);
                getModel().setValue("amountfield", o.get("amountfield"), rowIndex);
                getModel().setValue("absolute", o.get("absolute"), rowIndex);
                getModel().setValue("datatype", o.get("datatype"), rowIndex);
                getModel().setValue("datadirection", o.get("datadirection"), rowIndex);
                getModel().setValue("filtercondition", o.get("filtercondition"), rowIndex);
                getModel().setValue("conditionjson", o.get("conditionjson"), rowIndex);
                getModel().setValue("advancedconf", o.get("advancedconf"), rowIndex);
                getModel().setValue("advancedconfjson", o.get("advancedconfjson"), rowIndex);
            });
            // 将原版本的规则类型带入到新增的另存版本规则类型中
            this.getPageCache().put(SAVECOPYID_RULETYPE, dynamicObject.getString("ruletype"));
            // Removing the id means the copy happens once; a later new record on this page starts
            // without it.
            this.getPageCache().remove(SAVECOPYID);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        /*
            另存为的话，将原数据规则类型带入另存的数据中
         */
        String saveCopyIdRuletype = this.getPageCache().get(SAVECOPYID_RULETYPE);
        // Applied once and then removed, so a later bind leaves the user's rule type alone.
        if (StringUtil.isNotEmpty(saveCopyIdRuletype)) {
            this.getModel().setValue("ruletype", saveCopyIdRuletype);
            this.getPageCache().remove(SAVECOPYID_RULETYPE);
        }
        /*
            取数共享
         */
        String tblshare = this.getView().getParentView().getPageCache().get("tblshare");
        if (StringUtil.equalsIgnoreCase(tblshare, "1")) {
            this.getModel().setValue("ruletype", "public");
            this.getView().getParentView().getPageCache().remove("tblshare");
        }
        /*
                修改共享取数为私有取数
             */
        String tblpriuse = this.getView().getParentView().getPageCache().get("tblpriuse");
        if (StringUtil.equalsIgnoreCase(tblpriuse, "1")) {
            this.getModel().setValue("ruletype", "private");
            this.getView().getParentView().getPageCache().remove("tblpriuse");
        }
        // Marks the programmatic changes above as not being user edits, so the freshly bound form
        // does not count as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Both values are read once for every branch, since the report type and access project
        // pickers depend on them.
        DynamicObject accountStandard = (DynamicObject) this.getModel().getValue(ACCOUNTSTANDARD);
        DynamicObject reportType = (DynamicObject) this.getModel().getValue(REPORTTYPE);
        if (StringUtil.equalsIgnoreCase(name, REPORTTYPE)) {
            // Cancelling the event keeps the picker closed until the required field is filled.
            if (null == accountStandard) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“会计准则或制度”。", "AccessconfigEdit_1", systemType));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Keeps only report types whose entry rows list this account standard in sykjzzhzd.
            QFilter accountStandardQ = new QFilter("entryentity.sykjzzhzd", "=", accountStandard.get("id"));
            formShowParameter.getListFilterParameter().getQFilters().add(accountStandardQ);
        } else if (StringUtil.equalsIgnoreCase(name, ACCESSPROJECT)) {
            if (null == accountStandard) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“会计准则或制度”。", "AccessconfigEdit_1", systemType));
                evt.setCancel(true);
                return;
            }
            if (null == reportType) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“报表类型”。", "AccessconfigEdit_2", systemType));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter kjzzhzdQ = new QFilter("kjzzhzd", "=", accountStandard.get("id"));
            QFilter tabletypeQ = new QFilter("tabletype", "=", reportType.get("id"));
            // Both date bounds use the current time, so only projects valid today are offered; a
            // project whose end date was yesterday is excluded.
            QFilter startDateQ = new QFilter("startdate", "<=", new Date());
            QFilter endDateQ = new QFilter("enddate", ">=", new Date());
            // isleafQ is added to the list filter only, so the tree still shows parent nodes while
            // only leaf projects can be picked.
            QFilter isleafQ = new QFilter("isleaf", "=", true);
            //自定义树形控件获取数据设置控制条件
            formShowParameter.getTreeFilterParameter().getQFilters().add(kjzzhzdQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(tabletypeQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(endDateQ);
            //基础资料列表页设置过滤条件
            formShowParameter.getListFilterParameter().getQFilters().add(kjzzhzdQ);
            formShowParameter.getListFilterParameter().getQFilters().add(tabletypeQ);
            formShowParameter.getListFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(endDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(isleafQ);
        } else if (StringUtil.equalsIgnoreCase(name, ORG)) {
            // Limits the picker to tax organizations the current user has permission for; the tree
            // and the list get the same id filter.
            List<Long> ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter idQFilter = new QFilter("id", "in", ids);
            formShowParameter.getTreeFilterParameter().getQFilters().add(idQFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        } else if (StringUtil.equalsIgnoreCase(name, TABLE)) {
            // Tables are filtered by the applicable rule currently set; a table qualifies when its
            // peekrule values include this rule's id.
            Long id = this.getModel().getDataEntity().getLong("applicablerules.id");
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=", id);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Report type and access project depend on the account standard, so both are cleared when
        // it changes.
        if (StringUtil.equalsIgnoreCase(ACCOUNTSTANDARD, name)) {
            this.getModel().setValue(REPORTTYPE, "");
            this.getModel().setValue(ACCESSPROJECT, "");
        } else if (StringUtil.equalsIgnoreCase(REPORTTYPE, name)) {
            this.getModel().setValue(ACCESSPROJECT, "");
            // Only the first entry of the change set is read; a non-null new report type looks up
            // the matching applicable rule, and a cleared one clears it.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (null != newValue) {
                DynamicObject accountStandard = this.getModel().getDataEntity().getDynamicObject(ACCOUNTSTANDARD);
                DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject(REPORTTYPE);
                this.setApplicablerulesValue(reportType, accountStandard.getString("id"));
            } else {
                this.setApplicablerulesValue(null, null);
            }
        }
        // A separate if rather than else-if: entry tables are picked per applicable rule (see the
        // table branch of beforeF7Select), so a new rule discards all rows and leaves one empty
        // row.
        if (StringUtil.equalsIgnoreCase(APPLICABLERULES, name)) {
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY_KEY, 1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only Save is handled; the flag is removed after every save result, so a failed save-as
        // does not leave it set for the next save.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess() && StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY), "1")) {
                List<Object> ids = result.getSuccessPkIds();
                // The first successful primary key becomes the source for the copy, and isSuccess
                // records that the save-as saved.
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess", "1");
            }
            this.getPageCache().remove(SAVECOPY);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both buttons run the same checks before saving; a failed check cancels the click.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), SAVECOPY)) {
            this.getPageCache().put(SAVECOPY, "1");
            this.checkFailedTip(evt);
        } else if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_save")) {
            // A save-as that its checks cancelled leaves no flag for this plain save.
            this.getPageCache().remove(SAVECOPY);
            this.checkFailedTip(evt);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For Donothing operations, the operation is cancelled when the focused entry row has no
        // table chosen, e.g. the empty row left after an applicable-rules change.
        if (args.getSource() instanceof Donothing) {
            ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity = this.getControl(ENTRY_ENTITY_KEY);
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue(TABLE, focusRow);
            if (tabletype == null) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A custom parameter setnull equal to "true", in any letter case, clears the organization
        // before data is bound.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object setNull = customParams.get("setnull");
        if (setNull != null && "true".equalsIgnoreCase(setNull.toString())) {
            this.getModel().setValue(ORG, null);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Action ids are "setadvancedconf" plus an optional suffix that names a parallel entry and
        // its fields, e.g. "setadvancedconf2" writes advancedconf2 and advancedconfjson2 on the
        // current row of entryentity2; an empty suffix targets entryentity. Null return data
        // changes nothing.
        if (evt.getActionId().startsWith("setadvancedconf")) {
            String entitySuffix = evt.getActionId().replace("setadvancedconf", "");
            Map<String, Object> filterData = (Map) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
                getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
                getModel().setValue("advancedconfjson" + entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
            }
        }
    }
    /**
     * Runs on a save or save-as click; a failing check shows a message and cancels the click, and
     * the early return means a disabled organization skips the duplicate-rule query.
     */
    private void checkFailedTip(BeforeItemClickEvent evt) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (null != org && !TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgId(org.getLong("id"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已禁用，请启用再保存。", "AccessconfigEdit_3", systemType), org.getString("name")));
            evt.setCancel(true);
            return;
        }
        //创建组织取数项目申报类型相同时，自用规则不允许同时启用多条
        if (StringUtil.equalsIgnoreCase(getModel().getDataEntity().getString("ruletype"), "private")) {
            Object orgId = getModel().getDataEntity().get("org.id");
            Object accessprojectId = getModel().getDataEntity().get("accessproject.id");
            QFilter orgQ = new QFilter("org", "=", orgId);
            QFilter accessprojectQ = new QFilter("accessproject", "=", accessprojectId);
            QFilter statusQ = new QFilter("enable", "=", true);
            QFilter ruletypeQ = new QFilter("ruletype", "=", "private");
            // Excludes the record itself, so re-saving an existing enabled rule does not clash
            // with its own stored row.
            QFilter idQ = new QFilter("id", "!=", getModel().getDataEntity().get("id"));

            String declareType = getModel().getDataEntity().getString("declaretype");


            // e.g. "A,B" gives ["A", "B"], and each value goes into the declaretype filter.
            String[] declareTypes = declareType.split(",");

            QFilter declareTypeQ = QFilter.ftlikeMultiValue(declareTypes, new String[]{"declaretype"});
            if (QueryServiceHelper.exists("tcvvt_accessconfig", new QFilter[]{statusQ, orgQ, accessprojectQ, ruletypeQ, idQ, declareTypeQ})) {
                this.getView().showErrorNotification(ResManager.loadKDString("创建组织、取数项目和申报类型相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigEdit_4", systemType));
                evt.setCancel(true);
            }

        }

    }

    /**
     * Scans the report type's entry rows and sets applicablerules to presetrule.id for each row
     * whose account standard equals accountStandardId, ignoring case; with several matches the
     * last wins, and with none the field keeps its value. A null report type clears the field.
     */
    private void setApplicablerulesValue(DynamicObject reportType, String accountStandardId) {
        if (null != reportType) {
            DynamicObjectCollection collection = reportType.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
            collection.stream().forEach(o -> {
                if (StringUtil.equalsIgnoreCase(accountStandardId, o.getString("sykjzzhzd.id"))) {
                    getModel().setValue(APPLICABLERULES, o.get("presetrule.id"));
                }
            });
        } else {
            this.getModel().setValue(APPLICABLERULES, null);
        }
    }
}
