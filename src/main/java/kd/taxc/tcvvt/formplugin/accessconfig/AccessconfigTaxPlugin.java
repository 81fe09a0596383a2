/*
 * Backs the data-fetch configuration bill form: it narrows lookups by report type, applicable
 * rule, permitted tax organisations and chosen data-source table, keeps the project caliber and
 * the second detail entry in line with the report type, and checks entries before saving.
 * Save-and-copy runs through the page cache: beforeItemClick sets "savecopy", afterDoOperation
 * turns a successful save into "saveCopyId", and afterCreateNewData loads that record, copies its
 * header and both entry grids, and leaves its rule type for afterBindData. A report-type change
 * picks a default rule through relateMap and may ask for confirmation, with "oldValue" in the page
 * cache holding the previous type until confirmCallBack answers.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

public class AccessconfigTaxPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Resource project id passed to every ResManager.loadKDString call in this class.
     */
    private static final String systemType = "taxc-tcvvt";
    private static final String ORG = "org";
    private static final String ACCESSPROJECT = "accessproject";
    private static final String APPLICABLERULES = "applicablerules";
    /**
     * Page-cache key holding the primary key of the record just saved by save-and-copy;
     * afterCreateNewData reads it and then removes it.
     */
    private static final String SAVECOPYID = "saveCopyId";
    /**
     * Used both as the toolbar item key and as the page-cache flag key; the flag is "1" from the
     * click until the save finishes.
     */
    private static final String SAVECOPY = "savecopy";
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    private static final String TABLE = "table";
    private static final String PROJECTCALIBER = "projectcaliber";
    private static final String ENTRY_ENTITY_KEY = "entryentity";
    private static final String ENTRY_ENTITY_KEY_1 = "entryentity1";
    /**
     * Page-cache key carrying the copied record's rule type from afterCreateNewData to
     * afterBindData.
     */
    private static final String SAVECOPYID_RULETYPE = "savecopyid_ruletype";

    /**
     * Field keys of the second detail entry (entryentity1); the first entry uses the same names
     * without the trailing 1.
     */
    private static final String KEY_CONDITIONJSON = "conditionjson1";
    private static final String KEY_FILTERCONDITION = "filtercondition1";
    private static final String RULE_QHJT = "RULE-QHJT-001";

    private static final String TAX ="tax";
    private static final String FINANCE ="finance";
    private static final String PRODUCT ="product";
    private static final String QYJQDCB ="qyjqdcb";
    private static final String RULE_ZDSYBS_X01="RULE-ZDSYBS-X01";
    private static final String RULE_ZDSYBS_X02="RULE-ZDSYBS-X02";
    private static final String RULE_ZDSYBS_X03="RULE-ZDSYBS-X03";
    private static final String RULE_ZDSYBS_X04="RULE-ZDSYBS-X04";
    private static final String REPORT_TYPE="reporttype";

    /**
     * Maps a report-type value to the billno of a row in tctb_datasource_peek_rule;
     * propertyChanged uses it to choose the default applicable rule, e.g. "product" resolves to
     * RULE-ZDSYBS-X02. A report type missing from the map yields a null billno filter value.
     */
    public static Map<String, String> relateMap = new HashMap<String, String>(4);

    static {
        relateMap.put(TAX,RULE_ZDSYBS_X01);
        relateMap.put(PRODUCT,RULE_ZDSYBS_X02);
        relateMap.put(FINANCE,RULE_ZDSYBS_X03);
        relateMap.put(QYJQDCB,RULE_ZDSYBS_X04);
    }

    /**
     * Routes F7 lookups for five fields to beforeF7Select: the fetch project, organisation, both
     * table fields and amountfield1 of the second entry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置控件注册校验事件
        BasedataEdit accessproject = this.getControl(ACCESSPROJECT);
        accessproject.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);
        BasedataEdit table1 = this.getControl("table1");
        table1.addBeforeF7SelectListener(this);
        BasedataEdit amountfield = this.getControl("amountfield1");
        amountfield.addBeforeF7SelectListener(this);
    }

    /**
     * 打开表单时，设置表单标题
     * 
     * @param e 打开表单事件 preOpenForm
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs before the form opens and sets its caption from resource key
        // AccessconfigTaxPlugin_0.
        super.preOpenForm(e);
        e.getFormShowParameter()
            .setCaption(ResManager.loadKDString("取数配置", "AccessconfigTaxPlugin_0", systemType));
    }

    /**
     * 创建新数据时，带入组织并处理保存并复制的数据
     * 
     * @param e 新建数据事件 afterCreateNewData
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // When the bill is opened from a list, the list's control filters are scanned and the
        // first value of the "org.id" filter becomes the new record's organisation; isupgrade is
        // set to "1" only on this path.
        ListView listView = (ListView)this.getView().getParentView();
        if(!ObjectUtils.isEmpty(listView)){
            //从组织维度而来的新增，设置新增的数据组织
            Map<String, ControlFilter> filterMap = listView.getControlFilters().getFilters();
            Iterator<Map.Entry<String, ControlFilter>> entries = filterMap.entrySet().iterator();
            ControlFilter filter;
            Object value;
            while (entries.hasNext()) {
                Map.Entry<String, ControlFilter> entry = entries.next();
                filter = entry.getValue();
                // A filter with no values yields null, so an empty org filter clears the
                // organisation.
                value = ObjectUtils.isEmpty(filter.getValue())? null:filter.getValue().get(0);
                if(StringUtil.equalsIgnoreCase(entry.getKey(),"org.id")){
                    this.getModel().setValue(ORG, value);
                }
            }
            this.getModel().setValue("isupgrade","1");
        }
        //判断追加项目口径
        setProjectcaliber(this.getView());
        // The copy branch runs only after afterDoOperation stored a saved id, i.e. after a
        // successful save started from the savecopy button.
        String id = this.getPageCache().get(SAVECOPYID);
        if(StringUtil.isNotBlank(id)){

            // Reloads the just-saved record by primary key using this form's own entity type, then
            // copies its header fields one by one.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getModel().getDataEntityType());
            this.getModel().setValue(ORG,dynamicObject.get(ORG));
            this.getModel().setValue(REPORT_TYPE,dynamicObject.get(REPORT_TYPE));
            this.getModel().setValue(ACCESSPROJECT,dynamicObject.get(ACCESSPROJECT));
            this.getModel().setValue(PROJECTCALIBER, dynamicObject.get(PROJECTCALIBER));
            this.getModel().setValue(APPLICABLERULES,dynamicObject.get(APPLICABLERULES));
            this.getModel().setValue("ruletype",dynamicObject.get("ruletype"));
            this.getModel().setValue("isupgrade",dynamicObject.get("isupgrade"));
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
            DynamicObjectCollection collection1 = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_KEY_1);
            // Existing rows in both entries are removed first so copied rows replace any default
            // rows instead of being appended after them.
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY_1);
            // Each source row gets a fresh row index i and its fields are copied individually; a
            // field added to the first entry is not copied unless it is added to this list too.
            collection.stream().forEach(o->{
                int i = this.getModel().createNewEntryRow(ENTRY_ENTITY_KEY);
                this.getModel().setValue("bizname", o.get("bizname"), i);
                this.getModel().setValue(TABLE,o.get(TABLE),i);
                this.getModel().setValue("amountfield",o.get("amountfield"),i);
                this.getModel().setValue("absolute", o.get("absolute"), i);
                this.getModel().setValue("datatype", o.get("datatype"), i);
                this.getModel().setValue("datadirection", o.get("datadirection"), i);
                this.getModel().setValue("filtercondition", o.get("filtercondition"), i);
                this.getModel().setValue("conditionjson", o.get("conditionjson"), i);
                this.getModel().setValue("advancedconf", o.get("advancedconf"), i);
                this.getModel().setValue("advancedconfjson", o.get("advancedconfjson"), i);
                this.getModel().setValue("vatrate", o.get("vatrate"), i);
                this.getModel().setValue("jsbl", o.get("jsbl"), i);
                this.getModel().setValue("exratejson", o.get("exratejson"), i);
            });
            // Same copy for the second entry, whose field keys carry the suffix 1 or use the KEY_
            // constants.
            collection1.stream().forEach(o->{
                int i = this.getModel().createNewEntryRow(ENTRY_ENTITY_KEY_1);
                this.getModel().setValue("bizname1", o.get("bizname1"), i);
                this.getModel().setValue("table1",o.get("table1"),i);
                this.getModel().setValue("amountfield1",o.get("amountfield1"),i);
                this.getModel().setValue("absolute1", o.get("absolute1"), i);
                this.getModel().setValue("datatype1", o.get("datatype1"), i);
                this.getModel().setValue("datadirection1", o.get("datadirection1"), i);
                this.getModel().setValue(KEY_FILTERCONDITION, o.get(KEY_FILTERCONDITION), i);
                this.getModel().setValue(KEY_CONDITIONJSON, o.get(KEY_CONDITIONJSON), i);
                this.getModel().setValue("advancedconf1", o.get("advancedconf1"), i);
                this.getModel().setValue("advancedconfjson1", o.get("advancedconfjson1"), i);
                this.getModel().setValue("vatrate1", o.get("vatrate1"), i);
                this.getModel().setValue("jsbl1", o.get("jsbl1"), i);
                this.getModel().setValue("exratejson1", o.get("exratejson1"), i);
            });
            // The rule type is stashed for afterBindData, and removing saveCopyId keeps the next
            // new record from being copied again.
            this.getPageCache().put(SAVECOPYID_RULETYPE,dynamicObject.getString("ruletype"));
            this.getPageCache().remove(SAVECOPYID);
            accessentry1(this.getView());
        }
        // Clears the model's changed flag so the values set programmatically above do not mark the
        // form as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 自定义参数setnull为true时，清空组织
     * 
     * @param e 绑定数据事件 beforeBindData
     */
    @Override
    public void beforeBindData(EventObject e) {
        // A custom open parameter "setnull" equal to "true" in any letter case clears the
        // organisation before binding.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object setNull = customParams.get("setnull");
        if (setNull != null&&"true".equalsIgnoreCase(setNull.toString())) {
            this.getModel().setValue(ORG, null);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 数据绑定完成事件
     * 
     * @param e 数据绑定完成事件 afterBindData
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //复制功能后锁定数据对象来源
        String saveCopyIdRuletype = this.getPageCache().get(SAVECOPYID_RULETYPE);
        if(StringUtil.isNotEmpty(saveCopyIdRuletype)){
            this.getModel().setValue("ruletype",saveCopyIdRuletype);
            this.getPageCache().remove(SAVECOPYID_RULETYPE);
        }
        // Flags left as "1" in the parent view's page cache force the rule type to public or
        // private and are removed once used; if both are set, private wins because its check runs
        // second.
        if(StringUtil.equalsIgnoreCase(this.getView().getParentView().getPageCache().get("tblshare"),"1")){
            this.getModel().setValue("ruletype","public");
            this.getView().getParentView().getPageCache().remove("tblshare");
        }
        if(StringUtil.equalsIgnoreCase(this.getView().getParentView().getPageCache().get("tblpriuse"),"1")){
            this.getModel().setValue("ruletype","private");
            this.getView().getParentView().getPageCache().remove("tblpriuse");
        }
        // 判断项目口径是否追加
        setProjectcaliber(this.getView());
        // 判断追加本年项目取数明细
        accessentry1(this.getView());
        this.getModel().setDataChanged(false);
    }

    /**
     * 字段值变更事件
     * 
     * @param e 字段值变更事件 propertyChanged
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A report-type change clears the fetch project, because the project lookup is filtered by
        // report type and the old choice may no longer match.
        if (REPORT_TYPE.equalsIgnoreCase(name)) {
            //当规则类型更变时，默认选择一条规则，然后提示
            //并且取数对象清空
            this.getModel().setValue(ACCESSPROJECT,null);

            // Looks up the peek rule whose billno is relateMap's value for the new report type; if
            // none exists, the applicable rule keeps its previous value and no confirmation is
            // shown.
            DynamicObject peekRule = BusinessDataServiceHelper.loadSingle(
                    "tctb_datasource_peek_rule", "id", new QFilter[] { new QFilter("billno", "=", relateMap.get(this.getModel().getValue(REPORT_TYPE))) });
            if(peekRule!=null){
                this.getModel().setValue(APPLICABLERULES, peekRule.getLong("id"));
                // The confirmation is offered only when there was a previous report type, so the
                // first choice on a new record never prompts.
                if (e.getChangeSet()[0].getOldValue() != null ) {
                    showConfirmTips(e.getChangeSet()[0].getOldValue().toString());
                }
            }
            //判断项目口径是否追加
            setProjectcaliber(this.getView());
            //判断追加本年项目取数明细
            accessentry1(this.getView());

        } else if ("table1".equals(e.getProperty().getName())) { // 清空过滤项
            // Changing the table in the current second-entry row invalidates that row's amount
            // field, filter text, filter JSON and absolute flag, so they are reset.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY_1);

            this.getModel().setValue("amountfield1", null, rowIndex);
            this.getModel().setValue(KEY_FILTERCONDITION, null, rowIndex);
            this.getModel().setValue(KEY_CONDITIONJSON, null, rowIndex);
            this.getModel().setValue("absolute1", Boolean.FALSE, rowIndex);
        } else if ("amountfield1".equals(name)) {//取值字段修改默认值
            // Since name equals "amountfield1", key is always the empty string here, so key +
            // "table1" resolves to "table1".
            String key = name.replace("amountfield1","");

            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex1 = this.getModel().getEntryCurrentRowIndex(key+ENTRY_ENTITY_KEY_1);
            // Clearing the amount field returns early, which skips the advanced-config defaults
            // and also the setDataChanged(false) at the end.
            if (newValue == null) return;

            DynamicObject tabletype = (DynamicObject) this.getModel().getValue(key + "table1", rowIndex1);
            DynamicObject amountfield = (DynamicObject) this.getModel().getValue(key + "amountfield1", rowIndex1);
            // Passes the current row index, that row's table and amount field, and the keys
            // advancedconf1 and advancedconfjson1 to RuleTemplateService so it can set that row's
            // advanced-config defaults.
            RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(),rowIndex1,tabletype,amountfield,key+"advancedconf1",key+"advancedconfjson1");
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * F7选择前，按字段设置可选数据的过滤条件
     * 
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Fetch-project lookup: only projects valid on today's date at start of day and flagged
        // fetch are listed, e.g. a project with validfrom in the past and an empty validto passes.
        // Each filter is added to both the tree and the list part of the lookup.
        if (StringUtil.equalsIgnoreCase(name, ACCESSPROJECT)) {
            // 增加过滤条件
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // 设置业务起始日期、结束日期范围（根据系统当前时间过滤）
            Date dayFirst = DateUtils.getDayFirst(new Date());
            QFilter startDateQ = new QFilter("validfrom", "<=", dayFirst);
            QFilter endDateQ = new QFilter("validto", ">=", dayFirst).or("validto", "=", null);
            QFilter isleaf = new QFilter("isleaf", "=", Boolean.TRUE);
            QFilter isfetch = new QFilter("fetch", "=", Boolean.TRUE);
            formShowParameter.getTreeFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(endDateQ);
            formShowParameter.getTreeFilterParameter().getQFilters().add(isfetch);
            formShowParameter.getListFilterParameter().getQFilters().add(startDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(endDateQ);
            formShowParameter.getListFilterParameter().getQFilters().add(isfetch);
            // 当选择报表类型时，相关的取数项目也做对应过滤
            Object reporttype = this.getModel().getValue(REPORT_TYPE);
            // The type filter is applied only once a report type is chosen; before that projects
            // of every type are offered.
            if (reporttype != null) {
                QFilter type = new QFilter("type", "=", reporttype);
                formShowParameter.getListFilterParameter().getQFilters().add(type);
                formShowParameter.getTreeFilterParameter().getQFilters().add(type);
            }

        } else if (StringUtil.equalsIgnoreCase(name, ORG)) {
            // 限制基础资料增值税纳税人
            DynamicObjectCollection col = eligibleOrg();
            // Turns the eligible organisation rows into their ids, treating a null result as an
            // empty list.
            List<Long> ids = col == null ? new ArrayList<>() : col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Organisation choices are limited to the ids that eligibleOrg returns (none when it
            // returns null).
            QFilter idQFilter = new QFilter("id", "in", ids);
            formShowParameter.getTreeFilterParameter().getQFilters().add(idQFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        } else if(StringUtil.equalsIgnoreCase(name,TABLE) || StringUtil.equalsIgnoreCase("table1",name)) { // 数据源
            // Both table lookups require a report type and otherwise show a tip and cancel the
            // lookup.
            Object reporttype = this.getModel().getValue(REPORT_TYPE);
            if(ObjectUtils.isEmpty(reporttype)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“报表类型”。","AccessconfigTaxPlugin_1",systemType));
                evt.setCancel(true);
                return;
            }
            Long id = this.getModel().getDataEntity().getLong("applicablerules.id");
            // Only data sources whose peekrule multi-value field contains the record's current
            // applicable rule are listed.
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=", id); // 适用规则
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }else if(name.equals("amountfield1")){
            IDataModel dataModel = this.getModel();
            IFormView formView = this.getView();
            BasedataEdit source = (BasedataEdit) evt.getSource();
            // Amount-field lookup in the second entry works on the current row and needs that
            // row's table first.
            int rowIndex = dataModel.getEntryCurrentRowIndex(ENTRY_ENTITY_KEY_1);
            DynamicObject tabletype = (DynamicObject) dataModel.getValue("table1", rowIndex);
            if (tabletype == null){
                formView.showTipNotification(ResManager.loadKDString("请先选择数据源。","AccessconfigTaxPlugin_8",systemType));
                evt.setCancel(true);
                return;
            }
            QFilter tableFilter = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Lists only fields belonging to the row's chosen table.
            formShowParameter.getListFilterParameter().setFilter(tableFilter);

            // entityName is the form id of the view that owns the amount-field control, compared
            // with the entry names from RuleTypeEnum.
            String entityName = source.getView().getFormShowParameter().getFormId();
            // For the reduce entry with table tdm_balance_new, setFilter is called with a filter
            // limited to the debit and credit local-currency fields.
            if(RuleTypeEnum.REDUCE.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))){
                QFilter fieldFilter = new QFilter("fieldname","=","debitlocalcurrency").or(new QFilter("fieldname","=","creditlocalcurrency"));

                formShowParameter.getListFilterParameter().setFilter(fieldFilter);
            }
            if(RuleTypeEnum.INCOME.getEntry().equals(entityName)){
                DynamicObject taxation = (DynamicObject) dataModel.getValue("taxation");
                // For the income entry the same field filter is set only when the taxation value
                // has number "MS" and the table is tdm_balance_new.
                if(null!=taxation && taxation.getString("number").equals("MS") && "tdm_balance_new".equals(tabletype.get("name"))){
                    QFilter fieldFilter  =  new QFilter("fieldname","=","debitlocalcurrency").or(new QFilter("fieldname","=","creditlocalcurrency"));

                    formShowParameter.getListFilterParameter().setFilter(fieldFilter);
                }
            }
        }
    }

    /**
     * 监听保存按钮事件<br>
     * 
     * @param afterDoOperationEventArgs 操作事件参数：afterDoOperationEventArgs AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a save, a success with the savecopy flag stores the first saved primary key for
        // afterCreateNewData and sets "isSuccess" to "1"; the flag is removed whatever the
        // outcome, so a later plain save does not copy.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()
                && StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY), "1")) {
                List<Object> ids = result.getSuccessPkIds();
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess", "1");
            }
            this.getPageCache().remove(SAVECOPY);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The flag is set before checkFailedTip runs, so a save-as that the checks cancel still
        // leaves it in the cache until the next plain save click removes it.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), SAVECOPY)) {
            this.getPageCache().put(SAVECOPY, "1");
            checkFailedTip(evt);
        } else if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_save")) {
            // A save-as that its checks cancelled leaves no flag for this plain save.
            this.getPageCache().remove(SAVECOPY);
            checkFailedTip(evt);
        } 
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // Save is refused when both entry grids have no rows; for product or tax report types the
        // message names both detail entries, otherwise only the single detail entry.
        if (args.getSource() instanceof Save) {
            //判断当前的取数明细是否填写
            EntryGrid entryentity = this.getControl(ENTRY_ENTITY_KEY);
            DynamicObject[] dataEntitys = entryentity.getEntryData().getDataEntitys();
            EntryGrid entryentity1 = this.getControl(ENTRY_ENTITY_KEY_1);
            DynamicObject[] entryentity1DataEntitys = entryentity1.getEntryData().getDataEntitys();
            String reportType = (String) this.getModel().getValue(REPORT_TYPE);
            if (ObjectUtils.isEmpty(dataEntitys) && ObjectUtils.isEmpty(entryentity1DataEntitys)) {
                if(StringUtil.equalsIgnoreCase(reportType,PRODUCT) || StringUtil.equalsIgnoreCase(reportType,TAX)){
                    getView().showTipNotification(ResManager.loadKDString("请填写“本年项目取数明细”或“上年项目取数明细”。","AccessconfigTaxPlugin_7",systemType));
                    args.setCancel(true);
                    return;
                }else {
                    getView().showTipNotification(ResManager.loadKDString("请填写“取数明细”。","AccessconfigTaxPlugin_9",systemType));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Result of the advanced-config dialog: key is empty when the action id matches in lower
        // case, so the returned advancedconf and advancedconfjson go to the current row of the
        // first entry.
        if (evt.getActionId().equalsIgnoreCase("setadvancedconf")) {
            String key = evt.getActionId().replace("setadvancedconf","");

            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // 设置成功后，更新取数明细对应的字段
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY + key);
                this.getModel().setValue("advancedconf"+key, filterData.get("advancedconf"), currentRowIndex);
                this.getModel().setValue("advancedconfjson"+key, filterData.get("advancedconfjson"), currentRowIndex);
            }
        }

        // Result of the filter-settings dialog: the returned filterdescription and filtervalue go
        // to the filter text and JSON fields of the current second-entry row.
        if (evt.getActionId().equalsIgnoreCase("setting")) {
            String key = evt.getActionId().replace("setting","");
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // 设置成功后，更新取数明细对应的字段
            if (filterData != null) {

                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY_1 + key);
                this.getModel().setValue(KEY_FILTERCONDITION + key, filterData.get("filterdescription"), currentRowIndex);
                this.getModel().setValue(KEY_CONDITIONJSON + key, filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }

    /**
     * 检查不合法数据，提示并取消操作，并根据取数明细设置规则用途
     * 
     * @param evt BeforeItemClickEvent
     */
    private void checkFailedTip(BeforeItemClickEvent evt) {
        // If the chosen organisation fails the tax-org existence check, the click is cancelled and
        // the method returns at once, so no other check and no ruleuse update run.
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (null != org && !TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgId(org.getLong("id"))) {
            // The message is filled with the org's name.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已禁用，请启用再保存。", "AccessconfigTaxPlugin_2", systemType), org.getString("name")));
            evt.setCancel(true);
            return;
        }
        // 自用规则，组织、取数项目和项目口径相同时只允许启用一条
        if (StringUtil.equalsIgnoreCase(this.getModel().getDataEntity().getString("ruletype"), "private")) {
            Object orgId = this.getModel().getDataEntity().get("org.id");
            Object accessprojectId = this.getModel().getDataEntity().get("accessproject.id");
            // An empty project caliber is compared as 0, e.g. two private configs for the same org
            // and project with no caliber both match projectcaliber = 0 and conflict.
            Object projectcaliberId =!ObjectUtils.isEmpty(this.getModel().getDataEntity().get("projectcaliber.id")) ?  this.getModel().getDataEntity().get("projectcaliber.id"): Long.valueOf(0);
            QFilter orgQ = new QFilter("org", "=", orgId);
            QFilter accessprojectQ = new QFilter("accessproject", "=", accessprojectId);
            QFilter projectcaliberIdQ = new QFilter("projectcaliber", "=", projectcaliberId);
            QFilter statusQ = new QFilter("enable", "=", Boolean.TRUE);
            QFilter ruletypeQ = new QFilter("ruletype", "=", "private");
            QFilter idQ = new QFilter("id", "!=", this.getModel().getDataEntity().get("id")); // 本身不包含在内
            if (QueryServiceHelper.exists("tcvvt_tax_accessconfig", new QFilter[] {statusQ, orgQ, accessprojectQ, ruletypeQ, idQ, projectcaliberIdQ })) {
                this.getView()
                    .showErrorNotification(ResManager
                        .loadKDString("创建组织、取数项目和项目口径相同时，自用规则不允许同时启用多条，请修改。", "AccessconfigTaxPlugin_3", systemType));
                // The cancel does not return, so the caliber check and the ruleuse update below
                // still run.
                evt.setCancel(true);
            }
        }
        String reportType = (String) this.getModel().getValue(REPORT_TYPE);
        // Only the product report type requires a project caliber; tax passes the outer test but
        // not the inner one.
        if  (!ObjectUtils.isEmpty(reportType) && (reportType.equalsIgnoreCase(PRODUCT) || reportType.equalsIgnoreCase(TAX))) {
            Object projectcaliber = this.getModel().getValue(PROJECTCALIBER);
            if (ObjectUtils.isEmpty(projectcaliber) && reportType.equalsIgnoreCase(PRODUCT)) {
                this.getView()
                        .showErrorNotification(ResManager
                                .loadKDString("请填写“项目口径”。", "AccessconfigTaxPlugin_10", systemType));
                evt.setCancel(true);
            }
        }

        // 根据取数明细的填写情况设置规则用途
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY_KEY);
        DynamicObjectCollection collection1 = this.getModel().getEntryEntity(ENTRY_ENTITY_KEY_1);
        // Encodes which detail entries have rows: ",bn," for the first only, ",sn," for the second
        // only, ",bn,sn," for both, and a single space for neither.
        String ruleuse = " ";
        if (!ObjectUtils.isEmpty(collection) && ObjectUtils.isEmpty(collection1)) {
            ruleuse = ",bn,";
        }
        if (ObjectUtils.isEmpty(collection) && !ObjectUtils.isEmpty(collection1)) {
            ruleuse = ",sn,";
        }
        if (!ObjectUtils.isEmpty(collection) && !ObjectUtils.isEmpty(collection1)) {
            ruleuse = ",bn,sn,";
        }
        this.getModel().setValue("ruleuse", ruleuse);
        this.getModel().setDataChanged(false);
    }

    /**
     * 限制基础资料纳税组织，只有增值税纳税人才允许选择
     * 
     * @return DynamicObjectCollection
     */
    protected DynamicObjectCollection eligibleOrg() {
        // 当前用户的组织列表
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // 基础资料-组织
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        // Returns null when the user has no permitted organisations; beforeF7Select then filters
        // on an empty id list.
        if(null == col || col.isEmpty()){
            return null;
        }
        List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Status "3" is mapped to "0" inside mergeTaxOrgIds; organisations dropped there are then
        // removed in place from the permitted collection.
        orgList = mergeTaxOrgIds(orgList, "3");
        List<Long> finalOrgList = orgList;
        col.removeIf(o -> !finalOrgList.contains(o.getLong("id")));
        return col;
    }

    /**
     * 从组织ID中剔除按状态匹配或非纳税人的纳税组织
     *
     * @param idList 组织ID列表
     * @param status 状态
     * @return 剩余的组织ID
     */
    public static List<Long> mergeTaxOrgIds(List<Long> idList, String status) {
        // Status codes are remapped before querying: "2" becomes "1" and "3" becomes "0"; other
        // values pass through unchanged.
        if (StringUtils.equals(status, "2")) {
            status = "1";
        }
        if (StringUtils.equals(status, "3")) {
            status = "0";
        }
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter orgFilter = new QFilter("org.id", "in", idList);
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");
        // Finds tax-org rows for the given organisations whose status equals the mapped status or
        // whose istaxpayer is not "1"; their organisations are removed. Example: ids [10, 20, 30]
        // with status "3": if org 20's tax org has status "0" and org 30's has istaxpayer "0", the
        // result is [10]. Organisations with no tax-org row are kept.
        DynamicObjectCollection collection = QueryServiceHelper.query(BASTAX_TAXORG, "id,org.id as orgid", new QFilter[] {orgFilter, statusFilter.or(nsQFilter) });
        List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
        return idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());
    }

    private void showConfirmTips(String oldValue) {
            // Prompts only when the first entry holds filled rows and no earlier prompt is
            // pending; the previous report type is cached so a cancel can restore it.
            if (hasEntryRows() && this.getPageCache().get("oldValue")==null) {
                // 有取数明细
                this.getPageCache().put("oldValue", oldValue);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change", this);
                // 自定义页面按钮显示
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","AccessconfigTaxPlugin_4",systemType));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","AccessconfigTaxPlugin_5",systemType));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("修改报表类型，将会清空“取数明细”，确认修改吗?", "AccessconfigTaxPlugin_6", systemType);
                // The answer arrives in confirmCallBack under callback id "change".
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("change".equalsIgnoreCase(callBackId)) {
            // Confirming clears the first entry and adds one blank row, clears the fetch project
            // and the pending old value, and clears the second entry.
            if ("Yes".equalsIgnoreCase(messageBoxClosedEvent.getResult().name())) {
                this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
                this.getModel().createNewEntryRow(ENTRY_ENTITY_KEY);
                this.getModel().setValue(ACCESSPROJECT, null);
                this.getPageCache().put("oldValue", null);
                this.getModel().deleteEntryData(ENTRY_ENTITY_KEY_1);
            } else {
                //点击不更改值,设置回旧值
                Object oldValue = this.getPageCache().get("oldValue");
                // The cached old value is cleared only after restoring the report type; if
                // restoring fires propertyChanged again, the still-set value keeps showConfirmTips
                // from prompting a second time.
                this.getModel().setValue(REPORT_TYPE,oldValue);
                this.getPageCache().put("oldValue", null);
                //更新字段显示
                Map<String, Object> props = new HashMap<String, Object>(1);
                props.put("text", new LocaleString(ResManager.loadKDString("本年项目取数明细", "AccessconfigTaxPlugin_12", systemType)));
                // Resets the advconap caption to the resource string AccessconfigTaxPlugin_12.
                this.getView().updateControlMetadata("advconap", props);
            }
        }
    }

    /**
     * 检查是否有取数明细
     * 
     * @return boolean
     */
    private boolean hasEntryRows() {
        int size = this.getModel().getEntryRowCount(ENTRY_ENTITY_KEY);
        // True when the first entry has more than one row, or exactly one row with a non-blank
        // bizname, a table or an amount field; a single untouched default row or an empty entry
        // gives false, so no prompt. The second entry is not checked.
        if ((size == 1 && (this.getModel().getValue("bizname", 0) != null && !"".equalsIgnoreCase(this.getModel().getValue("bizname", 0).toString())
            || this.getModel().getValue(TABLE, 0) != null
            || this.getModel().getValue("amountfield", 0) != null))
            || size > 1) { // 存在取数明细，并且已经填写
            return true;
        }
        return false;
    }

    /**
     * 判断项目口径是否显示并且追加必填
     * @param view 表单视图
     */
    public static void setProjectcaliber(IFormView view){
        // The product report type shows the project caliber and makes it mandatory; any other
        // value, including none, hides it, clears it and drops the requirement.
        String reportType = (String) view.getModel().getValue(REPORT_TYPE);
        if(!ObjectUtils.isEmpty(reportType) && reportType.equalsIgnoreCase(PRODUCT)){
            view.setVisible(Boolean.TRUE, new String[] {PROJECTCALIBER});
            ((BasedataEdit)view.getControl(PROJECTCALIBER)).setMustInput(true);
        }else{
            view.setVisible(Boolean.FALSE, new String[] {PROJECTCALIBER});
            view.getModel().setValue(PROJECTCALIBER,null);
            ((BasedataEdit)view.getControl(PROJECTCALIBER)).setMustInput(false);
        }
    }

    /**
     * 判断是否追加本年数据源
     * @param view 表单视图
     */
    public static void accessentry1(IFormView view){
        // Product and tax report types show the second detail panel advconap1 and caption advconap
        // with resource string AccessconfigTaxPlugin_12; any other value hides advconap1 and uses
        // AccessconfigTaxPlugin_11.
        String reportType = (String) view.getModel().getValue(REPORT_TYPE);
        if(!ObjectUtils.isEmpty(reportType) && (reportType.equalsIgnoreCase(PRODUCT) || reportType.equalsIgnoreCase(TAX))){
            view.setVisible(Boolean.TRUE, new String[] {"advconap1"});
            Map<String, Object> props = new HashMap<String, Object>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("本年项目取数明细", "AccessconfigTaxPlugin_12", systemType)));
            view.updateControlMetadata("advconap", props);
        }else{
            view.setVisible(Boolean.FALSE, new String[] {"advconap1"});

            Map<String, Object> props = new HashMap<String, Object>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("取数明细", "AccessconfigTaxPlugin_11", systemType)));
            view.updateControlMetadata("advconap", props);
        }
    }

    /**
     * Builds a test that holds only when the table name equals table and the field is in fields,
     * e.g. predicate("t", ["a"]) accepts ("t", "a") but not ("t", "b"); a null table makes the
     * test throw NullPointerException.
     */
    public static BiPredicate<String, String> predicate(String table, List<String> fields) {
        return (tableName, fieldName) -> table.equals(tableName) && fields.contains(fieldName);
    }
}
