/*
 * Maintains shared plans as a card list: each card in the plan entry holds a plan's id, its number
 * and name in the car-prefixed fields, and its child rule and org rows. On open, every stored plan
 * is copied into the cards in number order. Selecting a card copies its number and name into the
 * header fields, and header edits are written back into the selected card. Saving stores only the
 * selected card through a separate save operation in a new transaction, then refreshes. The page
 * cache carries state across requests: search matches and focus, the row to select after a delete,
 * the number to reselect after a save, and the rows involved in a pending card switch. Before
 * adding, switching cards or closing, the card is compared with its stored record to catch unsaved
 * edits.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.DynamicObjectCollectionUtil;
import kd.taxc.tcvvt.common.util.OrgUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Besides the form events, it handles card selection changes, the opening of the org and rule
 * pickers, and the search box's enter and dropdown events.
 */
public class SharingPlanQhPlugin extends AbstractFormPlugin
    implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {

    private static final Log LOGGER = LogFactory.getLog(SharingPlanQhPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call here to look up localized
     * texts.
     */
    private static final String systemType = "taxc-tcvvt";

    /**
     * Refresh operation key, used both as a toolbar item key and as the operation invoked after
     * add, delete, save and import.
     */
    private static final String REFRESH = "refresh";
    private static final String IMPORTDATA = "importdata";
    private static final String EXPORTDATA = "exportdata";
    private static final String SAVE = "save";

    /**
     * These three keys are the header field names and also the column names of the in-memory
     * search DataSet, so the QFilters built on NAME and NUMBER work against that DataSet.
     */
    private static final String INDEX = "index";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ORG = "org";
    private static final String RULE = "rule";

    // 方案实体
    private static final String PLANENTITY = "planentity";
    // 规则实体
    private static final String RULEENTITY = "ruleentity";
    // 子公司实体
    private static final String ORGENTITY = "orgentity";

    /** 新增方案 */
    private static final String OPT_PLANADD = "planadd";
    /** 删除方案 */
    private static final String OPT_PLANDEL = "plandel";

    /** 切换分录newRow */
    private static final String NEWROW = "newRow";
    /** 切换分录oldRow */
    private static final String OLDROW = "oldRow";
    /** 关闭标记 */
    private static final String ITEM_CLOSE = "bar_close";
    /** 切换卡片回调标记 */
    private static final String CARDSWITCH = "cardSwitch";
    /**
     * Key of the search box control, which registerListener hooks for both enter and click.
     */
    private static final String SEARCHAP = "searchap";

    private static final String ACCOUNTSTANDARD_CHANGE = "accountstandard_change";
    /** 字段对照Map */
    private static Map<String, String> MAP = new HashMap<>();
    /** 搜索数据集字段 */
    private static final String[] fieldNames = {INDEX, NUMBER, NAME};
    static {
        // Maps each header field to its per-card field in the plan entry. propertyChanged mirrors
        // only the keys present here, and load, save and change detection use it to reach the card
        // side.
        MAP.put(NAME, "carname");
        MAP.put(NUMBER, "carnumber");
    }

    /**
     * The label click is forwarded to the add-plan button, the toolbar gets item click handling,
     * both pickers get F7 filtering, and the search box gets enter and click handling.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"labelcreate"});
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(this);
        OrgEdit taxOrgEdit = this.getControl(ORG);
        taxOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit ruleEdit = this.getControl(RULE);
        ruleEdit.addBeforeF7SelectListener(this);
        Search search = this.getControl(SEARCHAP);
        search.addEnterListener(this);
        search.addClickListener(this);
    }

    /**
     * Without this registration, selectRowsChange would not run when a card is picked, so the
     * header would not follow the selection.
     */
    @Override
    public void initialize() {
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);

    }

    /**
     * Caption comes from the localized resource rather than the form definition.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter()
            .setCaption(ResManager.loadKDString("共享方案", "SharingPlanQhPlugin_0", systemType, new Object[0]));
    }

    /**
     * Cards must be filled before the permission check so the form opens showing stored plans with
     * import and export already restricted.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("init", "true");
        // 加载表单数据
        loadFormData();
        checkPermission();
    }

    /**
     * Picks which card to show after each bind. On first open it selects row 0. After a delete it
     * selects the row stored by beforeDoOperation and clears the delete flag. After a save it
     * selects the card whose number matches the one cached by save().
     */
    @Override
    public void afterBindData(EventObject e) {
        String delete = this.getPageCache().get("delete");
        // Cache key must stay identical to the one written in save(), or the saved card is not
        // reselected after refresh.
        String saveNumber = this.getPageCache().get("saveNomber");
        if (ObjectUtils.isEmpty(delete)) {
            selectListRow(0);
        } else if ("true".equalsIgnoreCase(delete)) {
            String deleteAfterSelectRow = this.getPageCache().get("deleteAfterSelectRow");
            selectListRow(Integer.parseInt(deleteAfterSelectRow));
            this.getPageCache().put("delete", null);
        }
        if (!ObjectUtils.isEmpty(saveNumber)) {
            // Cache is updated before the cards are read so the scan below sees the rows from the
            // latest bind.
            this.getModel().updateCache();
            DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(PLANENTITY);
            DynamicObject entryEntity = null;
            int size = entryEntitys.size();
            for (int i = 0; i < size; i++) {
                entryEntity = entryEntitys.get(i);
                // The first card whose number matches, ignoring case, wins. The cached number is
                // then cleared so a later rebind does not jump back to it.
                if (entryEntity.getString("carnumber").equalsIgnoreCase(saveNumber)) {
                    selectListRow(i);
                    this.getPageCache().put("saveNomber", null);
                    break;
                }
            }
        }
        // Runs on every bind so the no-data panel matches the current card count, for example
        // after the last plan is deleted.
        setVisible();
    }

    /**
     * Pressing enter again with the same text moves to the next match, and new text rebuilds the
     * match list first. Example: matches at rows 2 and 5 are cached as {"0":2,"1":5} with focus
     * -1. The first enter selects row 2 with focus 0, the second selects row 5 with focus 1, and
     * the third shows the last-row tip.
     */
    @Override
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        // 判断缓存中，与当前输入的字符串是否相同
        /*
         * 如果相同，则不重新生成
         * 不相同，生成当前输入的下标，并生成第一条数据
         */
        if (StringUtil.equalsIgnoreCase(this.getPageCache().get("currentSearch"), searchText)) {
            // 选中下一个，行下标加1
            selectListRowAndPutCache();
        } else {
            // 则重新生成
            generateCardIndexs(searchText);
            // 选中分录第一行,行下标为0
            selectListRowAndPutCache();
        }

    }

    /**
     * Finds the cards whose name or number contains the text. Their row positions are cached as a
     * JSON map from match ordinal to row index, and the focus is reset so the next step selects
     * the first match.
     */
    private void generateCardIndexs(String searchText) {
        // 将当前搜索值缓存到页面
        this.getPageCache().put("currentSearch", searchText);
        List<Integer> list = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        DataSet dataSet = buildDataSet();
        // Filter runs against the DataSet's own name and number columns, which hold the
        // car-prefixed card values, not the header fields.
        DataSet tempDataSet = dataSet.filter(nameQ.or(numberQ).toString());
        for (Row row : tempDataSet) {
            list.add(row.getInteger(INDEX));
        }
        tempDataSet.close();
        // Sorting makes repeated enters walk the matches from top to bottom, whatever order the
        // DataSet returned them in.
        Collections.sort(list);
        // Keys are stored as strings because the map travels through JSON;
        // selectListRowAndPutCache looks matches up by String.valueOf of the ordinal.
        Stream.iterate(0, i -> i + 1).limit(list.size()).forEach(i -> {
            map.put(String.valueOf(i), list.get(i));
        });

        this.getPageCache().put("cardIndexs", SerializationUtils.toJsonString(map));
        // 选中第一行，缓存焦点的行下标
        if (!map.isEmpty()) {
            this.getPageCache().put("focusCardIndex", "-1");
        }
    }

    /**
     * Regenerating the matches here also stores the text as the current search. Pressing enter
     * with that same text then counts as a repeat and moves from focus -1 to the first match.
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // 重新生成下标
        generateCardIndexs(searchText);
        // 筛选下拉列表
        return filterDataSet(searchText);
    }

    /**
     * Only header number and name edits are copied into the card. getSelectRows returns 0 when no
     * card is selected, so in that case the first card receives the value. Only the first change
     * set entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (MAP.containsKey(key)) {
            int selectRow = getSelectRows();
            if (selectRow >= 0) {
                // Multilingual values arrive as a per-locale collection and are reduced to the
                // current language's text. When no locale matches, null is written.
                if (newValue instanceof LocaleDynamicObjectCollection) {
                    this.getModel().setValue(MAP.get(key), getLangValue(newValue), selectRow);
                } else {
                    this.getModel().setValue(MAP.get(key), newValue, selectRow);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), ORG)) {
            // The chain is: permitted orgs, then enabled ones, then those with qhjt category info,
            // then their tax-org records. An empty permission list offers no org.
            List<Long> permOrgs = getPermOrgs();

            // The id filter is built only for a non-null permission list; otherwise a null filter
            // is passed to the enabled-org query.
            QFilter filter = null;
            if (permOrgs != null) {
                filter = new QFilter("id", "in", permOrgs);
            }
            DynamicObjectCollection collection = OrgServiceHelper.queryEnableOrgs("id", filter);

            List<Long> orgIds = collection.stream().map((o) -> o.getLong("id")).collect(Collectors.toList());

            List<Long> categoryOrgIds = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgIds(orgIds);
            QFilter qFilter = new QFilter("taxorg", "in", categoryOrgIds);

            DynamicObjectCollection taxOrg = OrgUtils.queryTaxOrg("orgid.id as id", qFilter);

            // 获取所有方案已选的组织ID
            Set<Object> ids = new HashSet<>();
            // Org ids are gathered from every card, not just the selected one, so through this
            // picker an org already used in any plan cannot be chosen again.
            DynamicObjectCollection allPlan = this.getModel().getEntryEntity(PLANENTITY);
            allPlan.stream().forEach(plan -> ids
                .addAll(DynamicObjectCollectionUtil.getPkValueSet(plan.getDynamicObjectCollection(ORGENTITY), "org.id")));

            // Both filters are added to the picker's custom filters: the org must be among the tax
            // org records found above and must not already be used.
            QFilter inOrgFilter = new QFilter("id", "in",
                taxOrg.stream().map((o) -> o.getLong("id")).collect(Collectors.toList()));
            QFilter notInOrgFilter = new QFilter("id", "not in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), RULE)) {
            // Rule rows come from the current plan card, so the exclusion below applies within a
            // single plan.
            DynamicObjectCollection rules = this.getModel().getEntryEntity(RULEENTITY);

            // Only rows that have a primary key and a chosen rule count. Their access project ids
            // are collected so the picker hides rules for projects this plan already covers.
            Set<Object> ids = rules.stream()
                .filter(
                    object -> object.getPkValue() != null && object.getDynamicObject(RULE) != null)
                .map((o) -> o.getDynamicObject(RULE).get("accessproject.id")).collect(Collectors.toSet());

            QFilter notInProjectFilter = new QFilter("accessproject.id", "not in", ids);

            beforeF7SelectEvent.getCustomQFilters().add(notInProjectFilter);
        }
    }

    /**
     * Adding a plan is cancelled while the selected card has unsaved edits. Deleting a plan
     * removes the stored record at once and records which card to select once the list is rebuilt.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof NewEntry && StringUtil.equalsIgnoreCase(((NewEntry)source).getOperateKey(), OPT_PLANADD)
            && this.checkChangeData(getSelectRows())) {

            this.getView().showTipNotification(
                ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "SharingPlanQhPlugin_1", systemType, new Object[0]));
            args.setCancel(true);
            return;
        } else if (source instanceof DeleteEntry && StringUtil.equalsIgnoreCase(((DeleteEntry)source).getOperateKey(),
            OPT_PLANDEL)) {
            // Delete acts on the selected card, so the card's id must be that of a stored plan for
            // the database delete to remove anything.
            DynamicObject row = this.getModel().getEntryEntity(PLANENTITY).get(getSelectRows());
            Long planId = row.getLong("id");
            // 删除方案
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("tcvvt_qhjt_sharingplan"),
                new Object[] {planId});
            // 处理删除后缓存
            // 基于删除前行号-1
            int deleteAfterSelectRow = row.getInt(1) - 1;
            CardEntry planCardEntry = this.getControl(PLANENTITY);
            // Target row is the card's value at index 1 minus one. When there are no cards, or
            // that value plus one exceeds the card count, row 0 is used instead. Example: value 3
            // with 5 cards selects row 2, while value 5 with 5 cards selects row 0.
            int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
            // 删除完成后，实体已经不存在要删除的节点. 且len大于or等于row
            if (entryCount == 0 || row.getInt(1) + 1 > entryCount) {
                deleteAfterSelectRow = 0;
            }
            // Both keys are read by afterBindData after the refresh that afterDoOperation
            // triggers; it then clears the delete flag.
            this.getPageCache().put("delete", "true");
            this.getPageCache().put("deleteAfterSelectRow", String.valueOf(deleteAfterSelectRow));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Panels are switched first so an add or delete immediately changes between the no-data
        // and data views.
        setVisible();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int selectRow = getSelectRows();
        // 新增
        if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANADD)) {
            // New card gets a number from the coding rule, written to both the header and the
            // card. It is made the current row before the rule and org rows are created so those
            // empty child rows belong to it.
            selectListRow(selectRow);
            // 给方案名称 编号手动赋值
            String number = getCodeRuleNumber();
            this.getModel().setValue(NUMBER, number, selectRow);
            this.getModel().setValue(MAP.get(NUMBER), number, selectRow);

            this.getModel().setEntryCurrentRowIndex(PLANENTITY, selectRow);
            this.getModel().createNewEntryRow(RULEENTITY);
            this.getModel().createNewEntryRow(ORGENTITY);

        } else if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANDEL)) {
            // Refresh rebinds the form, and afterBindData then applies the post-delete selection.
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtil.equalsIgnoreCase(operateKey, SAVE)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            getSelectRows();
            // Form's own save only signals success here; the plan record itself is written by
            // save(), which persists only the selected card.
            if (result.isSuccess()) {
                this.save();

            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Clicking the create label has the same effect as clicking the add-plan button, including
        // the unsaved-change check on add.
        if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    /**
     * Leaving a card with unsaved edits for a different card shows a confirmation, with both rows
     * cached for confirmCallBack. Otherwise the header is refreshed from the new card.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        if (newRows != null && newRows.size() > 0) {
            Integer newRowIndex = newRows.get(0);
            Integer oldRowIndex = oldRows.get(0);
            // Check is made on the card being left, and reselecting the same card never prompts.
            if (this.checkChangeData(evt.getOldRows().get(0)) && !newRowIndex.equals(oldRowIndex)) {
                // 增加确认提示框
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CARDSWITCH, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("返回编辑", "SharingPlanQhPlugin_2", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "SharingPlanQhPlugin_3", systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg =
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanQhPlugin_4", systemType,
                        new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                // 存放新旧值，方便回显并切换
                this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
                this.getPageCache().put(OLDROW, String.valueOf(oldRowIndex));
            } else {
                this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
                this.getPageCache().put(OLDROW,
                    newRowIndex.equals(oldRowIndex) ? String.valueOf(this.getPageCache().get(OLDROW))
                        : String.valueOf(oldRowIndex));
                // 右侧方案名称赋值
                resetPlanName(newRowIndex);
                // OLDROW now names the card on display, so the No answer of a later switch
                // confirmation returns to it.
                this.getPageCache().put(OLDROW, String.valueOf(newRowIndex));
            }
        }

    }

    /**
     * 退出前需要确认数据是否修改
     * 
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE) && this.checkChangeData(getSelectRows())) {
            evt.setCancel(true);
            // 增加确认提示框
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                ResManager.loadKDString("返回编辑", "SharingPlanQhPlugin_2", systemType, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "SharingPlanQhPlugin_3", systemType, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg =
                ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanQhPlugin_4", systemType,
                    new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Refresh reruns the form's refresh operation. Import opens the import form for the plan
        // entity under the form caption, and export opens a list of the plan entity.
        if (StringUtils.equalsIgnoreCase(itemKey, REFRESH)) {
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtils.equalsIgnoreCase(itemKey, IMPORTDATA)) {
            this.importData("tcvvt_qhjt_sharingplan",
                this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        } else if (StringUtils.equalsIgnoreCase(itemKey, EXPORTDATA)) {
            this.showExportDataForm("tcvvt_qhjt_sharingplan");
        }
    }

    /**
     * 检测是否有修改,有修改返回true，无修改返回false
     * 
     * @param row
     * @return
     */
    private boolean checkChangeData(int row) {
        boolean change = false;
        DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
        // With no cards there is nothing to lose, so it reports no change.
        if (collection.isEmpty()) {
            return change;
        }
        DynamicObject newRowObject = collection.get(row);
        DynamicObject planRow = BusinessDataServiceHelper.loadSingle("tcvvt_qhjt_sharingplan",
            "id,number,name,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id"
                + ",orgentity,orgentity.org,orgentity.id",
            new QFilter[] {new QFilter("id", "=", newRowObject.getLong("id"))});
        if (ObjectUtils.isEmpty(planRow)) {
            change = true;
        } else {
            List<String> ruleEntityList = planRow.getDynamicObjectCollection(RULEENTITY).stream()
                .map((o) -> o.getString("rule.id")).collect(Collectors.toList());
            List<String> orgEntityList = planRow.getDynamicObjectCollection(ORGENTITY).stream()
                .map((o) -> o.getString("org.id")).collect(Collectors.toList());
            // Number and name are compared as one two-value collection, so the stored pair is
            // matched against the card's car-prefixed pair.
            List<String> planEntity = Arrays.asList(planRow.getString(NUMBER), planRow.getString(NAME));
            // 判断对应的Collections是否相同
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection(RULEENTITY);

            ruleCol.stream().forEach(ruleRow -> {
                ruleList.add(ruleRow.getString("rule.id"));
            });
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> {
                orgList.add(orgRow.getString("org.id"));
            });
            List<String> plan =
                Arrays.asList(newRowObject.getString(MAP.get(NUMBER)), newRowObject.getString(MAP.get(NAME)));
            // 编号名称、规则、组织任一不一致即视为有修改
            if (!CollectionUtils.isEqualCollection(plan, planEntity)
                || !CollectionUtils.isEqualCollection(ruleList, ruleEntityList)
                || !CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                change = true;
            }
        }
        return change;
    }

    /**
     * Close confirmation: Yes closes the view. Card-switch confirmation: Yes discards the edits on
     * the card being left and moves on; No reselects the card being left.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 确认框回调
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtil.equalsIgnoreCase(fieldKey, ITEM_CLOSE)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        } else if (StringUtil.equalsIgnoreCase(fieldKey, CARDSWITCH)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 还原回退前的分录行的数据
                String oldRow = this.getPageCache().get(OLDROW);
                DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));

                DynamicObject planRow = BusinessDataServiceHelper.loadSingle("tcvvt_qhjt_sharingplan",
                    "id,number,name,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id"
                        + ",orgentity,orgentity.org,orgentity.id",
                    new QFilter[] {new QFilter("id", "=", oldObject.getLong("id"))});
                if (null != planRow) {
                    List<String> ruleList = planRow.getDynamicObjectCollection(RULEENTITY).stream()
                        .map((o) -> o.getString("rule.id")).collect(Collectors.toList());
                    List<String> orgList = planRow.getDynamicObjectCollection(ORGENTITY).stream()
                        .map((o) -> o.getString("org.id")).collect(Collectors.toList());
                    // Card's number and name are reset from the stored plan, and its rule and org
                    // rows are rebuilt from the stored ids.
                    oldObject.set(MAP.get(NUMBER), planRow.getString(NUMBER));
                    oldObject.set(MAP.get(NAME), planRow.getString(NAME));

                    String oid = oldObject.getString("id");
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(oid), "tcvvt_qhjt_sharingplan");
                    // Card being left becomes the current row so that deleting and recreating
                    // child rows affects its entries, not those of the card the user is moving to.
                    this.getModel().setEntryCurrentRowIndex(PLANENTITY, Integer.parseInt(oldRow));

                    this.getModel().deleteEntryData(RULEENTITY);
                    ruleList.stream().forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                        this.getModel().setValue(RULE, Long.valueOf(o), subRowIndex);
                    });

                    this.getModel().deleteEntryData(ORGENTITY);
                    orgList.stream().forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                        this.getModel().setValue(ORG, Long.valueOf(o), subRowIndex);
                    });

                    this.getView().updateView(PLANENTITY);
                }
                // 判断卡片是否已存在
                if (planRow == null) {
                    // Never-saved card has no stored state to restore, so discarding its edits
                    // removes the card itself.
                    this.getModel().deleteEntryRow(PLANENTITY, Integer.parseInt(oldRow));
                }
                // selectListRow ignores indexes outside the current card count.
                selectListRow(Integer.parseInt(this.getPageCache().get(NEWROW)));
            } else {
                selectListRow(Integer.parseInt(this.getPageCache().get(OLDROW)));
            }
        }
    }

    /**
     * 右侧方案名称重新命名
     * 
     * @param startRowIndex
     */
    private void resetPlanName(Integer startRowIndex) {
        // -1 is treated as the first card.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        // Reads the range [index, index+1). An index past the end yields no card, and the header
        // number and name are then blanked.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue(NUMBER, planentities[0].get(MAP.get(NUMBER)));
            this.getModel().setValue(NAME, planentities[0].get(MAP.get(NAME)));
        } else {
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        }
        this.getView().updateView(NUMBER);
        this.getView().updateView(NAME);
    }

    /**
     * Returns the first selected card, or 0 when the grid reports no selection. Callers treat this
     * as the current card.
     */
    private int getSelectRows() {
        int rowIndex = 0;
        EntryGrid planEntry = this.getControl(PLANENTITY);
        int[] selectedRows = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(selectedRows)) {
            rowIndex = selectedRows[0];
        }
        return rowIndex;
    }

    /**
     * 多语言卡片值取值赋值
     * 
     * @param object
     * @return
     */
    private String getLangValue(Object object) {
        String value = null;
        // 保存当前用户语言环境到变量
        String lang = RequestContext.get().getLang().toString();
        if (object instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection valueCol = (LocaleDynamicObjectCollection)object;
            for (Object langItem : valueCol) {
                DynamicObject langObj = (DynamicObject)langItem;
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

    /**
     * With at least one card, the data panel and card entry are shown; with none, only the no-data
     * panel is shown.
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexnodata"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexdata", PLANENTITY});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexnodata"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexdata", PLANENTITY});
        }
    }

    /**
     * Does nothing when there are no cards or the index is at or beyond the card count.
     */
    private void selectListRow(int rowIndex) {
        CardEntry planCardEntry = this.getControl(PLANENTITY);
        int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }
        // Selection is read before selectCard changes it so the event receives the correct
        // previous row. Passing the old row lets selectRowsChange run its unsaved-change check for
        // the card being left.
        int nowRow = getSelectRows();
        // 选中指定行
        planCardEntry.selectCard(rowIndex);
        // 触发分录选中后事件
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }

    /**
     * Reads the number the plan entity's coding rule produces for a blank new plan object, which
     * afterDoOperation puts on a new card.
     */
    private String getCodeRuleNumber() {
        // 编号生成
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("tcvvt_qhjt_sharingplan");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.readNumber("tcvvt_qhjt_sharingplan", dataInfo, null);
    }

    private void loadFormData() {

        // Every stored plan is loaded in ascending number order. When there are none, the existing
        // cards are left untouched.
        DynamicObject[] planRows = BusinessDataServiceHelper.load("tcvvt_qhjt_sharingplan",
            "id,number,name,creator,createtime,ruleentity,ruleentity.rule,ruleentity.id"
                + ",orgentity,orgentity.org,orgentity.id",
            new QFilter[] {}, "number asc");
        if (planRows.length > 0) {
            this.getModel().deleteEntryData(PLANENTITY);

            Arrays.stream(planRows).forEach(planRow -> {
                int rowIndex = this.getModel().createNewEntryRow(PLANENTITY);

                this.getModel().setValue("id", planRow.get("id"), rowIndex);// 主表ID
                this.getModel().setValue(MAP.get(NUMBER), planRow.get(NUMBER), rowIndex);// 方案编号
                this.getModel().setValue(MAP.get(NAME), planRow.get(NAME), rowIndex);// 方案名称
                this.getModel().setValue("creator", planRow.get("creator"), rowIndex);// 创建人
                this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex);// 创建时间
                // Modifier and modify time are set to the current user and now on load; save()
                // copies these card values into the stored plan.
                this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);// 修改人
                this.getModel().setValue("modifytime", new Date(), rowIndex);// 修改时间

                // Card must be the current row before its child rows are created, or the rules and
                // orgs would attach to another card.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, rowIndex);

                // 当前PLANID的共享规则
                DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
                ruleCol.stream().forEach(ruleRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                    this.getModel().setValue(RULE, ruleRow.get(RULE), subRowIndex);
                    // Stored child row id is kept on the card so save() can write it back and keep
                    // the same child row rather than treating it as new.
                    this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);// 规则分录ID

                });
                // 当前PLANID的共享主体
                DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
                orgCol.stream().forEach(orgRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                    this.getModel().setValue(ORG, orgRow.get(ORG), subRowIndex);
                    this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);// 子实体ID
                });

            });

            // Child entries are pushed to the view once, after all cards are filled.
            this.getView().updateView(RULEENTITY);
            this.getView().updateView(ORGENTITY);

        }
    }

    /**
     * Import and export stay enabled only when the matching specific permission check passes; each
     * is checked independently.
     */
    private void checkPermission() {
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000003ae")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {IMPORTDATA});
        }
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000004ae")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {EXPORTDATA});
        }
    }

    /**
     * Writes only the selected card to the plan entity in its own new transaction. Any throwable
     * marks the transaction for rollback, is logged and is rethrown.
     */
    private void save() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(PLANENTITY);
        if (collection.isEmpty()) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                List<DynamicObject> forSaveObjArr = new ArrayList<>(10);
                DynamicObject row = collection.get(getSelectRows());
                Long planId = row.getLong("id");
                DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject("tcvvt_qhjt_sharingplan");
                // Existing plan is loaded so stored fields not set here keep their values; a new
                // plan takes creator and create time from the card.
                if (!ObjectUtils.isEmpty(planId) && planId > 0) {
                    planObject = BusinessDataServiceHelper.loadSingle(planId, "tcvvt_qhjt_sharingplan");
                } else {
                    planObject.set("creator", row.get("creator"));
                    planObject.set("createtime", row.get("createtime"));
                }
                planObject.set(NUMBER, row.get(MAP.get(NUMBER)));
                // Cached number lets afterBindData reselect this plan after the refresh below
                // reorders the cards by number.
                this.getPageCache().put("saveNomber", row.get(MAP.get(NUMBER)).toString());
                planObject.set(NAME, row.get(MAP.get(NAME)));
                planObject.set("modifier", row.get("modifier"));
                planObject.set("modifytime", row.get("modifytime"));
                // Status and enable are written with fixed values on every save.
                planObject.set("status", "C");
                planObject.set("enable", 1);

                // 当前PLANID的共享规则
                DynamicObjectCollection ruleCol = row.getDynamicObjectCollection(RULEENTITY);
                DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection(RULEENTITY);
                // Stored rule rows are replaced by the card's rows in card order. seq starts at 0,
                // and the stored child id is reused. Each card rule row must hold a rule object,
                // since its id is read through a cast.
                ruleCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).forEach(index -> {
                    DynamicObject rule = ruleCol.get(index);
                    DynamicObject ruleRow = ruleCollection.addNew();
                    ruleRow.set("seq", index);
                    ruleRow.set("id", rule.get("ruleentryid"));
                    ruleRow.set(RULE, ((DynamicObject)rule.get(RULE)).get("id"));
                });

                // 当前PLANID的共享主体
                DynamicObjectCollection orgCol = row.getDynamicObjectCollection(ORGENTITY);
                DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection(ORGENTITY);
                // Org rows are rebuilt the same way as the rule rows, from the card's org entries.
                orgCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(orgCol.size()).forEach(index -> {
                    DynamicObject org = orgCol.get(index);
                    DynamicObject orgRow = orgCollection.addNew();
                    orgRow.set("seq", index);
                    orgRow.set("id", org.get("orgentryid"));
                    orgRow.set(ORG, ((DynamicObject)org.get(ORG)).get("id"));
                });

                forSaveObjArr.add(planObject);

                // 提交表单，保存方案
                OperationResult result = OperationServiceHelper.executeOperate("save", "tcvvt_qhjt_sharingplan",
                    forSaveObjArr.toArray(new DynamicObject[forSaveObjArr.size()]), OperateOption.create());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "SharingPlanQhPlugin_5", systemType, new Object[0]), 3000);
                    this.getView().invokeOperation(REFRESH);
                } else {
                    List<OperateErrorInfo> errors = result.getAllErrorInfo();
                    List<ValidateResult> vas = result.getValidateResult().getValidateErrors();

                    StringBuilder error = new StringBuilder(result.getMessage());
                    for (OperateErrorInfo opError : errors) {
                        error.append(opError.getMessage());
                    }
                    for (ValidateResult va : vas) {
                        for (OperateErrorInfo operr : va.getAllErrorInfo()) {
                            error.append(operr.getMessage());
                        }
                    }
                    this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("保存失败：%1$s", "SharingPlanQhPlugin_6", systemType, new Object[0]), error));
                }
            } catch (Throwable e) {
                LOGGER.error(e);
                h.markRollback();
                // After the rollback mark, the try-with-resources block closes the handle and the
                // original throwable reaches the caller.
                throw e;
            }
        }
    }

    /**
     * Opens the import start form modally for the given entity under the given list name, with one
     * enabled plugin setting. Closing it triggers a refresh through closedCallBack.
     */
    private void importData(String entityId, String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("Enabled", Boolean.TRUE);
        plugins.add(map);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the platform's generic list for the entity as a fixed-size modal, from which data can
     * be exported; closedCallBack does not act on its close.
     */
    private void showExportDataForm(String entitynumber) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list"); // 通用列表
        listShowParameter.setBillFormId(entitynumber); // 需要导出的单据id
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
        String actionId = closedCallBackEvent.getActionId();
        // Only the import form's close reloads the cards, so imported plans appear.
        if (StringUtil.equalsIgnoreCase(actionId, IMPORTDATA)) {
            this.getView().invokeOperation(REFRESH);
        }
    }

    /**
     * Advances to the next cached match and stores its ordinal as the new focus. When focus
     * already points at the last match, it only shows a tip; when there are no matches, nothing
     * happens.
     */
    private void selectListRowAndPutCache() {
        Map<String, Integer> map =
            SerializationUtils.fromJsonString(this.getPageCache().get("cardIndexs"), Map.class);
        if (!map.isEmpty()) {
            Integer focusCardIndex = Integer.valueOf((this.getPageCache().get("focusCardIndex")));
            // 当前缓存行下标，还有下一条数据
            if (map.size() - 1 > focusCardIndex) {
                String nextFocusCardIndex = String.valueOf(focusCardIndex + 1);
                selectListRow(map.get(nextFocusCardIndex));
                // 缓存新的focusRowIndex
                this.getPageCache().put("focusCardIndex", nextFocusCardIndex);
            } else if (map.size() - 1 == focusCardIndex) {
                // 已经搜索到最后一条记录
                this.getView().showTipNotification(ResManager.loadKDString("已搜索到最后一行。", "SharingPlanQhPlugin_7", systemType, new Object[0]));
            }
        }
    }

    /**
     * Builds an in-memory DataSet with one row per card (row position, card number, card name), so
     * the search can filter cards with QFilter expressions.
     */
    private DataSet buildDataSet() {
        // 字段类型定义
        DataType[] dataTypes = {DataType.IntegerType, DataType.StringType, DataType.StringType};
        // 构造 RowMeta 实例
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        // 构造CollectionInput
        Collection<Object[]> coll = new ArrayList<>(16);
        // 行下标
        int entryRowCount = this.getModel().getEntryRowCount(PLANENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[fieldNames.length];
            DynamicObject planEntry = this.getModel().getEntryEntity(PLANENTITY).get(i);
            value[0] = i;
            value[1] = planEntry.getString(MAP.get(NUMBER));
            value[2] = planEntry.getString(MAP.get(NAME));
            coll.add(value);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create("tcvvt_qhjt_sharingplan").createDataSet(inputs);
    }

    /**
     * Returns dropdown entries: names of cards whose name matches, then numbers of cards whose
     * number matches. A card matching on both adds both strings. Each filter uses its own DataSet.
     */
    private List<String> filterDataSet(String searchText) {
        List<String> list = new ArrayList<>();
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);
        DataSet dataSet = buildDataSet();
        DataSet nameDataSet = dataSet.filter(nameQ.toString());
        DataSet numberDataSet = buildDataSet().filter(numberQ.toString());
        if (!nameDataSet.isEmpty()) {
            nameDataSet.forEach(o -> list.add(o.getString(NAME)));
        }
        if (!numberDataSet.isEmpty()) {
            numberDataSet.forEach(o -> list.add(o.getString(NUMBER)));
        }
        nameDataSet.close();
        numberDataSet.close();
        return list;
    }

    /**
     * F7过滤 拥有权限范围内的组织
     * 
     * @return
     */
    private List<Long> getPermOrgs() {
        // When the user lacks all-org permission, the list narrows to the permitted orgs (none,
        // when none is permitted).
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
        // 判断权限范围内的组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            orgIds = hasPermOrgResult.getHasPermOrgs();
        }
        return orgIds;
    }
}
