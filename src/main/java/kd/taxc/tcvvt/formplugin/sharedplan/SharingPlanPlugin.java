/*
 * Shows every sharing plan of entity tcvvt_sharingplan as a card, with the selected card's rule
 * and org sub-entries below it. The selected card's fields are mirrored into the header fields,
 * and edits to the header are copied back to the card. On create, loadFormData fills the cards and
 * stores a JSON snapshot in the page cache, which checkChangeData compares against before a card
 * switch, a close or an add. Saving writes only the selected card back to the database in a new
 * transaction and then refreshes the form. Page-cache keys carry state between the separate event
 * callbacks: the row keys, delete and saveNomber, and the search keys cardIndexs, focusCardIndex
 * and currentSearch.
 */
package kd.taxc.tcvvt.formplugin.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.DynamicObjectCollectionUtil;
import kd.taxc.tcvvt.common.util.OrgUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 共享方案
 */
public class SharingPlanPlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {

    private static final Log LOGGER = LogFactory.getLog(SharingPlanPlugin.class);
    /**
     * Application id passed to every ResManager.loadKDString call, so each localized text is
     * looked up under this app.
     */
    private static final String systemType = "taxc-tcvvt";
    private static final String REFRESH = "refresh";//刷新
    private static final String IMPORTDATA = "importdata";//导入
    private static final String EXPORTDATA = "exportdata";//导出
    /**
     * Operation key matched in afterDoOperation; when it succeeds, the plugin writes the selected
     * card itself through save().
     */
    private static final String SAVE = "save1";//保存
    private static final String INDEX = "index";//索引
    private static final String NUMBER = "number";//编码
    private static final String NAME = "name";//名称
    private static final String ORG = "org";
    private static final String RULE = "rule";//共享规则
    private static final String ACCOUNTSTANDARD = "accountstandard";//会计准则或制度
    private static final String AUTOSHARE = "autoshare";//是否自动共享
    private static final String CREATEORG = "createorg";//创建组织
    private static final String PLANENTITY = "planentity";//卡片共享方案分录
    private static final String RULEENTITY = "ruleentity";//共享规则分录
    private static final String ORGENTITY = "orgentity";//共享组织分录
    private static final String OPT_PLANADD = "planadd";//增加卡片
    private static final String OPT_PLANDEL = "plandel";//删除卡片
    /**
     * Page-cache keys holding card indexes as strings. selectRowsChange sets them, confirmCallBack
     * reads them to finish or undo a card switch, and propertyChanged treats equal values as an
     * edit on the same card.
     */
    private static final String NEWROW = "newRow";
    private static final String OLDROW = "oldRow";
    private static final String ITEM_CLOSE = "bar_close";//退出
    private static final String CARDSWITCH = "cardSwitch";
    private static final String SEARCHAP = "searchap";//搜索
    /**
     * Page-cache flag set to "true" when the user cancels the account-standard confirm, so that
     * the setValue which rolls the value back is not prompted again.
     */
    private static final String ACCOUNTSTANDARD_CHANGE = "accountstandard_change";

    /**
     * Maps a header field key to its twin field on the card row. It is read both ways: header to
     * card in propertyChanged and save, card to header in resetPlanName. A key missing here, such
     * as org or rule, gives null, so propertyChanged checks containsKey first.
     */
    private static Map<String, String> MAP = new HashMap<>();

    //搜索元数据
    private final static String[] fieldNames = {INDEX, NUMBER, NAME, ACCOUNTSTANDARD};

    static {
        // Exactly five header fields are mirrored; these keys drive which changes propertyChanged
        // copies to the card.
        MAP.put(NAME, "carname");
        MAP.put(NUMBER, "carnumber");
        MAP.put(ACCOUNTSTANDARD, "caraccountstandard");
        MAP.put(AUTOSHARE, "carautoshare");
        MAP.put(CREATEORG, "carcreateorg");
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes the label click, toolbar items, search box and the F7 lookups of org, createorg
        // and rule to this plugin; beforeF7Select then tells the lookups apart by property name.
        super.registerListener(e);
        this.addClickListeners("labelcreate");
        // 添加工具栏监听
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(this);
        // 共享规则税收管辖权字段添加过滤
        OrgEdit taxOrgEdit = this.getControl(ORG);
        taxOrgEdit.addBeforeF7SelectListener(this);
        // 创建组织字段添加过滤
        OrgEdit taxCreateOrgEdit = this.getControl(CREATEORG);
        taxCreateOrgEdit.addBeforeF7SelectListener(this);
        // 共享规则字段添加过滤
        BasedataEdit ruleEdit = this.getControl(RULE);
        ruleEdit.addBeforeF7SelectListener(this);
        // 创建组织字段添加过滤
        OrgEdit createOrgEdit = this.getControl(CREATEORG);
        createOrgEdit.addBeforeF7SelectListener(this);
        // 添加搜索框监听
        Search search = this.getControl(SEARCHAP);
        search.addEnterListener(this);
        search.addClickListener(this);

    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Sets the caption from a resource string, so the window title follows the user's
        // language.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "SharingPlanPlugin_0", systemType, new Object[0]));
    }

    @Override
    public void initialize() {
        // The card entry's row-selection events go to selectRowsChange, which keeps the header in
        // step with the chosen card.
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // loadFormData must run here, before binding, so that afterBindData finds the cards when
        // it selects one; the import and export permission checks run after the toolbar exists.
        this.getPageCache().put("init", "true");
        this.loadFormData();
        this.checkPermission();
    }


    @Override
    public void afterBindData(EventObject e) {
        // Picks the card to select after each binding. By default this is card 0; after a delete
        // it is the index stored by beforeDoOperation; after a save it is the card whose number
        // save() cached. Each one-shot cache value is cleared once used.
        String delete = this.getPageCache().get("delete");
        String saveNumber = this.getPageCache().get("saveNomber");
        //初始化时选中第一行
        if (ObjectUtils.isEmpty(delete)) {
            // Example: "delete"="true" with deleteAfterSelectRow "2" selects card 2, then clears
            // the flag so that the next binding goes back to card 0.
            this.selectListRow(0);
        } else if ("true".equalsIgnoreCase(delete)) {
            String deleteAfterSelectRow = this.getPageCache().get("deleteAfterSelectRow");
            this.selectListRow(Integer.parseInt(deleteAfterSelectRow));
            this.getPageCache().put("delete", null);
        }
        //保存后选中当前编码的行
        if (!ObjectUtils.isEmpty(saveNumber)) {
            this.getModel().updateCache();
            DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(PLANENTITY);
            DynamicObject entryEntity = null;
            int size = entryEntitys.size();
            for (int i = 0; i < size; i++) {
                entryEntity = entryEntitys.get(i);
                // The number match ignores case and the first match wins. saveNomber is cleared
                // only when a card matches.
                if (entryEntity.getString("carnumber").equalsIgnoreCase(saveNumber)) {
                    this.selectListRow(i);
                    this.getPageCache().put("saveNomber", null);
                    break;
                }
            }
        }

        // Called after selection so the empty-state panel reflects the final card count.
        this.setVisible();
    }

    @Override
    public void search(SearchEnterEvent event) {
        // Enter with the same text as the last search (ignoring case) moves to the next match. New
        // text first rebuilds the match list, then jumps to its first card.
        String searchText = event.getText();
        if (StringUtil.equalsIgnoreCase(this.getPageCache().get("currentSearch"), searchText)) {
            selectListRowAndPutCache();
        } else {
            generateCardIndexs(searchText);
            selectListRowAndPutCache();
        }
    }

    private void generateCardIndexs(String searchText) {
        // Builds an in-memory dataset of the cards and filters it with LIKE on number, name and
        // account-standard project name. It stores the sorted matching card indexes as a JSON map
        // from position to card index. Example: with cards 0..4 and matches on cards 3 and 1, the
        // list becomes [1,3] and the map {"0":1,"1":3}. focusCardIndex becomes "-1", so the next
        // step selects card 1.
        this.getPageCache().put("currentSearch", searchText);
        List<Integer> list = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();
        // Wrapping in % turns the LIKE into a substring match; the QFilter is converted to a
        // string expression for the dataset filter.
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        QFilter accountstandardQ = new QFilter(ACCOUNTSTANDARD, "like", text);
        DataSet dataSet = this.buildDataSet();
        // The three conditions are joined with or, so a card that matches in several columns
        // appears only once in the list.
        DataSet tempDataSet = dataSet.filter(nameQ.or(numberQ).or(accountstandardQ).toString());
        for (Row row : tempDataSet) {
            list.add(row.getInteger(INDEX));
        }
        tempDataSet.close();
        // Sorting makes the search step through matches from the top card down.
        Collections.sort(list);

        // Map keys are string positions because the map is kept as JSON, and
        // selectListRowAndPutCache looks positions up with the same string keys.
        Stream.iterate(0, i -> i + 1).limit(list.size()).forEach(i -> {
                    map.put(String.valueOf(i), list.get(i));
                }
        );
        this.getPageCache().put("cardIndexs", SerializationUtils.toJsonString(map));
        // When nothing matches, focusCardIndex keeps its earlier value; the empty map alone stops
        // any stepping.
        if (!map.isEmpty()) {
            this.getPageCache().put("focusCardIndex", "-1");
        }

    }

    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // Runs as the user types. It returns the suggestion strings and also rebuilds the match
        // list and currentSearch, so a following Enter with the same text steps from the first
        // match.
        String searchText = evt.getText();
        generateCardIndexs(searchText);
        return this.filterDataSet(searchText);

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // On a real switch away from a card with unsaved changes, this stores both rows and asks
        // whether to discard the changes; confirmCallBack under CARDSWITCH completes or reverses
        // the switch. Otherwise it records the rows and copies the new card into the header.
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        if (newRows != null && newRows.size() > 0) {
            Integer newRowIndex = newRows.get(0);
            // oldRows is read without a size check, so callers must send at least one old row;
            // selectListRow always sends the current selection.
            Integer oldRowIndex = oldRows.get(0);
            if (this.checkChangeData(evt.getOldRows().get(0)) && !newRowIndex.equals(oldRowIndex)) {
                //切换卡片前确认是否放弃更改
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CARDSWITCH, this);
                //返回编辑|不保存即退出
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanPlugin_1", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanPlugin_2", systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanPlugin_3", systemType, new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                // The rows are cached after showConfirm because the answer comes in a later
                // request, and confirmCallBack reads these keys to find both cards.
                this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
                this.getPageCache().put(OLDROW, String.valueOf(oldRowIndex));
                return;
            }
            this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
            // While resetPlanName copies the new card into the header, OLDROW still differs from
            // NEWROW on a real switch, so propertyChanged treats the copied account standard as a
            // switch and shows no prompt. Afterwards OLDROW equals NEWROW, so later header edits
            // count as edits on this card. Example: moving from card 0 to card 2 sets NEWROW "2"
            // and OLDROW "0", then OLDROW "2".
            this.getPageCache().put(OLDROW, newRowIndex.equals(oldRowIndex) ? String.valueOf(this.getPageCache().get(OLDROW)) : String.valueOf(oldRowIndex));
            this.resetPlanName(newRowIndex);
            this.getPageCache().put(OLDROW, String.valueOf(newRowIndex));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Closing is cancelled only when the selected card differs from its snapshot; the Yes
        // answer in confirmCallBack closes the view.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE) && this.checkChangeData(this.getSelectRows())) {
            evt.setCancel(true);
            //接确认回调事件
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
            //返回编辑|不保存即退出
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanPlugin_1", systemType, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanPlugin_2", systemType, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanPlugin_3", systemType, new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Refresh runs the form's refresh operation. Import opens the import form for the plan
        // entity under this form's caption. Export opens the entity's list form.
        final String itemKey = evt.getItemKey();

        if (StringUtils.equalsIgnoreCase(itemKey, REFRESH)) {
            // 刷新
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtils.equalsIgnoreCase(itemKey, IMPORTDATA)) {
            // 导入
            this.importData("tcvvt_sharingplan", this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        } else if (StringUtils.equalsIgnoreCase(itemKey, EXPORTDATA)) {
            //导出
            this.showExportDataForm("tcvvt_sharingplan");
        }
    }

    private void showExportDataForm(String entitynumber) {
        // Opens the plan entity's standard list form as a fixed-size modal. closedCallBack acts
        // only on IMPORTDATA, so closing this list causes no refresh.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(entitynumber);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setMarginRight("500");
        styleCss.setMarginLeft("500");
        styleCss.setWidth("1150");
        styleCss.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, EXPORTDATA));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // After the import form closes, refresh reloads all cards so that imported plans appear.
        if (StringUtil.equalsIgnoreCase(actionId, IMPORTDATA)) {
            this.getView().invokeOperation(REFRESH);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each lookup first requires the header account standard; without it the F7 is cancelled
        // with a tip.
        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), ORG)) {
            // For the org lookup the offered orgs are narrowed step by step: permitted orgs, then
            // enabled ones, then those with category info, then tax orgs with this account
            // standard. The three custom filters added below are all applied together and also
            // exclude orgs already used and orgs outside the create org's subtree.
            DynamicObject accountStandard = (DynamicObject) this.getModel().getValue(ACCOUNTSTANDARD);
            if (accountStandard == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“会计准则或制度”。", "SharingPlanPlugin_4", systemType, new Object[0]));
                return;
            }
            List<Long> permOrgs = this.getPermOrgs();
            QFilter filter = null;
            // An empty permission list offers no org.
            if (permOrgs != null) {
                filter = new QFilter("id", "in", permOrgs);
            }
            DynamicObjectCollection collection = OrgServiceHelper.queryEnableOrgs("id", filter);
            // Only the ids of the enabled orgs are kept, and they are passed on for the category
            // lookup.
            List<Long> orgIds = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            List<Long> categoryOrgIds = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgIds(orgIds);
            //获取匹配税收会计准则的税收管辖权
            QFilter qFilter = new QFilter("accountingstandards", "=", accountStandard.get("id"));
            // Both conditions are needed: the tax org's accounting standard must match the header
            // value, and the org must be among the category-info orgs found above.
            qFilter.and(new QFilter("taxorg","in",categoryOrgIds));
            DynamicObjectCollection taxOrg = OrgUtils.queryTaxOrg("orgid.id as id", qFilter);
            HashSet<Object> ids = new HashSet<>();
            //获取所有共享方案已配置的组织ID
            DynamicObjectCollection allPlan = this.getModel().getEntryEntity(PLANENTITY);
            // Collects org ids from the org entries of every card in the form, unsaved edits
            // included, so an org already placed on any card, this one too, is not offered again.
            allPlan.stream().forEach(plan -> ids.addAll(DynamicObjectCollectionUtil.getPkValueSet(plan.getDynamicObjectCollection(ORGENTITY), "org.id")));
            //只可选创建组织的下级组织
            DynamicObject createOrg =(DynamicObject) this.getModel().getValue(CREATEORG);
            Long createOrgID  =createOrg==null?null:createOrg.getLong("id");
            List<Long> createOrgIds = new ArrayList<>();
            // The list holds the create org id, or null when no create org is chosen, and is the
            // root for the subordinate lookup on the next line.
            createOrgIds.add(createOrgID);
            List<Long> subOrgIds = ServiceFactory.getService(IOrgService.class).getAllSubordinateOrgs("40", createOrgIds, true);
            Long accountStandardId = ((DynamicObject)this.getModel().getValue(ACCOUNTSTANDARD)).getLong("id");
            // The subordinate orgs are reduced to those whose account standard is the header's, so
            // all three filters agree on the same standard.
            subOrgIds = TcvvtCategoryInfoBusinessImpl.filterAccountstandardByOrgIds(subOrgIds, accountStandardId);
            //转成查询条件
            QFilter inOrgFilter = new QFilter("id", "in", taxOrg.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            QFilter notInOrgFilter = new QFilter("id", "not in", ids);
            QFilter subOrgFilter = new QFilter("id", "in", subOrgIds);

            // Custom filters added to the event are combined with AND by the lookup, so an org
            // must pass all three.
            beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(subOrgFilter);

        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), RULE)) {

            DynamicObject accountStandard = (DynamicObject) this.getModel().getValue(ACCOUNTSTANDARD);
            if (accountStandard == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“会计准则或制度”。", "SharingPlanPlugin_4", systemType, new Object[0]));
                return;
            }

            //获取匹配会计准则的所有共享规则
            QFilter accountstandardFilter = new QFilter(ACCOUNTSTANDARD, "=", accountStandard.get("id"));
            DynamicObjectCollection rules = this.getModel().getEntryEntity(RULEENTITY);
            Set<Object> ids = rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject(RULE) != null).map(o -> o.getDynamicObject(RULE).get("accessproject.id")).collect(Collectors.toSet());
            QFilter notInProjectFilter = new QFilter("accessproject.id", "not in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(accountstandardFilter);
            beforeF7SelectEvent.getCustomQFilters().add(notInProjectFilter);
            //标记为从F7打开
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("openType", "openbyf7");

        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), CREATEORG)) {
            DynamicObject accountStandard = (DynamicObject) this.getModel().getValue(ACCOUNTSTANDARD);
            if (accountStandard == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“会计准则或制度”。", "SharingPlanPlugin_4", systemType, new Object[0]));
                return;
            }
            // Create-org lookup: limited to the tax orgs the current user has permission for.
            List<Long> orgIds = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
            QFilter idQFilter = new QFilter("id", "in", orgIds);
            beforeF7SelectEvent.getCustomQFilters().add(idQFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Adding a card is blocked while the selected card has unsaved changes, because the new
        // card would take over the selection.
        if (source instanceof NewEntry && StringUtil.equalsIgnoreCase(((NewEntry) source).getOperateKey(), OPT_PLANADD) && this.checkChangeData(this.getSelectRows())) {
            this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "SharingPlanPlugin_5", systemType, new Object[0]));
            args.setCancel(true);
        } else if (source instanceof DeleteEntry && StringUtil.equalsIgnoreCase(((DeleteEntry) source).getOperateKey(), OPT_PLANDEL)) {
            // Deleting a card removes the stored plan from the database at once, then records
            // which card afterBindData should select after the refresh that afterDoOperation
            // starts.
            DynamicObject row = getModel().getEntryEntity(PLANENTITY).get(this.getSelectRows());
            Long planId = row.getLong("id");
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("tcvvt_sharingplan"), new Object[]{planId});
            // entryCount is read before the entry row is removed. Example with 5 cards: a value of
            // 3 selects card 2 afterwards, while a value of 5 gives 6 > 5 and falls back to card
            // 0.
            int deleteAfterSelectRow = row.getInt(1) - 1;
            CardEntry planCardEntry = this.getControl(PLANENTITY);
            int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
            if (entryCount == 0 || (row.getInt(1) + 1) > entryCount) { //删除最后一条
                deleteAfterSelectRow = 0;
            }
            // Both values are read once by afterBindData and then cleared there.
            this.getPageCache().put("delete", "true");
            this.getPageCache().put("deleteAfterSelectRow", String.valueOf(deleteAfterSelectRow));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Panels are updated after each operation, because adding or deleting a card can move
        // between the empty and non-empty state.
        this.setVisible();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int selectRow = this.getSelectRows();
        if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANADD)) {
            this.selectListRow(selectRow);
            // The new card gets a code-rule number from the account standard held at that row.
            // Only after that are the root org and its account standard applied as defaults.
            String number = this.getCodeRuleNumber(this.getModel().getValue(ACCOUNTSTANDARD, selectRow));
            this.getModel().setValue(NUMBER, number, selectRow);
            this.getModel().setValue(MAP.get(NUMBER), number, selectRow);
            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            Long accountstandard = TcvvtCategoryInfoBusinessImpl.getAccountstandardByOrgId(rootOrgId);
            //初始值同步
            getModel().setValue(CREATEORG, rootOrgId, selectRow);
            getModel().setValue(ACCOUNTSTANDARD, accountstandard, selectRow);
            getModel().setValue(MAP.get(CREATEORG), rootOrgId, selectRow);
            //新增行默认新增一行规则和组织
            this.getModel().setEntryCurrentRowIndex(PLANENTITY, selectRow);
            this.getModel().createNewEntryRow(RULEENTITY);
            this.getModel().createNewEntryRow(ORGENTITY);
        } else if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANDEL)) {
            // After a delete the cards are reloaded from the database; afterBindData then uses the
            // stored deleteAfterSelectRow.
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtil.equalsIgnoreCase(operateKey, SAVE)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            this.getSelectRows();
            if (result.isSuccess()) {
                // Once the save operation succeeds, the model's changed flag is cleared before
                // save() persists the selected card and triggers the refresh.
                this.getModel().setDataChanged(false);
                this.save();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Clicking the labelcreate label clicks button_addplan, so it follows the same add path,
        // including the unsaved-change check in beforeDoOperation.
        if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is used, i.e. the change for one row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // For the account standard, the card's current twin value is saved under a samerow_ key
        // before the copy below overwrites it. showConfirmTips uses it to ignore a change that
        // matches the card's stored value.
        if (StringUtil.equalsIgnoreCase(key, ACCOUNTSTANDARD)) {
            if (null == newValue) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“会计准则或制度”。", "SharingPlanPlugin_4", systemType, new Object[0]));
                // An empty value (also the one a cancelled change restores) resets the flag and
                // reaches the card too.
                this.getPageCache().put(ACCOUNTSTANDARD_CHANGE, "false");
                this.getModel().setValue(MAP.get(key), null, this.getSelectRows());
                return;
            }
            DynamicObject sameRowValue = (DynamicObject) this.getModel().getValue(MAP.get(key), this.getSelectRows());
            this.getPageCache().put("samerow_" + key + "_value", sameRowValue == null ? null : sameRowValue.getString("id"));
        }
        // Each mirrored header change is copied to the selected card's twin field. A multilingual
        // value is reduced to the current language's text first, because the card field stores one
        // string.
        if (MAP.containsKey(key)) {
            int selectRow = this.getSelectRows();
            if (selectRow >= 0) {
                if (newValue instanceof LocaleDynamicObjectCollection) {
                    this.getModel().setValue(MAP.get(key), this.getLangValue(newValue), selectRow);
                } else {
                    this.getModel().setValue(MAP.get(key), newValue, selectRow);
                }
                // A confirm is considered only when NEWROW equals OLDROW, i.e. the user edited the
                // account standard on the same card and no card switch caused the change.
                if (StringUtil.equalsIgnoreCase(key, ACCOUNTSTANDARD) && StringUtil.equalsIgnoreCase(this.getPageCache().get(NEWROW), this.getPageCache().get(OLDROW))) {
                    DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
                    this.showConfirmTips(key, oldValue, newValue);
                }
            }
        }
        //创建组织改变时清空共享组织，并按创建组织带出会计准则
        if (CREATEORG.equalsIgnoreCase(key)) {
            // A new create org empties the current card's org entry. Its account standard is then
            // set from the org, which runs this method again for ACCOUNTSTANDARD and so mirrors it
            // and may prompt.
            this.getModel().deleteEntryData(ORGENTITY);
            if (!ObjectUtils.isEmpty(getModel().getValue(CREATEORG))) {
                Long creatorgid = ((DynamicObject) getModel().getValue(CREATEORG)).getLong("id");
                Long accountstandard = TcvvtCategoryInfoBusinessImpl.getAccountstandardByOrgId(creatorgid);
                getModel().setValue(ACCOUNTSTANDARD, accountstandard);
            }
        }


    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is read before super so the branches below can use it.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        // On Yes the rule and org entries are emptied, one blank row is added to each, and the
        // number is regenerated. Otherwise the flag is set first, then the cached old account
        // standard id and number are restored; that restore runs propertyChanged again, and
        // showConfirmTips consumes the flag.
        if (StringUtils.equalsIgnoreCase(fieldKey, ACCOUNTSTANDARD)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put(ACCOUNTSTANDARD_CHANGE, "false");
                this.getModel().deleteEntryData(RULEENTITY);
                this.getModel().deleteEntryData(ORGENTITY);
                this.getModel().createNewEntryRow(RULEENTITY);
                this.getModel().createNewEntryRow(ORGENTITY);
                int selectRow = this.getSelectRows();
                // getDataEntity already holds the newly chosen account standard, so the number
                // follows the new value.
                String newNumber = this.getCodeRuleNumber(this.getModel().getDataEntity().getDynamicObject(ACCOUNTSTANDARD).get("id"));
                this.getModel().setValue(MAP.get(NUMBER), newNumber, selectRow);
                this.getModel().setValue(NUMBER, newNumber, selectRow);
                this.getPageCache().put("init", "false");
            } else {
                this.getPageCache().put(ACCOUNTSTANDARD_CHANGE, "true");
                this.getModel().setValue(fieldKey, this.getPageCache().get(fieldKey));
                this.getModel().setValue(NUMBER, this.getPageCache().get(NUMBER));
            }
        } else if (StringUtil.equalsIgnoreCase(fieldKey, ITEM_CLOSE)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        } else if (StringUtil.equalsIgnoreCase(fieldKey, CARDSWITCH)) {
            // On Yes the old card's edits are thrown away. A saved card is restored from its
            // snapshot and sub-entries; a card with no snapshot, i.e. never saved, is removed.
            // Then the requested card is selected. On No the old card is selected again.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String oldRow = this.getPageCache().get(OLDROW);
                DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
                //读取缓存
                Map<String, Map<String, List<String>>> planCacheMap = SerializationUtils.fromJsonString(this.getPageCache().get(PLANENTITY), Map.class);
                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
                Map<String, List<String>> map = planCacheMap.get(oldObject.getString("id"));
                if (null != map) {
                    List<String> planList = map.get(PLANENTITY);
                    List<String> ruleList = map.get(RULEENTITY);
                    List<String> orgList = map.get(ORGENTITY);
                    // The snapshot list order is number, name, account standard id, autoshare,
                    // create org id, so positions 0, 1 and 3 are used here. The snapshot keeps
                    // only the account standard id, so the stored plan is loaded to get its
                    // object.
                    oldObject.set(MAP.get(NUMBER), planList.get(0));
                    oldObject.set(MAP.get(NAME), planList.get(1));
                    oldObject.set(MAP.get(AUTOSHARE), planList.get(3));
                    String oid = oldObject.getString("id");
                    DynamicObject storedPlan = BusinessDataServiceHelper.loadSingle(Long.valueOf(oid), "tcvvt_sharingplan");
                    oldObject.set(MAP.get(ACCOUNTSTANDARD), storedPlan.get(ACCOUNTSTANDARD));
                    // The old card is made current so that the sub-entry deletes and creates below
                    // apply to its rule and org rows.
                    this.getModel().setEntryCurrentRowIndex(PLANENTITY, Integer.parseInt(oldRow));
                    //规则
                    this.getModel().deleteEntryData(RULEENTITY);
                    ruleList.stream().forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                        // The cached ids are strings and are parsed back to Long before being set
                        // on the new rows.
                        this.getModel().setValue(RULE, Long.valueOf(o), subRowIndex);
                    });
                    //组织
                    this.getModel().deleteEntryData(ORGENTITY);
                    orgList.stream().forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                        this.getModel().setValue(ORG, Long.valueOf(o), subRowIndex);
                    });
                    this.getView().updateView(PLANENTITY);
                } else {
                    this.getModel().deleteEntryRow(PLANENTITY, Integer.parseInt(oldRow));
                }
                this.selectListRow(Integer.parseInt(this.getPageCache().get(NEWROW)));
            } else {
                this.selectListRow(Integer.parseInt(this.getPageCache().get(OLDROW)));
            }
        }

    }


    private List<String> filterDataSet(String searchText) {
        // Builds the suggestion list from three separately built and filtered datasets: all
        // matching names first, then numbers, then account-standard names. A card that matches in
        // several columns adds several entries, and duplicates are kept.
        List<String> list = new ArrayList<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        QFilter accountstandardQ = new QFilter(ACCOUNTSTANDARD, "like", text);
        DataSet dataSet = this.buildDataSet();
        DataSet nameDataSet = dataSet.filter(nameQ.toString());
        DataSet numberDataSet = this.buildDataSet().filter(numberQ.toString());
        DataSet accountstandardDataSet = this.buildDataSet().filter(accountstandardQ.toString());
        if (!nameDataSet.isEmpty()) {
            nameDataSet.forEach(o -> {
                list.add(o.getString(NAME));
            });
        }
        if (!numberDataSet.isEmpty()) {
            numberDataSet.forEach(o -> {
                list.add(o.getString(NUMBER));
            });
        }
        if (!accountstandardDataSet.isEmpty()) {
            accountstandardDataSet.forEach(o -> {
                list.add(o.getString(ACCOUNTSTANDARD));
            });
        }
        nameDataSet.close();
        numberDataSet.close();
        accountstandardDataSet.close();
        return list;
    }

    private DataSet buildDataSet() {
        // One row per card in fieldNames order: the card index, twin number, twin name, and the
        // account standard's project name, or "" when none is set. Example: a second card numbered
        // P2 with no account standard gives [1, "P2", name, ""].
        DataType[] dataTypes = {DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.StringType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        Collection<Object[]> coll = new ArrayList<>(16);
        int entryRowCount = this.getModel().getEntryRowCount(PLANENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[fieldNames.length];
            DynamicObject planEntry = this.getModel().getEntryEntity(PLANENTITY).get(i);
            value[0] = i;
            value[1] = planEntry.getString(MAP.get(NUMBER));
            value[2] = planEntry.getString(MAP.get(NAME));
            DynamicObject accountstandard = planEntry.getDynamicObject(MAP.get(ACCOUNTSTANDARD));
            value[3] = accountstandard == null ? "" : accountstandard.getString("projectname");
            coll.add(value);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create("tcvvt_sharingplan").createDataSet(new Input[]{inputs});
    }

    private void showConfirmTips(String fieldKey, DynamicObject oldValue, Object newValue) {
        //选中的行和改变的行不是同一行时会计准则不变；同一行时改变了会计准则,分录数据如果有数据弹出确认框，如果没数据直接修改编码
        if (!"true".equals(this.getPageCache().get(ACCOUNTSTANDARD_CHANGE))) {
            // An empty old value is stored as "", which confirmCallBack writes back when the user
            // cancels.
            this.getPageCache().put(fieldKey, ObjectUtils.isEmpty(oldValue) ? "" : oldValue.getString("id"));
            this.getPageCache().put(NUMBER, (String) this.getModel().getValue(NUMBER));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
            DynamicObjectCollection ruleRows = this.getModel().getEntryEntity(RULEENTITY);
            DynamicObjectCollection orgRows = this.getModel().getEntryEntity(ORGENTITY);
            DynamicObject newObject = (DynamicObject) newValue;
            // Returns quietly when the new id matches the card's earlier twin value, as happens
            // when a card's own value is copied back into the header.
            if (StringUtil.equalsIgnoreCase(fieldKey, ACCOUNTSTANDARD) && StringUtil.equalsIgnoreCase(newObject.getString("id"), this.getPageCache().get("samerow_" + fieldKey + "_value"))) {
                return;
            }
            // Example: one rule row and no org rows is enough to show the confirm, because
            // clearing would lose that rule.
            if ((!ObjectUtils.isEmpty(ruleRows) && ruleRows.size() > 0) || (!ObjectUtils.isEmpty(orgRows) && orgRows.size() > 0)) {
                this.getView().showConfirm(ResManager.loadKDString("修改会计准则或制度将清空共享规则及共享组织，您确定要修改吗？", "SharingPlanPlugin_6", systemType, new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                int selectRow = this.getSelectRows();
                String newNumber = this.getCodeRuleNumber(this.getModel().getDataEntity().getDynamicObject(ACCOUNTSTANDARD).get("id"));
                this.getModel().setValue(MAP.get(NUMBER), newNumber, selectRow);
                this.getModel().setValue(NUMBER, newNumber, selectRow);
            }
        } else {
            //取消修改后回退会计准则触发的变更，重置标记
            this.getPageCache().put(ACCOUNTSTANDARD_CHANGE, "false");
        }
    }

    private void resetPlanName(Integer startRowIndex) {
        // Copies the twin fields of one card into the header; -1, meaning no selection, is treated
        // as card 0. With no card at that index, the number, name and account standard are
        // cleared.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        // The range start to start+1 returns at most the single card at startRowIndex.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue(NUMBER, planentities[0].get(MAP.get(NUMBER)));
            this.getModel().setValue(NAME, planentities[0].get(MAP.get(NAME)));
            this.getModel().setValue(ACCOUNTSTANDARD, planentities[0].get(MAP.get(ACCOUNTSTANDARD)));
            this.getModel().setValue(AUTOSHARE, planentities[0].get(MAP.get(AUTOSHARE)));
            // The create org is set between beginInit and endInit so that the create-org branch of
            // propertyChanged, which empties ORGENTITY, does not run for this copy.
            this.getModel().beginInit();
            this.getModel().setValue(CREATEORG, planentities[0].get(MAP.get(CREATEORG)));
            this.getModel().endInit();
            // Id 0 marks a card not yet saved; only such a card lets the user pick its create org.
            if ((planentities[0].getLong("id")) == 0) {
                this.getView().setEnable(true, CREATEORG);

            } else {
                this.getView().setEnable(false, CREATEORG);
            }
        } else {
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
            this.getModel().setValue(ACCOUNTSTANDARD, null);
        }
        this.getView().updateView(NUMBER);
        this.getView().updateView(NAME);
        this.getView().updateView(ACCOUNTSTANDARD);
        this.getView().updateView(AUTOSHARE);
        this.getModel().beginInit();
        this.getView().updateView(CREATEORG);
        this.getModel().endInit();
    }

    private void loadFormData() {
        // Loads every stored plan in ascending number order and rebuilds the card entry. Each card
        // gets its id, twin fields and audit fields, and its rule and org rows keep their stored
        // entry ids. The modifier and modify time are set to the current user and the current time
        // at load; save() writes these values.
        final DynamicObject[] planRows = BusinessDataServiceHelper.load("tcvvt_sharingplan",
                "id,number,name,accountstandard,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id,orgentity,orgentity.org,orgentity.id,autoshare,createorg",
                new QFilter[0], "number asc");
        if (planRows.length > 0) {
            this.getModel().deleteEntryData(PLANENTITY);
            Arrays.stream(planRows).forEach(planRow -> {
                int rowIndex = this.getModel().createNewEntryRow(PLANENTITY);
                this.getModel().setValue("id", planRow.get("id"), rowIndex);
                this.getModel().setValue(MAP.get(NUMBER), planRow.get(NUMBER), rowIndex);
                this.getModel().setValue(MAP.get(NAME), planRow.get(NAME), rowIndex);
                this.getModel().setValue(MAP.get(ACCOUNTSTANDARD), planRow.get(ACCOUNTSTANDARD), rowIndex);
                this.getModel().setValue("creator", planRow.get("creator"), rowIndex);
                this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
                this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
                this.getModel().setValue("modifytime", new Date(), rowIndex);
                this.getModel().setValue(MAP.get(AUTOSHARE), planRow.getString(AUTOSHARE), rowIndex);
                this.getModel().setValue(MAP.get(CREATEORG), planRow.getDynamicObject(CREATEORG), rowIndex);
                // Sub-entry rows go under the current card, so each new card is made current
                // before its rules and orgs are added.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, rowIndex);
                //规则
                DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
                ruleCol.stream().forEach(ruleRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                    this.getModel().setValue(RULE, ruleRow.get(RULE), subRowIndex);
                    // The stored entry id is kept in ruleentryid (and orgentryid below), and
                    // save() copies it back as the entry row id.
                    this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
                });
                //组织
                DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
                orgCol.stream().forEach(orgRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                    this.getModel().setValue(ORG, orgRow.get(ORG), subRowIndex);
                    this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
                });
            });
            // The snapshot written after this uses the rows loaded from the database, so it shows
            // stored values and not the form's later edits; with no plans it is an empty map.
            this.getView().updateView(RULEENTITY);
            this.getView().updateView(ORGENTITY);
        }
        //将录入方案和分录缓存用来判断是否发生修改 Map<共享主表ID,Map<分录实体,List<分录项>>>
        this.getPageCache().put(PLANENTITY, SerializationUtils.toJsonString(getPlanCacheMap(planRows)));
    }

    private void setVisible() {
        // With no card, only the empty-state panel is shown; otherwise the data panel and the card
        // entry are shown.
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, "flexnodata");
            this.getView().setVisible(Boolean.TRUE, "flexdata", PLANENTITY);
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexnodata");
            this.getView().setVisible(Boolean.FALSE, "flexdata", PLANENTITY);
        }
    }


    private void save() {
        // Writes only the selected card. First it checks that this create org and account standard
        // have no other auto-share plan. Then it loads the stored plan, or builds a new one, and
        // overwrites its fields and rebuilds both sub-entries from the card. Finally it runs the
        // entity's save operation inside a new transaction.
        DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                List<DynamicObject> forSaveObjArr = new ArrayList<>(10);
                DynamicObject row = collection.get(this.getSelectRows());
                //自动共享时，同一创建组织同一会计准则只允许存在一套自动共享方案
                QFilter createOrgFilter = new QFilter("createorg.id", "=", ((DynamicObject) row.get(MAP.get(CREATEORG))).getLong("id"));
                QFilter autoShareFilter = new QFilter(AUTOSHARE, "=", "1");
                QFilter otherPlanFilter = new QFilter("id", "!=", row.getLong("id"));
                QFilter accountStandardFilter = new QFilter(ACCOUNTSTANDARD, "=", ((DynamicObject) row.get(MAP.get(ACCOUNTSTANDARD))).getLong("id"));
                // The card's twin flag is read as a Boolean, while stored plans are matched on
                // "1". The current plan is excluded by id, so re-saving an existing auto-share
                // plan passes the check.
                if (Boolean.TRUE.equals(row.get(MAP.get(AUTOSHARE))) && QueryServiceHelper.exists("tcvvt_sharingplan", new QFilter[]{createOrgFilter, autoShareFilter, otherPlanFilter, accountStandardFilter})) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一创建组织同一会计准则或制度只允许存在一套自动共享方案，请修改。", "SharingPlanPlugin_7", systemType, new Object[0]));
                    // On conflict nothing is saved, and the card's auto-share flag is switched off
                    // so the user sees it must change.
                    row.set(MAP.get(AUTOSHARE), "0");
                    return;
                }
                Long planId = row.getLong("id");
                DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject("tcvvt_sharingplan");
                // A positive id means the plan is already stored and is updated in place. Id 0
                // creates a new plan that takes its creator and create time from the card.
                if (!ObjectUtils.isEmpty(planId) && planId > 0L) {
                    planObject = BusinessDataServiceHelper.loadSingle(planId, "tcvvt_sharingplan");
                } else {
                    planObject.set("creator", row.get("creator"));
                    planObject.set("createtime", row.get("createtime"));
                }
                planObject.set(NUMBER, row.get(MAP.get(NUMBER)));
                // The number is cached before the save runs, so afterBindData can select this card
                // again after the refresh.
                getPageCache().put("saveNomber", row.get(MAP.get(NUMBER)).toString());
                planObject.set(NAME, row.get(MAP.get(NAME)));
                planObject.set(ACCOUNTSTANDARD, ((DynamicObject) row.get(MAP.get(ACCOUNTSTANDARD))).get("id"));
                planObject.set("modifier", row.get("modifier"));
                planObject.set("modifytime", row.get("modifytime"));
                planObject.set("status", "C");
                planObject.set("enable", 1);
                planObject.set(AUTOSHARE, row.get(MAP.get(AUTOSHARE)));
                planObject.set(CREATEORG, row.get(MAP.get(CREATEORG)));
                //规则
                DynamicObjectCollection ruleCol = row.getDynamicObjectCollection(RULEENTITY);
                DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection(RULEENTITY);
                // Both sub-entries are cleared and rebuilt in card order. Each row gets seq from 0
                // up and the entry id kept at load, and every row must hold a rule or org.
                ruleCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).forEach(index -> {
                    DynamicObject rule = ruleCol.get(index);
                    DynamicObject ruleRow = ruleCollection.addNew();
                    ruleRow.set("seq", index);
                    ruleRow.set("id", rule.get("ruleentryid"));
                    ruleRow.set(RULE, ((DynamicObject) rule.get(RULE)).get("id"));
                });
                //组织
                DynamicObjectCollection orgCol = row.getDynamicObjectCollection(ORGENTITY);
                DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection(ORGENTITY);
                orgCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(orgCol.size()).forEach(index -> {
                    DynamicObject org = orgCol.get(index);
                    DynamicObject orgRow = orgCollection.addNew();
                    orgRow.set("seq", index);
                    orgRow.set("id", org.get("orgentryid"));
                    orgRow.set(ORG, ((DynamicObject) org.get(ORG)).get("id"));
                });
                forSaveObjArr.add(planObject);
                // Runs the entity's standard save operation on the one plan object; its result
                // carries operation errors and validation errors separately.
                OperationResult result = OperationServiceHelper.executeOperate("save", "tcvvt_sharingplan", forSaveObjArr.toArray(new DynamicObject[forSaveObjArr.size()]), OperateOption.create());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SharingPlanPlugin_8", systemType, new Object[0]), 3000);
                    //刷新动态表单
                    this.getView().invokeOperation(REFRESH);
                } else {
                    List<OperateErrorInfo> errors = result.getAllErrorInfo();
                    List<ValidateResult> vas = result.getValidateResult().getValidateErrors();
                    // The failure text joins the result message, each operation error and each
                    // validation error with no separator. Example: "A" plus errors "B" and "C"
                    // gives "ABC" in the %1$s slot.
                    StringBuilder error = new StringBuilder(result.getMessage());
                    for (OperateErrorInfo opError : errors) {
                        error.append(opError.getMessage());
                    }
                    for (ValidateResult va : vas) {
                        for (OperateErrorInfo operr : va.getAllErrorInfo()) {
                            error.append(operr.getMessage());
                        }
                    }
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%1$s", "SharingPlanPlugin_9", systemType, new Object[0]), error));
                }
            } catch (Throwable e) {
                LOGGER.error(e);
                // Rollback is marked so that the requires-new transaction does not commit partial
                // work when an exception escapes; the exception is rethrown to the platform.
                h.markRollback();
                throw e;
            }
        }
    }

    private void selectListRow(int rowIndex) {
        // An index at or past the card count, or any index when there are no cards, is ignored;
        // example: with 3 cards, index 3 gives 4 > 3 and returns. Otherwise the card is selected
        // and selectRowsChanged is fired with the current selection as the old row, so
        // selectRowsChange runs its header copy or unsaved-change prompt.
        CardEntry planCardEntry = this.getControl(PLANENTITY);
        int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
        if (entryCount == 0 || (rowIndex + 1) > entryCount) {
            return;
        }
        int nowRow = this.getSelectRows();
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }

    private int getSelectRows() {
        // Returns the first selected card, or 0 when nothing is selected, so callers that index
        // the card entry get a valid index whenever cards exist.
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl(PLANENTITY);
        int[] selectedRows = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(selectedRows)) {
            rowIndex = selectedRows[0];
        }
        return rowIndex;
    }

    private String getLangValue(Object object) {
        // Returns the name of the locale entry whose localeid equals the request language's string
        // form. It returns null when no entry matches or when the object is not a locale
        // collection.
        String value = null;
        String lang = RequestContext.get().getLang().toString();
        if (object instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection valueCol = (LocaleDynamicObjectCollection) object;
            Iterator iterator = valueCol.iterator();

            while (iterator.hasNext()) {
                DynamicObject langObj = (DynamicObject) iterator.next();
                String localeid = langObj.getString("localeid");
                String name = langObj.getString("name");
                if (lang != null && lang.equals(localeid)) {
                    value = name;
                    break;
                }
            }
        }
        return value;
    }

    private List<Long> getPermOrgs() {
        // When the user has all-org permission, the full org list of the view is returned
        // unchanged.
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // The org list is narrowed to the permitted orgs (none, when none is permitted) when the
        // user lacks all-org permission.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            orgIds = hasPermOrgResult.getHasPermOrgs();
        }
        return orgIds;
    }

    private String getCodeRuleNumber(Object accountstandard) {
        // Builds an unsaved plan object with only the account standard set and asks the code-rule
        // service for the number it would get, so the number can depend on the account standard.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("tcvvt_sharingplan");
        dataInfo.set(ACCOUNTSTANDARD, accountstandard);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.readNumber("tcvvt_sharingplan", dataInfo, null);
    }

    private void importData(String entityId, String entityName) {
        // Opens the platform import form as a modal for the given entity. It passes the list name
        // and one plugin setting with Enabled true, and registers the IMPORTDATA callback so
        // closing it refreshes the cards.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList();
        HashMap<String, Object> map = new HashMap();
        map.put("Enabled", Boolean.TRUE);
        plugins.add(map);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(showParameter);
    }


    private boolean checkChangeData(int row) {
        // A card whose id is not in the snapshot is always reported as changed. For a saved card,
        // the five header values, the rule ids and the org ids are compared with the snapshot.
        // With no cards the result is false.
        boolean change = false;
        //修改部分数据后不保存直接切换选中行，
        DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return change;
        }
        //读取缓存
        Map<String, Map<String, List<String>>> planCacheMap = SerializationUtils.fromJsonString(this.getPageCache().get(PLANENTITY), Map.class);
        DynamicObject planRow = collection.get(row);
        Map<String, List<String>> map = planCacheMap.get(planRow.getString("id"));
        if (null == map) {  // 缓存中没有的行为新增行
            change = true;
        } else { //已保存的行
            //当前数据
            List<String> planList = Arrays.asList(planRow.getString(MAP.get(NUMBER)), planRow.getString(MAP.get(NAME)), planRow.getString("caraccountstandard.id"), planRow.getString(MAP.get(AUTOSHARE)), planRow.getString("carcreateorg.id"));
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> {
                        ruleList.add(ruleRow.getString(RULE + ".id"));
                    }
            );
            DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> {
                        orgList.add(orgRow.getString(ORG + ".id"));
                    }
            );
            //缓存数据
            List<String> planCacheList = map.get(PLANENTITY);
            List<String> ruleCacheList = map.get(RULEENTITY);
            List<String> orgCacheList = map.get(ORGENTITY);
            //判断
            if (!CollectionUtils.isEqualCollection(planList, planCacheList) || !CollectionUtils.isEqualCollection(ruleList, ruleCacheList) || !CollectionUtils.isEqualCollection(orgList, orgCacheList)) {
                change = true;
            }
        }
        return change;
    }


    private Map<String, Map<String, List<String>>> getPlanCacheMap(DynamicObject[] rows) {

        Map<String, Map<String, List<String>>> planCacheMap = new HashMap<>();

        Arrays.stream(rows).forEach(planRow -> {
            Map<String, List<String>> planEntityMap = new HashMap<>();

            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> {
                        ruleList.add(ruleRow.getString(RULE + ".id"));
                    }
            );
            DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> {
                        orgList.add(orgRow.getString(ORG + ".id"));
                    }
            );
            planEntityMap.put(PLANENTITY, Arrays.asList(planRow.getString(NUMBER), planRow.getString(NAME),
                    planRow.getString(ACCOUNTSTANDARD + ".id"), planRow.getString(AUTOSHARE), planRow.getString(CREATEORG + ".id")));
            planEntityMap.put(RULEENTITY, ruleList);
            planEntityMap.put(ORGENTITY, orgList);
            planCacheMap.put(planRow.getString("id"), planEntityMap);
        });

        return planCacheMap;
    }

    private void checkPermission() {
        //导入
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000003ae")) {
            this.getView().setEnable(Boolean.FALSE, IMPORTDATA);
        }
        //导出
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000004ae")) {
            this.getView().setEnable(Boolean.FALSE, EXPORTDATA);
        }
    }

    private void selectListRowAndPutCache() {
        // Steps forward through the stored matches without wrapping. Example: with map
        // {"0":1,"1":3} and focus -1, the first step selects card 1 and sets focus 0, the next
        // selects card 3 and sets focus 1, and the next shows the last-row tip. An empty map does
        // nothing.
        Map<String, Integer> map = SerializationUtils.fromJsonString(this.getPageCache().get("cardIndexs"), Map.class);
        if (!map.isEmpty()) {
            // generateCardIndexs always sets focusCardIndex when the map is non-empty, so the
            // value parsed here exists whenever this branch runs.
            Integer focusCardIndex = Integer.valueOf(this.getPageCache().get("focusCardIndex"));
            if (map.size() - 1 > focusCardIndex) {
                String nextFocusCardIndex = String.valueOf(focusCardIndex + 1);
                this.selectListRow(map.get(nextFocusCardIndex));
                this.getPageCache().put("focusCardIndex", nextFocusCardIndex);
            } else if (map.size() - 1 == focusCardIndex) {
                this.getView().showTipNotification(ResManager.loadKDString("已搜索到最后一行。", "SharingPlanPlugin_10", systemType, new Object[0]));
            }
        }
    }

}
