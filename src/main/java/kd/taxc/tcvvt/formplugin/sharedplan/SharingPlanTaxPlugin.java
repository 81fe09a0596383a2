/*
 * Runs a form that manages shared tax plans as a card entry, where each card holds a plan's number
 * and name plus two sub-entries of rules and organizations. When new form data is created, every
 * stored plan is loaded into the cards. Picking a card copies its number and name into the header
 * fields, and header edits are mirrored back onto the selected card through MAP. Leaving a card,
 * adding a plan or closing the form first compares the card with its stored record and asks for
 * confirmation if anything differs. The form's save operation then writes the selected card back
 * in its own transaction. The page cache carries the state shared between events: row indices,
 * delete and save markers, and the search cursor.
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.tcvvt.business.tras.TrasSharingplanbusinessImpl;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.DynamicObjectCollectionUtil;
import kd.taxc.tcvvt.common.util.OrgUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 共享方案
 */

public class SharingPlanTaxPlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, SearchEnterListener {
    private static final Log LOGGER = LogFactory.getLog(SharingPlanTaxPlugin.class);

    /**
     * Application id passed to every ResManager.loadKDString call so the localized messages
     * resolve under this app.
     */
    private static final String systemType = "taxc-tcvvt"; //系统标识
    private static final String REFRESH = "refresh";
    private static final String IMPORTDATA = "importdata";
    private static final String EXPORTDATA = "exportdata";
    private static final String SAVE = "save";
    private static final String INDEX = "index";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ORG = "org";
    private static final String RULE = "rule";
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String ORGENTITY = "orgentity";
    private static final String OPT_PLANADD = "planadd";
    private static final String OPT_PLANDEL = "plandel";
    private static final String NEWROW = "newRow";
    private static final String OLDROW = "oldRow";
    private static final String ITEM_CLOSE = "bar_close";
    private static final String CARDSWITCH = "cardSwitch";
    private static final String SEARCHAP = "searchap";
    private static final String ACCOUNTSTANDARD_CHANGE = "accountstandard_change";
    /**
     * Maps each header field key to the matching field on a plan card: name goes to carname,
     * number goes to carnumber. propertyChanged, resetPlanName, save and the search data all
     * translate between header and card fields through this map.
     */
    private static Map<String, String> MAP = new HashMap<>();

    static {
        MAP.put(NAME, "carname");
        MAP.put(NUMBER, "carnumber");
    }

    /**
     * Wires the events this plugin handles: the "labelcreate" label click, toolbar item clicks,
     * the F7 lookup filters for the org and rule fields, and search enter and click on the search
     * box.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("labelcreate");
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

    @Override
    public void initialize() {
        // Registers for card selection changes so that selectRowsChange runs whenever the user or
        // selectListRow moves between plan cards.
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享方案", "SharingPlanTaxPlugin_0",
                systemType, new Object[0]));
    }

    /**
     * Loads the stored plans into cards before the permission check so the cards exist when the
     * form first binds.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("init", "true");
        this.loadFormData();
        this.checkPermission();
    }

    /**
     * Picks which card to select after data binds. With no delete marker it selects the first
     * card. After a delete, it selects the row index cached by beforeDoOperation and clears the
     * marker. A cached saved number from save() takes effect last: the card with that number,
     * compared case-insensitively, is selected and the marker cleared.
     */
    @Override
    public void afterBindData(EventObject e) {
        String delete = this.getPageCache().get("delete");
        String saveNumber = this.getPageCache().get("saveNomber");
        if (ObjectUtils.isEmpty(delete)) {
            this.selectListRow(0);
        } else {
            if ("true".equalsIgnoreCase(delete)) {
                String deleteAfterSelectRow = this.getPageCache().get("deleteAfterSelectRow");
                this.selectListRow(Integer.parseInt(deleteAfterSelectRow));
                this.getPageCache().put("delete", null);
            }
        }
        if (!ObjectUtils.isEmpty(saveNumber)) {
            // Refreshes the model cache before the card numbers are read, so the search for the
            // saved number sees the reloaded rows.
            this.getModel().updateCache();
            DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(PLANENTITY);
            DynamicObject entryEntity = null;
            int size = entryEntitys.size();
            for (int i = 0; i < size; i++) {
                entryEntity = entryEntitys.get(i);
                if (entryEntity.getString(MAP.get(NUMBER)).equalsIgnoreCase(saveNumber)) {
                    this.selectListRow(i);
                    this.getPageCache().put("saveNomber", null);
                    break;
                }
            }
        }
        this.setVisible();
    }

    /**
     * Enter on the search box steps through the matching cards. If the text equals the cached
     * currentSearch, it just advances to the next match. Otherwise it first rebuilds the match
     * list. For example, if the matches are cards 2 and 5, the first Enter selects card 2, the
     * second selects card 5, and the third shows the last-row tip.
     */
    public void search(SearchEnterEvent event) {
        // 检索文本
        String searchText = event.getText();
        if (StringUtil.equalsIgnoreCase(this.getPageCache().get("currentSearch"), searchText)) {
            selectListRowAndPutCache();
        } else {
            generateCardIndexs(searchText);
            selectListRowAndPutCache();
        }
    }

    /**
     * Finds the cards whose name or number contains the text and caches their indices in ascending
     * order. The result is a JSON map from match position to card index, such as {"0":2,"1":5}.
     */
    private void generateCardIndexs(String searchText) {
        // 将当前检索文本加入缓存
        getPageCache().put("currentSearch", searchText);
        List<Integer> list = new ArrayList<>();
        // map ---- key：查找到的第i条数据 value：在卡片分录中的第i条数据（index),先将检索到的所有卡片索引放在map，再存放到缓存中
        Map<String, Integer> map = new HashMap<>();

        // 按名称或代码进行检索
        String text = "%" + searchText + "%";
        // Name and number are OR-ed together, so a card matching either field counts once, keyed
        // by its single INDEX value.
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);

        DataSet dataSet = buildDataSet();
        // Filters run against the in-memory DataSet built from the current cards, so unsaved edits
        // to names and numbers are searched too.
        DataSet tempDataSet = dataSet.filter(nameQ.or(numberQ).toString());
        // 生成有序的list
        for (Row row : tempDataSet) {
            list.add(row.getInteger(INDEX));
        }
        tempDataSet.close();
        // Sorting makes repeated Enter presses walk the cards from top to bottom, whatever order
        // the filter returns rows in.
        Collections.sort(list);
        // The keys are the string forms of the match positions 0 to n-1, so
        // selectListRowAndPutCache can look up the next match with String.valueOf(focus + 1).
        Stream.iterate(0, i -> i + 1).limit(list.size()).forEach(i -> map.put(String.valueOf(i), list.get(i)));
        // 将检索得到的卡片索引存放在缓存中
        getPageCache().put("cardIndexs", SerializationUtils.toJsonString(map));
        // Resets the cursor to -1 so the next advance lands on position 0. When nothing matched,
        // the cursor is left alone, and selectListRowAndPutCache returns early on the empty map.
        if (!map.isEmpty()) {
            getPageCache().put("focusCardIndex", "-1");
        }
    }

    /**
     * 生成检索的卡片索引，并返回匹配的名称和编码
     *
     * @param evt
     * @return
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        // Rebuilding the indices here also sets currentSearch and resets the cursor, so a
        // following Enter with the same text starts from the first match.
        String searchText = evt.getText();
        generateCardIndexs(searchText);
        return filterDataSet(searchText);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the header name or number fields are handled. Each is copied to carname
        // or carnumber on the selected card, which keeps the card display and checkChangeData in
        // step with the header.
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (MAP.containsKey(key)) {
            int selectRow = this.getSelectRows();
            if (selectRow < 0) {
                return;
            } else {
                // A multilingual value arrives as a LocaleDynamicObjectCollection. Only the text
                // for the current login language is copied to the card, and that text is null when
                // no locale entry matches.
                if (newValue instanceof LocaleDynamicObjectCollection) {
                    this.getModel().setValue(MAP.get(key), this.getLangValue(newValue), selectRow);
                } else {
                    this.getModel().setValue(MAP.get(key), newValue, selectRow);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For the org lookup, the allowed ids are narrowed in stages. The user's permitted orgs
        // are first reduced to enabled orgs, then to those the category lookup returns, then to
        // the tax organizations of those (orgid.id). Orgs already present in any card's org entry
        // are excluded, so an org can be picked for only one plan across the form.
        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), ORG)) {
            List<Long> permOrgs = getPermOrgs();
            QFilter filter = null;
            // An empty permitted org list offers no org.
            if (permOrgs != null) {
                filter = new QFilter("id", "in", permOrgs);
            }
            DynamicObjectCollection collection = OrgServiceHelper.queryEnableOrgs("id", filter);
            List<Long> orgIds = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            //根据组织查找业务类别
            List<Long> categoryOrgIds = TcvvtCategoryInfoBusinessImpl.queryzdsyCategoryInfoByOrgIds(orgIds);
            //根据业务类别查找相应的税务组织
            QFilter qFilter = new QFilter("taxorg", "in", categoryOrgIds);
            DynamicObjectCollection taxOrg = OrgUtils.queryTaxOrg("orgid.id as id", qFilter);
            //设置过滤条件，查找对应的税务组织，同时过滤已维护的组织
            HashSet<Object> ids = new HashSet<>();
            //已维护的组织
            DynamicObjectCollection allPlan = getModel().getEntryEntity(PLANENTITY);
            // Collects the org ids from every card, not only the selected one, which is what
            // excludes orgs already used by other plans.
            allPlan.stream().forEach(plan -> ids.addAll(DynamicObjectCollectionUtil.getPkValueSet(plan.getDynamicObjectCollection(ORGENTITY), ORG + ".id")));
            //设置过滤条件
            QFilter inOrgFilter = new QFilter("id", "in", taxOrg.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
            QFilter notInOrgFilter = new QFilter("id", "not in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
            beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), RULE)) {
            // 已选择的规则
            DynamicObjectCollection rules = getModel().getEntryEntity(RULEENTITY);
            // For the rule lookup, only rows of the current rule entry that have a primary key and
            // a non-null rule are counted as already chosen. Their unique keys are then passed to
            // the business helper, and the ids it returns become the only rules offered.
            Set<Object> ids = (Set) rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject(RULE) != null)
                    .map(o -> o.getLong(RULE + ".id")).collect(Collectors.toSet());
            // 根据已经选择的规则查询规则唯一标识
            Set<String> unikeys = TrasSharingplanbusinessImpl.getUnikeysByIds(ids);
            // 根据唯一标识过滤可选的规则
            Set<Long> resultIds = TrasSharingplanbusinessImpl.trasSharingPlanFilterId(unikeys);
            QFilter inRuleFilter = new QFilter("id", "in", resultIds);
            beforeF7SelectEvent.getCustomQFilters().add(inRuleFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Adding a plan is cancelled while the selected card differs from its stored record, so a
        // pending edit cannot be left behind on another card.
        if (source instanceof NewEntry) {
            if (StringUtil.equalsIgnoreCase(((NewEntry) source).getOperateKey(), OPT_PLANADD)) {
                if (this.checkChangeData(this.getSelectRows())) {
                    this.getView().showTipNotification(ResManager.loadKDString("检测到您有更改内容，请先保存后再新增共享方案。", "SharingPlanTaxPlugin_1",
                            systemType, new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if (source instanceof DeleteEntry) {
            if (StringUtil.equalsIgnoreCase(((DeleteEntry) source).getOperateKey(), OPT_PLANDEL)) {
                // Deleting a plan removes its stored record right away, before the entry row
                // itself is removed. The data refreshed afterwards then no longer contains it.
                DynamicObject row = this.getModel().getEntryEntity(PLANENTITY).get(this.getSelectRows());
                Long planId = row.getLong("id");
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("tcvvt_tax_sharingplan"), new Object[]{planId});
                // The card to select after the refresh is one less than the row's int property at
                // index 1, falling back to 0 when the entry is empty or that value plus one
                // exceeds the row count. For example, a value of 3 with 5 rows selects card 2,
                // while a value of 5 with 5 rows selects card 0.
                int deleteAfterSelectRow = row.getInt(1) - 1;
                CardEntry planCardEntry = this.getControl(PLANENTITY);
                int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
                if (entryCount == 0 || row.getInt(1) + 1 > entryCount) {
                    deleteAfterSelectRow = 0;
                }
                // These markers are read and cleared by afterBindData when the form binds again
                // after the refresh.
                this.getPageCache().put("delete", "true");
                this.getPageCache().put("deleteAfterSelectRow", String.valueOf(deleteAfterSelectRow));
            }
        }
    }

    /**
     * operation操作完成后，相关页面的一些显示修改
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // setVisible runs first, so a plan added to an empty form or the last plan deleted
        // switches between the data and no-data panels.
        super.afterDoOperation(afterDoOperationEventArgs);
        this.setVisible();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int selectRow = this.getSelectRows();
        // After a new card is created, it is selected and given the next code-rule number in both
        // the header and the card. It then becomes the current row, so the blank rule and org rows
        // created next belong to it.
        if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANADD)) {
            selectListRow(selectRow);// 选中 分录中当前行
            String number = getCodeRuleNumber();// 公式和编号处带出 单据编号规则
            this.getModel().setValue(NUMBER, number, selectRow);
            this.getModel().setValue(MAP.get(NUMBER), number, selectRow);
            this.getModel().setEntryCurrentRowIndex(PLANENTITY, selectRow);  // 基础信息 分录选中当前行
            this.getModel().createNewEntryRow(RULEENTITY);// 取数规则 并集分录新增一行
            this.getModel().createNewEntryRow(ORGENTITY);// 组织 并集分录新增一行
        } else if (StringUtil.equalsIgnoreCase(operateKey, OPT_PLANDEL)) {
            //删除
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtil.equalsIgnoreCase(operateKey, SAVE)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            this.getSelectRows();
            // Only when the form's save operation succeeds is the selected card written to its own
            // stored record by save().
            if (result.isSuccess()) {
                save();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Clicking the "labelcreate" label fires the add-plan button, so it goes through the same
        // planadd path and unsaved-change check as the button.
        if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
            Button button = this.getControl("button_addplan");
            button.click();
        }
    }

    /**
     * 卡片单元格选中行事件
     *
     * @param evt event
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // An empty selection is ignored, and only the first new and old rows are used.
        List<Integer> newRows = evt.getNewRows();
        List<Integer> oldRows = evt.getOldRows();
        if (newRows == null || newRows.size() <= 0) {
            return;
        }

        Integer newRowIndex = newRows.get(0);
        Integer oldRowIndex = oldRows.get(0);
        // Moving to a different card while the old card has unsaved differences shows a Yes/No
        // confirm under the CARDSWITCH id. The new and old indices are cached here for
        // confirmCallBack to use.
        if (this.checkChangeData(evt.getOldRows().get(0)) && !newRowIndex.equals(oldRowIndex)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CARDSWITCH, this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanTaxPlugin_2",
                    systemType, new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanTaxPlugin_3",
                    systemType, new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanTaxPlugin_4",
                    systemType, new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks,
                    btnNameMaps);
            this.getPageCache().put(NEWROW, String.valueOf(newRowIndex));
            this.getPageCache().put(OLDROW, String.valueOf(oldRowIndex));
        } else {// 没有更改内容或点击的是当前行
            getPageCache().put(NEWROW, String.valueOf(newRowIndex));
            getPageCache().put(OLDROW, newRowIndex.equals(oldRowIndex) ? String.valueOf(getPageCache().get(OLDROW))
                    : String.valueOf(oldRowIndex));
            this.resetPlanName(newRowIndex);
            getPageCache().put(OLDROW, String.valueOf(newRowIndex));
        }

    }

    /**
     * 关闭页面事件
     *
     * @param evt event
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Closing is cancelled only when the selected card has unsaved differences. The confirm
        // raised under the ITEM_CLOSE id then decides in confirmCallBack whether the view closes.
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE)) {
            if (this.checkChangeData(this.getSelectRows())) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanTaxPlugin_2",
                        systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanTaxPlugin_3",
                        systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanTaxPlugin_4",
                        systemType, new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks,
                        btnNameMaps);
            }

        }
    }

    /**
     * 刷新、引入和引出事件
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, REFRESH)) {
            this.getView().invokeOperation(REFRESH);
        } else if (StringUtils.equalsIgnoreCase(itemKey, IMPORTDATA)) {
            // Import uses the form's own caption as the list name shown by the import page.
            this.importData("tcvvt_tax_sharingplan",
                    this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
        } else if (StringUtils.equalsIgnoreCase(itemKey, EXPORTDATA)) {
            this.showExportDataForm("tcvvt_tax_sharingplan");
        }
    }

    /**
     * 判断从卡片切换时，是否有变更
     */
    private boolean checkChangeData(int row) {
        // Reports whether card row differs from its stored plan, and returns false when there are
        // no cards at all. A card whose id finds no stored record is new, so it always counts as
        // changed.
        boolean result = false;
        DynamicObjectCollection coll = this.getModel().getEntryEntity(PLANENTITY);
        if (coll.isEmpty()) {
            return result;
        }
        DynamicObject newRowObject = coll.get(row);
        DynamicObject planRow = BusinessDataServiceHelper
                .loadSingle("tcvvt_tax_sharingplan",
                        "id,number,name,creator,createtime," + RULEENTITY + "," + RULEENTITY + "." + RULE + "," + RULEENTITY + ".id,"
                                + ORGENTITY + "," + ORGENTITY + "." + ORG + "," + ORGENTITY + ".id",
                        new QFilter[]{new QFilter("id", "=", newRowObject.getLong("id"))});
        if (ObjectUtils.isEmpty(planRow)) {// 新增
            result = true;
        } else {
            List<String> ruleEntityList = planRow.getDynamicObjectCollection(RULEENTITY).stream()
                    .map(o -> o.getString(RULE + ".id")).collect(Collectors.toList());

            List<String> orgEntityList = planRow.getDynamicObjectCollection(ORGENTITY).stream()
                    .map(o -> o.getString(ORG + ".id")).collect(Collectors.toList());

            List<String> planEntity = Arrays.asList(planRow.getString(NUMBER),
                    planRow.getString(NAME));
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection(RULEENTITY);
            ruleCol.stream().forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection(ORGENTITY);
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getString("org.id")));

            List<String> plan = Arrays.asList(newRowObject.getString(MAP.get(NUMBER)),
                    newRowObject.getString(MAP.get(NAME)));
            // The comparisons ignore order but keep counts. Stored rules [A, B] against card rules
            // [B, A] count as unchanged, while card rules [A, A, B] count as changed.
            if (!CollectionUtils.isEqualCollection(plan, planEntity)) {
                result = true;
            } else if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                result = true;
            } else if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 确认框回调处理事件
     *
     * @param messageBoxClosedEvent 确认框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id tells the two confirms apart: ITEM_CLOSE from beforeItemClick and
        // CARDSWITCH from selectRowsChange.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtil.equalsIgnoreCase(fieldKey, ITEM_CLOSE)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        } else if (StringUtil.equalsIgnoreCase(fieldKey, CARDSWITCH)) {
            // Yes on the card switch discards the old card's edits and moves to the new card. No
            // reselects the old card, returning the user to the card being edited.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String oldRow = getPageCache().get(OLDROW);
                DynamicObjectCollection coll = this.getModel().getEntryEntity(PLANENTITY);
                DynamicObject oldObject = coll.get(Integer.parseInt(oldRow));

                DynamicObject planRow = BusinessDataServiceHelper.loadSingle("tcvvt_tax_sharingplan",
                        "id,number,name,creator,createtime," + RULEENTITY + "," + RULEENTITY + "." + RULE + "," + RULEENTITY + ".id,"
                                + ORGENTITY + "," + ORGENTITY + "." + ORG + "," + ORGENTITY + ".id",
                        new QFilter[]{new QFilter("id", "=", oldObject.getLong("id"))});
                // Restores the old card from its stored record. The number and name are reset, and
                // the rule and org sub-entries are cleared and rebuilt from the stored ids.
                if (null != planRow) {
                    List<String> ruleList = planRow.getDynamicObjectCollection(RULEENTITY).stream()
                            .map(o -> o.getString(RULE + ".id")).collect(Collectors.toList());
                    List<String> orgList = planRow.getDynamicObjectCollection(ORGENTITY).stream()
                            .map(o -> o.getString(ORG + ".id")).collect(Collectors.toList());
                    oldObject.set(MAP.get(NUMBER), planRow.getString(NUMBER));
                    oldObject.set(MAP.get(NAME), planRow.getString(NAME));

                    String oid = oldObject.getString("id");
                    BusinessDataServiceHelper.loadSingle(Long.valueOf(oid), "tcvvt_tax_sharingplan");

                    // The old card is made current before the sub-entries are cleared and
                    // refilled, so the delete and create calls act on that card's rule and org
                    // rows.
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
                // 改变了一个新建的 还没保存之前的分录行
                // When the old card has no stored plan, it is a new, unsaved plan. Its row is
                // removed instead of reloaded.
                if (planRow == null) {
                    // 删除 分录行
                    this.getModel().deleteEntryRow(PLANENTITY, Integer.parseInt(oldRow));
                }
                // The new row index was cached when the confirm opened in selectRowsChange.
                this.selectListRow(Integer.parseInt(getPageCache().get(NEWROW)));
            } else {
                this.selectListRow(Integer.parseInt(getPageCache().get(OLDROW)));
            }
        }
    }

    /**
     * 重新从缓存获取 分录里的 code name值
     *
     * @param startRowIndex 分录开始行
     */
    private void resetPlanName(Integer startRowIndex) {
        // An index of -1 is treated as the first card.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        // Reads just the one card in the range [startRowIndex, startRowIndex + 1). When none
        // exists, the header number and name are cleared.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex,
                startRowIndex + 1);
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
     * Returns the first selected card index. It falls back to 0 when nothing is selected, so
     * callers that index the cards with it need at least one card.
     */
    private int getSelectRows() {
        int rowIndex = 0;// 当前选中行
        EntryGrid planEntry = this.getControl(PLANENTITY);
        int[] selectedRows = planEntry.getSelectRows();
        if (!ObjectUtils.isEmpty(selectedRows)) {
            rowIndex = selectedRows[0];
        }
        return rowIndex;
    }

    /**
     * 获取多语言字段的值
     *
     * @param object 多语言字段在model中的值
     * @return 多语言字段对应当前登录语言的值
     */
    private String getLangValue(Object object) {
        String value = null;
        // Matches the request's language string against each entry's localeid. The first match's
        // name wins, and null is returned when nothing matches or the value is not a locale
        // collection.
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

    private void setVisible() {
        // Shows the "flexnodata" panel when there are no cards; otherwise it shows "flexdata" and
        // the card entry.
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexnodata"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexdata", PLANENTITY});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexnodata"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdata", PLANENTITY});
        }
    }

    /**
     * Indices outside the current card count are ignored. Otherwise the card is selected and a
     * row-change is raised from the current selection to the new index, so the registered
     * selectRowsChange handles the header refresh and the unsaved-edit check.
     */
    private void selectListRow(int rowIndex) {
        CardEntry planCardEntry = this.getControl(PLANENTITY);
        int entryCount = this.getModel().getEntryRowCount(PLANENTITY);
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;// 分录不存在或者要选择的分录行 不存在 直接返回
        }
        int nowRow = this.getSelectRows();
        planCardEntry.selectCard(rowIndex);
        planCardEntry.selectRowsChanged(Collections.singletonList(rowIndex), Collections.singletonList(nowRow));
    }

    private String getCodeRuleNumber() {
        // The code rule is read against a blank plan object, giving the number a new plan would
        // get.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("tcvvt_tax_sharingplan");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.readNumber("tcvvt_tax_sharingplan", dataInfo, null);
    }

    /**
     * 加载单据
     */
    private void loadFormData() {
        // Loads every stored plan with its rule and org entries, ordered by number ascending,
        // which fixes the card order used by the search indices. If nothing is stored, the
        // existing cards are left as they are.
        DynamicObject[] planRows = BusinessDataServiceHelper
                .load("tcvvt_tax_sharingplan",
                        "id,number,name,creator,createtime," + RULEENTITY + "," + RULEENTITY + "." + RULE + "," + RULEENTITY + ".id,"
                                + ORGENTITY + "," + ORGENTITY + "." + ORG + "," + ORGENTITY + ".id",
                        new QFilter[]{}, "number asc");
        if (planRows.length > 0) {
            this.getModel().deleteEntryData(PLANENTITY);

            Arrays.stream(planRows).forEach(planRow -> {
                int rowIndex = this.getModel().createNewEntryRow(PLANENTITY);
                this.getModel().setValue("id", planRow.get("id"), rowIndex); //id
                this.getModel().setValue(MAP.get(NUMBER), planRow.get(NUMBER), rowIndex); //code
                this.getModel().setValue(MAP.get(NAME), planRow.get(NAME), rowIndex); //name
                this.getModel().setValue("creator", planRow.get("creator"), rowIndex); //creator
                this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex); //createtime
                // The modifier and modify time come from the current user and the load time, not
                // from the stored plan. save() later writes these card values back.
                this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex); //modifier
                this.getModel().setValue("modifytime", new Date(), rowIndex); //modifytime
                // Making the new card current before adding sub-rows places the rule and org rows
                // under that plan.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, rowIndex);  // 基础信息 分录选中新增行

                DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection(RULEENTITY);
                ruleCol.stream().forEach(ruleRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(RULEENTITY);
                    this.getModel().setValue(RULE, ruleRow.get(RULE), subRowIndex);
                    // The stored sub-row id is kept in ruleentryid, and orgentryid below, so
                    // save() can write the rows back under their existing ids.
                    this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
                });
                DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection(ORGENTITY);
                orgCol.stream().forEach(orgRow -> {
                    int subRowIndex = this.getModel().createNewEntryRow(ORGENTITY);
                    this.getModel().setValue(ORG, orgRow.get(ORG), subRowIndex);
                    this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
                });
            });
            this.getView().updateView(RULEENTITY);
            this.getView().updateView(ORGENTITY);
        }
    }

    /**
     * 按钮及分录行 权限过滤
     */
    private void checkPermission() {
        // Import and export are disabled unless the view grants the matching specific permission
        // items.
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000003ae")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{IMPORTDATA});
        }
        if (!PermissionUtils.hasSpecificPerm(this.getView(), "4730fc9f000004ae")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{EXPORTDATA});
        }
    }

    /**
     * 保存方案
     */
    private void save() {
        // Writes the selected card to its stored plan inside a new transaction and does nothing
        // when there are no cards. On success it shows a notice and refreshes. On failure it shows
        // the operation message followed by each error and validation message.
        DynamicObjectCollection coll = this.getModel().getEntryEntity(PLANENTITY);
        if (coll.isEmpty()) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                List<DynamicObject> forSaveObjArr = new ArrayList<>(10);

                DynamicObject row = coll.get(getSelectRows());// 方案主表
                Long planId = row.getLong("id");
                DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject("tcvvt_tax_sharingplan");
                // An id that is empty or not positive means the card was never stored. Such a plan
                // starts as a new object carrying the card's creator and create time; otherwise
                // the stored plan is loaded and updated.
                if (ObjectUtils.isEmpty(planId) || planId <= 0) {//新增

                    planObject.set("creator", row.get("creator"));
                    planObject.set("createtime", row.get("createtime"));
                } else {
                    planObject = BusinessDataServiceHelper.loadSingle(planId, "tcvvt_tax_sharingplan");
                }
                planObject.set(NUMBER, row.get(MAP.get(NUMBER)));
                // The saved number is cached so that afterBindData reselects this plan after the
                // refresh, even when its position moves in the number-sorted order.
                this.getPageCache().put("saveNomber", row.get(MAP.get(NUMBER)).toString());
                planObject.set(NAME, row.get(MAP.get(NAME)));
                planObject.set("modifier", row.get("modifier"));
                planObject.set("modifytime", row.get("modifytime"));
                planObject.set("status", "C");
                planObject.set("enable", 1);// 共享方案启用记录

                DynamicObjectCollection ruleCol = row.getDynamicObjectCollection(RULEENTITY);
                DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection(RULEENTITY);
                // The stored rule entry is cleared and rebuilt from the card in card order, with
                // seq from 0. Reusing ruleentryid keeps existing sub-row ids, and the stored value
                // is the id of the selected rule.
                ruleCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).forEach(index -> {
                    DynamicObject rule = ruleCol.get(index);
                    DynamicObject ruleRow = ruleCollection.addNew();
                    ruleRow.set("seq", index);
                    ruleRow.set("id", rule.get("ruleentryid"));
                    ruleRow.set(RULE, ((DynamicObject) rule.get(RULE)).get("id"));
                });

                DynamicObjectCollection orgCol = row.getDynamicObjectCollection(ORGENTITY);
                DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection(ORGENTITY);
                // The org entry is rebuilt the same way, using orgentryid and the selected org's
                // id.
                orgCollection.clear();
                Stream.iterate(0, i -> i + 1).limit(orgCol.size()).forEach(index -> {
                    DynamicObject org = orgCol.get(index);
                    DynamicObject orgRow = orgCollection.addNew();
                    orgRow.set("seq", index);
                    orgRow.set("id", org.get("orgentryid"));
                    orgRow.set(ORG, ((DynamicObject) org.get(ORG)).get("id"));
                });
                forSaveObjArr.add(planObject);
                OperationResult result = OperationServiceHelper.executeOperate(SAVE, "tcvvt_tax_sharingplan",
                        forSaveObjArr.toArray(new DynamicObject[forSaveObjArr.size()]), OperateOption.create());
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "SharingPlanTaxPlugin_5", systemType, new Object[0]), 3000);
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
                            String.format(
                                    ResManager.loadKDString("保存失败：%1$s", "SharingPlanTaxPlugin_6", systemType, new Object[0]),
                                    error));
                }
            } catch (Throwable throwable) {
                // Any throwable is logged, the transaction is marked for rollback and the
                // throwable is rethrown. Only thrown errors roll back this way; a failed but
                // non-throwing save reaches the error notification instead.
                LOGGER.error(throwable);
                h.markRollback();
                throw throwable;
            }
        }
    }

    private void importData(String entityId, String entityName) {
        // Opens the platform import page modally for the given entity. The IMPORTDATA callback
        // makes closedCallBack refresh the cards when the page closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);//引入实体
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

    private void showExportDataForm(String entitynumber) {
        // Opens a modal list of the plan entity with a fixed inline size for exporting.
        // closedCallBack does nothing for the EXPORTDATA id.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId(entitynumber);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        //设置弹出页面的大小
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
        if (StringUtil.equalsIgnoreCase(actionId, IMPORTDATA)) {
            this.getView().invokeOperation(REFRESH);
        }
    }

    /**
     * Advances the search cursor by one match and selects that card. When the cursor is already on
     * the last match, it shows the last-row tip and does not move. For example, with two matches
     * and a cursor of 0 it selects match 1, and at cursor 1 it shows the tip.
     */
    private void selectListRowAndPutCache() {
        Map<String, Integer> map = SerializationUtils.fromJsonString(getPageCache().get("cardIndexs"), Map.class);
        if (!map.isEmpty()) {
            Integer focusCardIndex = Integer.valueOf(getPageCache().get("focusCardIndex"));
            if (map.size() - 1 > focusCardIndex) {
                String nextFocusCardIndex = String.valueOf(focusCardIndex + 1);
                selectListRow(map.get(nextFocusCardIndex));
                getPageCache().put("focusCardIndex", nextFocusCardIndex);
            } else if (map.size() - 1 == focusCardIndex) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已搜索到最后一行。", "SharingPlanTaxPlugin_7", systemType, new Object[0]));
            }
        }
    }

    /**
     * Column names of the in-memory search data. Their order must match the data types and the
     * value slots filled in buildDataSet.
     */
    private static final String[] fieldNames = {INDEX, NUMBER, NAME};

    /**
     * 生成dataset
     *
     * @return
     */
    private DataSet buildDataSet() {
        // Builds one row per card holding the card index, card number and card name, taken from
        // the current model rather than from storage, so search sees unsaved values.
        DataType[] dataTypes = new DataType[]{DataType.IntegerType, DataType.StringType, DataType.StringType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        Collection<Object[]> coll = new ArrayList<>(16);

        int entryRowCount = getModel().getEntryRowCount(PLANENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[fieldNames.length];
            DynamicObject planEntry = getModel().getEntryEntity(PLANENTITY).get(i);
            //注意：fieldNames、dataTypes、value三个集合下标需对应
            value[0] = i;
            value[1] = planEntry.getString(MAP.get(NUMBER));
            value[2] = planEntry.getString(MAP.get(NAME));
            coll.add(value);
        }
        Input inputs = new CollectionInput(rowMeta, coll);
        return Algo.create("tcvvt_tax_sharingplan").createDataSet(inputs);
    }

    /**
     * 通过dataset过滤数据，返回匹配的名称和编码
     *
     * @param searchText
     * @return
     */
    private List<String> filterDataSet(String searchText) {
        List<String> list = new ArrayList<>();

        // Name matches are listed before number matches. A card matching on both contributes both
        // its name and its number to the suggestions.
        String text = "%" + searchText + "%";
        QFilter nameQ = new QFilter(NAME, "like", text);
        QFilter numberQ = new QFilter(NUMBER, "like", text);

        DataSet dataSet = buildDataSet();
        DataSet nameDataSet = dataSet.filter(nameQ.toString());
        // The number filter runs on a second DataSet built from the same cards, separate from the
        // one filtered for names.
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
     * 获取有权限的组织
     *
     * @return
     */
    private List<Long> getPermOrgs() {
        // Starts with every org in view "40". The list narrows to the user's permitted orgs (none,
        // when none is permitted) when the user lacks all-org permission.
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            orgIds = hasPermOrgResult.getHasPermOrgs();
        }
        return orgIds;
    }
}
