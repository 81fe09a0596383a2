/*
 * Drives a bill form that configures data-fetch rules. It narrows the F7 pickers, blocks a save
 * when the org is unusable or a private rule is duplicated, and supports a save-and-copy flow.
 * Save-and-copy runs across several events that share the page cache: beforeItemClick sets the
 * savecopy flag, afterDoOperation turns a successful save into the saved record id,
 * afterCreateNewData copies that record's header and entry rows into the new bill and caches its
 * ruletype, and afterBindData writes that ruletype back and clears it. Org choices come from
 * eligibleOrg, which keeps only the permitted orgs that mergeTaxOrgIds does not drop.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * Listens for F7 selection on its own accessproject, org and table fields, registered in
 * registerListener.
 */
public class AccessconfigQhPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * App key passed to ResManager.loadKDString so each prompt resolves from this app's resources.
     */
    private static final String systemType = "taxc-tcvvt";
    private static final String ORG = "org";
    private static final String ACCESSPROJECT = "accessproject";
    private static final String APPLICABLERULES = "applicablerules";
    /**
     * Page-cache key holding the pk of the record just saved through save-and-copy;
     * afterCreateNewData reads it and then removes it.
     */
    private static final String SAVECOPYID = "saveCopyId";
    /**
     * Page-cache flag set to "1" only while a save-and-copy click is in progress.
     */
    private static final String SAVECOPY = "savecopy";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String TABLE = "table";
    private static final String ENTRY_ENTITY_KEY = "entryentity";
    /**
     * Page-cache key that carries the copied record's ruletype from afterCreateNewData to
     * afterBindData.
     */
    private static final String SAVECOPYID_RULETYPE = "savecopyid_ruletype";
    /**
     * Bill number of the datasource peek rule that beforeBindData puts into applicablerules.
     */
    private static final  String RULE_QHJT = "RULE-QHJT-001";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same listener serves all three fields; beforeF7Select branches on the property name.
        BasedataEdit accessproject  = this.getControl(ACCESSPROJECT);
        accessproject.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit table  = this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("取数配置","AccessconfigQhPlugin_0",systemType,new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The key is present only after a successful save-and-copy; on an ordinary new bill it is
        // absent and nothing is copied.
        String id = this.getPageCache().get(SAVECOPYID);
        if(StringUtil.isNotBlank(id)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getModel().getDataEntityType());
            this.getModel().setValue(ORG, dynamicObject.get(ORG));
            this.getModel().setValue(ACCESSPROJECT, dynamicObject.get(ACCESSPROJECT));
            this.getModel().setValue(APPLICABLERULES, dynamicObject.get(APPLICABLERULES));
            this.getModel().setValue("ruletype", dynamicObject.get("ruletype"));
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
            // Existing rows are cleared first, so the copied rows are the only ones and keep the
            // source order; each gets a fresh row index from createNewEntryRow.
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
            collection.stream().forEach(o -> {
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_KEY);
                this.getModel().setValue("bizname", o.get("bizname"), rowIndex);
                this.getModel().setValue(TABLE, o.get(TABLE), rowIndex);
                this.getModel().setValue("amountfield", o.get("amountfield"), rowIndex);
                this.getModel().setValue("absolute", o.get("absolute"), rowIndex);
                this.getModel().setValue("datatype", o.get("datatype"), rowIndex);
                this.getModel().setValue("datadirection", o.get("datadirection"), rowIndex);
                this.getModel().setValue("filtercondition", o.get("filtercondition"), rowIndex);
                this.getModel().setValue("conditionjson", o.get("conditionjson"), rowIndex);
                this.getModel().setValue("advancedconf", o.get("advancedconf"), rowIndex);
                this.getModel().setValue("advancedconfjson", o.get("advancedconfjson"), rowIndex);
                this.getModel().setValue("jsbl", o.get("jsbl"), rowIndex);
                this.getModel().setValue("exratejson", o.get("exratejson"), rowIndex);
            });
            // ruletype is stashed as a string so afterBindData can set it again once binding has
            // run.
            this.getPageCache().put(SAVECOPYID_RULETYPE, dynamicObject.getString("ruletype"));
            // Removing the id means a later new bill on this page starts blank instead of copying
            // again.
            this.getPageCache().remove(SAVECOPYID);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Looks up the rule by bill number, selecting only id; if no rule has that number,
        // applicablerules keeps whatever value it had.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id",
                new QFilter[] {new QFilter("billno", "=", RULE_QHJT)});
        if (dynamicObject != null) {
            this.getModel().setValue(APPLICABLERULES, dynamicObject.getLong("id"));
        }

        // A caller can pass the custom param setnull with the value "true", in any letter case, to
        // open the form with the org cleared.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object setNull = customParams.get("setnull");
        if(setNull!=null&&"true".equalsIgnoreCase(setNull.toString())){
            this.getModel().setValue(ORG,null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 回填 afterCreateNewData 中缓存的 ruletype
        String saveCopyIdRuletype = this.getPageCache().get(SAVECOPYID_RULETYPE);
        if (StringUtil.isNotEmpty(saveCopyIdRuletype)){
            this.getModel().setValue("ruletype", saveCopyIdRuletype);
            // 只用获取一次，后面用不上
            this.getPageCache().remove(SAVECOPYID_RULETYPE);
        }
        // Flags left in the parent view's page cache choose the rule type once, and each is
        // removed after use; if both are "1", private wins because it is applied last.
        if (StringUtil.equalsIgnoreCase(this.getView().getParentView().getPageCache().get("tblshare"),"1")) {
            this.getModel().setValue("ruletype", "public");
            this.getView().getParentView().getPageCache().remove("tblshare");
        }
        if (StringUtil.equalsIgnoreCase(this.getView().getParentView().getPageCache().get("tblpriuse"),"1")) {
            this.getModel().setValue("ruletype", "private");
            this.getView().getParentView().getPageCache().remove("tblpriuse");
        }
        // Marks the model unchanged so the values set by these events do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, ACCESSPROJECT)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // A project is valid if the start of today falls in [validfrom, validto], with a null
            // validto meaning open-ended; for example, a validto of yesterday fails both branches
            // of the or and is hidden.
            Date dayFirst = DateUtils.getDayFirst(new Date());
            QFilter startDateQ = new QFilter("validfrom", "<=", dayFirst);
            QFilter endDateQ = new QFilter("validto", ">=", dayFirst).or("validto", "=", null);
            // The same filters go into both the tree and the list, so neither view shows expired
            // projects.
            formShowParameter.getTreeFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(endDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(endDateQ);
        } else if (StringUtil.equalsIgnoreCase(name, ORG)) {
            DynamicObjectCollection col = eligibleOrg();
            // When eligibleOrg returns null the id list is empty, so the in filter matches no org.
            List<Long> ids = col == null ? new ArrayList<>() : col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter idQFilter = new QFilter("id", "in", ids);
            formShowParameter.getTreeFilterParameter().getQFilters().add(idQFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        } else if (StringUtil.equalsIgnoreCase(name, TABLE)) {
            // Tables are limited to those whose multi-valued peekrule includes the current
            // applicable rule.
            Long id = this.getModel().getDataEntity().getLong("applicablerules.id");
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=", id);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // Only a successful save started by the save-and-copy button records an id, and the
            // first success pk is taken as the copy source.
            if (result.isSuccess() && StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY), "1")) {
                List<Object> ids = result.getSuccessPkIds();
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess","1");
            }
            // The flag is removed whether or not the save succeeded, so it never outlives one
            // save.
            this.getPageCache().remove(SAVECOPY);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both buttons run checkFailedTip, which cancels the click when the org check or the
        // private-rule check fails.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), SAVECOPY)) {
            this.getPageCache().put(SAVECOPY, "1");
            checkFailedTip(evt);
        } else if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_save")){
            // A save-as that its checks cancelled leaves no flag for this plain save.
            this.getPageCache().remove(SAVECOPY);
            checkFailedTip(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Any Donothing operation is cancelled when the focused entry row has no table chosen.
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            donothing.getOperateKey();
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
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id carries an entry suffix after setadvancedconf. For example,
        // setadvancedconf2 writes advancedconf2 and advancedconfjson2 on the current row of
        // entryentity2, and an empty suffix targets entryentity itself.
        if (evt.getActionId().startsWith("setadvancedconf")) {
            String entitySuffix = evt.getActionId().replace("setadvancedconf", "");
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // Null return data leaves the row untouched.
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + entitySuffix);
                this.getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
                this.getModel().setValue("advancedconfjson"+ entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
            }
        }
    }

    /**
     * Runs two checks in order and stops at the first that cancels: the chosen org must have a tax
     * org according to TcvvtTaxOrgCommonBusiness, and a private rule must not clash with another
     * enabled private config.
     */
    private void checkFailedTip(BeforeItemClickEvent evt){
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (null != org && !TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgId(org.getLong("id"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已禁用，请启用再保存。","AccessconfigQhPlugin_1",systemType,new Object[0]), org.getString("name")));
            evt.setCancel(true);
            return;
        }
        // Another enabled private record with the same org and access project, excluding this
        // record's own id, makes the save an error; public rules skip this check.
        if (StringUtil.equalsIgnoreCase(this.getModel().getDataEntity().getString("ruletype"), "private")) {
            Object orgId =this.getModel().getDataEntity().get("org.id");
            Object accessprojectId =this.getModel().getDataEntity().get("accessproject.id");
            QFilter orgQ = new QFilter("org", "=", orgId);
            QFilter accessprojectQ = new QFilter("accessproject", "=", accessprojectId);
            QFilter statusQ = new QFilter("enable", "=", true);
            QFilter ruletypeQ = new QFilter("ruletype", "=", "private");
            QFilter idQ = new QFilter("id", "!=", this.getModel().getDataEntity().get("id"));
            if (QueryServiceHelper.exists("tcvvt_qh_accessconfig", new QFilter[]{statusQ, orgQ, accessprojectQ, ruletypeQ, idQ})) {
                this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请修改。","AccessconfigQhPlugin_2",systemType,new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns the permitted orgs minus those that mergeTaxOrgIds drops with status 3, filtering
     * the fetched collection in place; returns null when no permitted org is found.
     */
    protected DynamicObjectCollection eligibleOrg() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        if (null != col && !col.isEmpty()) {
            List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            orgList = mergeTaxOrgIds(orgList, "3");
            List<Long> finalOrgList = orgList;
            // finalOrgList exists because the lambda needs an effectively final variable, and
            // orgList is reassigned above.
            col.removeIf(o -> !finalOrgList.contains(o.getLong("id")));
            return col;
        }
        return null;
    }

    /**
     * Status 2 becomes 1 and 3 becomes 0 before querying; any other value is used as given.
     */
    public static List<Long> mergeTaxOrgIds(List<Long> idList, String status) {
        if(StringUtils.equals(status, "2")){
            status = "1";
        }
        if(StringUtils.equals(status, "3")){
            status = "0";
        }
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter orgFilter = new QFilter("org.id", "in", idList);
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1"); //获取非纳税人组织
        // An org is dropped if any of its bastax_taxorg rows has the mapped status or is not a
        // taxpayer.
        DynamicObjectCollection collection = QueryServiceHelper.query(BASTAX_TAXORG, "id,org.id as orgid", new QFilter[]{orgFilter, statusFilter.or(nsQFilter)});
        // Orgs without a tax org row are kept, and input order is preserved. For example, with
        // idList [10,20,30], a row for 20 with status 0, and a row for 30 with status 1 and
        // istaxpayer 1, status 3 gives [10,30].
        List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
        //orgId-disabledOrgList
        return idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());
    }
}
