/*
 * Edits a single account subject record in tcvvt_clique_account, which carries an organization, a
 * year, a year code, a subject number and a parent subject. Import runs in two steps.
 * initImportData looks up each row's parent by organization number, year code and parent number,
 * then writes the found id, or -1, into the row. beforeImportData then rejects rows whose parent
 * id is missing or -1, checks the year code and turns it into the year date. When the form is used
 * directly, the parent picker is limited to the same organization and year, and changing either of
 * them clears the parent. Save checks the organization, the year and duplicates. afterBindData
 * presets the organization on unsaved records according to the user's permissions.
 */
package kd.taxc.tcvvt.formplugin.subject;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.business.impl.SubjectQueryServiceImpl;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;

public class TcvvtSubjectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Serves both as the operation key that beforeDoOperation checks and as the control that
     * beforeBindData disables.
     */
    private static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // One listener serves both pickers. beforeF7Select tells them apart by property name and
        // only filters "parent".
        BasedataEdit fjkm = this.getControl("parent");
        fjkm.addBeforeF7SelectListener(this);
    }

    /**
     * 引入 处理数据库的数据，父级科目必须已存在。
     *
     * @param e
     */
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> rowMap : sourceDataList) {
            if (rowMap.containsKey("org") && rowMap.containsKey("nd_dm") && rowMap.containsKey("parent")) {
                // Round-tripping through JSON turns whatever the cell holds into a plain map, so
                // "number" can be read whatever its original type.
                HashMap org = JSONObject.parseObject(JSONObject.toJSONString(rowMap.get("org")), HashMap.class);
                HashMap kmdmMap = JSONObject.parseObject(JSONObject.toJSONString(rowMap.get("parent")), HashMap.class);
                Object kmdmNumber = kmdmMap.get("number");
                String kmdm = kmdmNumber == null ? null : kmdmNumber.toString();
                // A row without an org number or parent number is left as it is; the next row goes on.
                if (!org.containsKey("number") || kmdm == null) {
                    continue;
                }
                String orgNumber = org.get("number").toString();
                String ndDm = rowMap.get("nd_dm") == null ? "" : rowMap.get("nd_dm").toString();
                // The year code must be one to four digits. For example, "24a" fails here, while
                // "1999" passes this check and then fails the range check below.
                if (ndDm.length() > 4 || !ndDm.matches("[0-9]+")) {
                    e.addCancelMessage(0, 0, 0, ResManager.loadKDString("年度代码格式不正确。", "TcvvtSubjectPlugin_1", "taxc-tcvvt", new Object[0]));
                    continue;
                }
                if (Integer.parseInt(ndDm) < 2000 || Integer.parseInt(ndDm) > 2099) {
                    e.addCancelMessage(0, 0, 0, ResManager.loadKDString("年度代码必须在2000~2099之间，请修改。", "TcvvtSubjectPlugin_0", "taxc-tcvvt", new Object[0]));
                    continue;
                }
                // The parent is looked up by organization number, year code and parent number. The
                // row's year code is needed because the same number may exist in other years.
                DynamicObject subject = SubjectQueryServiceImpl.getInstance().querySubject(orgNumber, ndDm, kmdm);
                // The id is written into the row's own parent object, which beforeImportData later
                // reads. -1 marks a parent that was not found.
                JSONObject kmdmJson = (JSONObject) rowMap.get("parent");
                if (subject != null) {
                    kmdmJson.put("id", subject.get("id"));
                } else {
                    kmdmJson.put("id", -1L);
                }
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        Object datasourceValue = this.getModel().getValue("datasource");
        String datasource = datasourceValue == null ? null : datasourceValue.toString();
        // Records whose datasource is "1" open read-only: saving and the main fields are disabled.
        // Imported rows are given "0", so they stay editable.
        if (datasource != null && "1".equalsIgnoreCase(datasource)) {
            this.getView().setEnable(false, new String[]{SAVE, "org", "year", "number", "name", "kmlx", "kmfx", "parent"});
        }
    }


    /**
     * 科目代码 保存时校验 不可录入重复数据
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            String key = ((Save) args.getSource()).getOperateKey();
            if (SAVE.equals(key)) {
                // The record's own id is excluded from the duplicate search, so saving an existing
                // subject again does not clash with itself.
                Object pkId = this.getModel().getDataEntity().get("id");
                DynamicObject dataEntity = this.getModel().getDataEntity();
                if (dataEntity.get("org") == null) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“组织”。", "TcvvtSubjectPlugin_3", "taxc-tcvvt", new Object[0]));
                    return;
                }
                long oid = ((DynamicObject) dataEntity.get("org")).getLong("id");
                String km = dataEntity.getString("number");
                Date year = dataEntity.getDate("year");
                if (year == null) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“年度代码”。", "TcvvtSubjectPlugin_4", "taxc-tcvvt", new Object[0]));
                    return;
                }

                //年度代码直接根据年份赋值即可
                dataEntity.set("nd_dm", String.valueOf(DateUtils.getYearOfDate(year)));

                // A record is a duplicate when another id has the same organization, year and
                // subject number.
                DynamicObject[] subjects = BusinessDataServiceHelper.load("tcvvt_clique_account", "id", new QFilter[]{new QFilter("org", "=", oid).and("year", "=", year).and("number", QCP.equals, km).and("id", QCP.not_in, pkId)});
                if (subjects != null && subjects.length > 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("已存在相同的“科目”，请修改。", "TcvvtSubjectPlugin_2", "taxc-tcvvt", new Object[0]));
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            // A parent belongs to one organization and one year, so changing either clears it.
            // This keeps the value consistent with the picker filter.
            this.getModel().setValue("parent", null);
        } else if ("year".equals(e.getProperty().getName())) {
            this.getModel().setValue("parent", null);

        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("parent".equals(key)) {
            // The picker is cancelled up front and only re-enabled at the end, so it opens only
            // when both the year and the organization are filled.
            evt.setCancel(true);
            Date nddm = (Date) this.getModel().getValue("year");
            if (nddm != null) {
                Object value = this.getModel().getValue("org");
                if (value != null) {
                    long oid = ((DynamicObject) value).getLong("id");
                    QFilter filter = new QFilter("org", QCP.equals, oid).and("year", QCP.equals, nddm);

                Date year = (Date) getModel().getValue("year");
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();

                // The same organization and year filter goes to both the list and the tree, so
                // neither view shows subjects from elsewhere.
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(filter);
                formShowParameter.getTreeFilterParameter().setQFilters(qFilters);

                //设置入参，条件等
                HashMap<String, Object> customParams = new HashMap<>();
                // The organization id and the formatted year are also passed as custom parameters
                // for the list form to read.
                customParams.put(TaxConstant.CACHE_DEFAULT_ORG, String.valueOf(oid));
                customParams.put("year", DateUtils.format(year));
                formShowParameter.setCustomParams(customParams);
                evt.setCancel(false);

                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“组织”。", "TcvvtSubjectPlugin_3", "taxc-tcvvt", new Object[0]));
                }

            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“年度代码”。", "TcvvtSubjectPlugin_4", "taxc-tcvvt", new Object[0]));
            }
        }
    }


    /**
     * Narrows the given id list in place to the organizations on which the user holds that
     * specific permission. Users with all-organization permission keep the list unchanged. If the
     * lookup returns null, the list is emptied, because it is intersected with an empty list.
     */
    public void getPermOrgResult(List<Long> ids){
        List<Long> perm = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()){
            HasPermOrgResult viewPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_account", "47150e89000000ac", RequestContext.get().getCurrUserId());
            if(viewPermOrgs!=null){
                perm = viewPermOrgs.getHasPermOrgs();
            }
            ids.retainAll(perm);
        }
    }

    /**
     * 打开单据权限，没有组织时开放修改权限
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        Object pk = this.getModel().getDataEntity().getPkValue();
        // Only a record not yet stored, that is a new one, gets its organization preset below.
        DynamicObject[] storedSubjects = BusinessDataServiceHelper.load("tcvvt_clique_account", "id",
                new QFilter[]{new QFilter("id", QCP.equals, pk)});
        if (storedSubjects == null || storedSubjects.length == 0) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                // Without all-organization permission, the organization passed in the "org"
                // parameter is applied only if the user holds this permission and that
                // organization is among those returned for it. Without the permission, the
                // organization is cleared.
                boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), "47156aff000000ac");
                if (hasSpecificPerm) {
                    if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
                        String oid = (String) this.getView().getFormShowParameter().getCustomParam("org");
                        HasPermOrgResult specificPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_account", "47156aff000000ac", RequestContext.get().getCurrUserId());
                        if (specificPermOrgs != null && specificPermOrgs.getHasPermOrgs().contains(Long.valueOf(oid))) {
                            this.getView().getModel().setValue("org", Long.valueOf(oid));
                            // The preset is not counted as a user change, so the new form does not
                            // appear edited.
                            this.getModel().setDataChanged(false);
                        }
                    }
                } else {
                    this.getView().getModel().setValue("org", null);
                }

            } else {
                // A user with all-organization permission gets the passed organization as it is.
                if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
                    String oid = (String) this.getView().getFormShowParameter().getCustomParam("org");
                    this.getView().getModel().setValue("org", Long.valueOf(oid));
                    this.getModel().setDataChanged(false);
                }
            }
        }
    }


    /**
     * 引入前招呼：若有父级科目代码，则父级科目代码必须存在，是对应记录id否为-1，是就报错，不是就引入
     *
     * @param e
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // An empty nd_dm gets the year code format message below.
        String ndDm = sourceData.get("nd_dm") == null ? "" : sourceData.get("nd_dm").toString();
        // Every imported row is marked "0", so beforeBindData never locks it.
        sourceData.put("datasource", "0");

        if (sourceData.get("parent") != null) {
            HashMap parent = JSONObject.parseObject(JSONObject.toJSONString(sourceData.get("parent")), HashMap.class);
            // A missing id, or the -1 written by initImportData, means the parent was not found.
            // The row is cancelled and its parent number is quoted in the message.
            if (parent.get("id") == null || "-1".equalsIgnoreCase(parent.get("id").toString())) {
                String number = parent.get("number").toString();
                e.addCancelMessage(0, 0, ResManager.loadKDString("父级科目代码.科目代码=%s引入不成功。父级科目代码不存在，请先引入父级科目。", "TcvvtSubjectPlugin_5", "taxc-tcvvt", new Object[]{number}));
                e.setCancel(true);
            }
        }
        // The same format and range checks as in initImportData; an empty code fails the digit
        // pattern.
        if (ndDm.length() > 4 || !ndDm.matches("[0-9]+")) {
            e.addCancelMessage(0, 0, ResManager.loadKDString("年度代码格式不正确。", "TcvvtSubjectPlugin_1", "taxc-tcvvt", new Object[0]));
            e.setCancel(true);
        } else {
            if (Integer.parseInt(ndDm) < 2000 || Integer.parseInt(ndDm) > 2099) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("年度代码必须在2000~2099之间，请修改。", "TcvvtSubjectPlugin_0", "taxc-tcvvt", new Object[0]));
                e.setCancel(true);
            }

            // The year date is built as the first of January of the year code. For example, code
            // 2023 becomes the first day of 2023.
            sourceData.put("year", DateUtils.stringToDate(ndDm + "-01-01"));
        }

    }
}
