/*
 * Base for a two-tree organization picker: the left tree lists enabled organizations, and the
 * right tree holds the chosen group under a fixed root with id "-1". Creating data fills both
 * trees. The go button copies selected left nodes under the current right node after permission
 * and status checks, and the back button removes selected right nodes. Submit closes the form only
 * after every right-tree org code has a tax main record and the subclass validate accepts. Node
 * data maps carry orgname and orgcode, which checkOrgConf reads to build its code list.
 */
package kd.taxc.tcvvt.formplugin.group;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.plugin.AbstractTreePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.common.constant.TaxConstant;

@Deprecated
public abstract class AbstractOrgGroupSelectPlugin extends AbstractTreePlugin {

    private static final String BTN_GO = "btngo";

    private static final String BTN_BACK = "btnback";

    private static final String TREE_LEFT = "tree_left";

    private static final String TREE_RIGHT = "tree_right";

    @Override
    public void initialize() {
        // Only the right tree gets click and drag listeners; clicks there set the current node
        // that goClick adds children under.
        TreeView rightTreeView = this.getView().getControl(TREE_RIGHT);
        rightTreeView.addTreeNodeClickListener(this);
        this.addTreeNodeDragListener(new String[] { TREE_RIGHT });
    }

    /**
     * 注册监听器。
     *
     * @param e
     *            方法的参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.addEnterListener(new String[] { TREE_LEFT, TREE_RIGHT });
        super.addClickListeners(new String[] { BTN_GO, BTN_BACK, "submit" });
        // The search arrow keys are registered here and passed on to the parent class's click
        // handling.
        super.addClickListeners(new String[] { "searchbefore_tree_left", "searchnext_tree_left", "searchbefore_tree_right", "searchnext_tree_right" });
    }

    /**
     * 在创建新的数据之后发生。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadLeftTree();
        this.loadRightTree(ResManager.loadKDString("汇总组织", "AbstractOrgGroupSelectPlugin_0", "taxc-tctb-formplugin", new Object[0]));
    }

    /**
     * 单击表示事件。
     *
     * @param evt
     *            单击事件
     */
    @Override
    public void click(EventObject evt) {
        // Submit runs its two checks in order and stops at the first failure, so validate, which a
        // subclass may use to return data, runs only when all orgs have tax info.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_GO.equals(key)) {
            this.goClick();
        } else if (BTN_BACK.equals(key)) {
            removeOrg();
        }
        if (key.startsWith("searchbefore_") || key.startsWith("searchnext_")) {
            super.click(evt);
        }
        if ("submit".equals(key)) {
            if (!checkOrgConf()) {
                return;
            }
            if (!this.validate()) {
                return;
            }
            this.getView().close();
        }
    }

    /**
     * Collects org codes of every node below the given node, depth first, leaving out the node
     * itself; returns an empty list for a null or childless node.
     */
    public List<String> getTreeOrg(TreeNode treeNode) {
        List<String> orgCodes = new ArrayList<>();
        if (treeNode == null || CollectionUtils.isEmpty(treeNode.getChildren())) {
            return orgCodes;
        }
        for (TreeNode node : treeNode.getChildren()) {
            orgCodes.addAll(childList(node));
        }
        return orgCodes;
    }

    private List<String> childList(TreeNode treeNode) {
        List<String> orgCodes = new ArrayList<>();
        if (treeNode == null) {
            return orgCodes;
        }
        // Each node's data must be a map with an orgcode entry; example: root with children A
        // (child B) and C yields [A, B, C].
        orgCodes.add((String) ((Map) treeNode.getData()).get("orgcode"));
        if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
            for (TreeNode node : treeNode.getChildren()) {
                orgCodes.addAll(childList(node));
            }
        }
        return orgCodes;
    }

    public boolean checkOrgConf() {
        TreeNode root = this.getRoot(TREE_RIGHT);
        List<String> orgs = getTreeOrg(root);
        // Codes without a tax main record are joined with '、' into one tip and block submit;
        // example: codes [A,B,C] with records for A and C report B and return false.
        DynamicObject[] taxMains = BusinessDataServiceHelper.load(TaxConstant.ENTITY_TAX_MAIN, "orgid.number", new QFilter[] { new QFilter("orgid.number", QCP.in, orgs) });
        // 1. 将信息查询出来
        List<String> existNumberList = new ArrayList<>(16);
        for (int i = 0; i < taxMains.length; i++) {
            existNumberList.add(taxMains[i].getString("orgid.number"));
        }
        List<String> noExistList = new ArrayList<>();

        for (String number : orgs) {
            if (!existNumberList.contains(number)) {
                noExistList.add(number);
            }
        }
        if (noExistList.size() > 0) {
            String join = StringUtils.join(noExistList.toArray(), '、');
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("“%1$s”请先在基础设置-税务信息中完善税务信息。",
                            "AbstractOrgGroupSelectPlugin_1", "taxc-tcvvt", new Object[0]),
                    join));
            return false;
        }
        return true;
    }

    /**
     * Subclasses decide whether the right tree is acceptable; returning false keeps the form open.
     */
    public abstract boolean validate();

    public void removeOrg() {
        // Root text used when the right tree must be rebuilt because its root was removed.
        this.backClick(ResManager.loadKDString("汇总组织", "AbstractOrgGroupSelectPlugin_0", "taxc-tctb-formplugin", new Object[0]));
    }

    public void goClick() {
        TreeView leftTreeView = this.getView().getControl(TREE_LEFT);
        // Left tree node ids are organization ids as strings, parsed to Long for the query and the
        // permission check.
        List<String> selectIds = leftTreeView.getTreeState().getSelectedNodeId();
        if (selectIds.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择左树节点。", "AbstractOrgGroupSelectPlugin_2", "taxc-tctb-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(TaxConstant.ENTITY_TAX_MAIN, "orgid,taxorg.status as status", new QFilter[] {
                new QFilter("orgid", QCP.in, selectIds.stream().map(v -> Long.parseLong(v)).distinct().collect(Collectors.toList())) });
        // Tax status is looked up once for all selected ids; an id without a tax main record has
        // null status and is not blocked by the status check.
        Map<String, String> statusByOrgId = collection.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v.getString("status")));
        // 当前父级节点
        String currId = this.getCurrentNodeId(TREE_RIGHT);
        TreeNode currNode = this.getNode(TREE_RIGHT, currId);
        // 当前登录用户的组织范围有权限的组织
        String tctbOrgGroupLatest = "tctb_org_group_latest";
        String appId = "47150e89000000ac";
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), tctbOrgGroupLatest, appId);
        for (String nodeId : selectIds) {
            TreeNode leftNode = this.getNode(TREE_LEFT, nodeId);
            // A node is skipped with an error unless the user has all-org permission or its id is
            // in the permitted set; the loop continues with the other nodes.
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("当前用户无组织“%s”的操作权限，请联系管理员进行用户授权。", "AbstractOrgGroupSelectPlugin_3", "taxc-tctb-common", new Object[0]),
                        leftNode.getText()));
                continue;
            }
            // Status "3" gets the disabled-organization error showing code and name, and that node
            // is skipped.
            if ("3".equals(statusByOrgId.get(nodeId))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "组织编码:%1$s组织名称:%2$s已禁用，如需设为汇总组织，请先在税务组织中启用。", "AbstractOrgGroupSelectPlugin_4", "taxc-tctb-common", new Object[0]),
                        ((Map) leftNode.getData()).get("orgcode"), leftNode.getText()));
                continue;
            }
            // A copy of the left node gets the current right node as parent and the same data map,
            // and is added to both the in-memory tree and the view.
            TreeNode node = new TreeNode();
            node.setId(leftNode.getId());
            node.setText(leftNode.getText());
            node.setParentid(currNode.getId());
            node.setData(leftNode.getData());
            currNode.addChild(node);
            this.addNode(TREE_RIGHT, currId, node);
        }
        this.expand(TREE_RIGHT, currId);
    }

    public void backClick(String rootName) {
        TreeView rightTreeView = this.getView().getControl(TREE_RIGHT);
        List<String> selectIds = rightTreeView.getTreeState().getSelectedNodeId();
        // 删除界面上节点
        rightTreeView.deleteNodes(selectIds);
        // Selecting the root "-1" clears the whole right tree and rebuilds it with a fresh root
        // named rootName; otherwise only the selected nodes are removed from the in-memory root
        // and the view.
        if (selectIds.contains("-1")) {
            TreeNode root = new TreeNode();
            root.setId("-1");
            root.setText(rootName);
            root.setParentid("");
            rightTreeView.deleteAllNodes();
            rightTreeView.addNode(root);
            this.setRoot(TREE_RIGHT, root);
        } else {
            // 1、获取当前界面的树
            TreeNode root = this.getRoot(TREE_RIGHT);
            // 2、在当前树删除
            for (String id : selectIds) {
                root.deleteChildNode(id);
            }
            // 3、删除界面上节点
            rightTreeView.deleteNodes(selectIds);
            // 4、更新界面上的树，更新内存树
            this.setRoot(TREE_RIGHT, root);
        }
        // Clicking the root afterwards makes it the current node, so later adds land at the top
        // level.
        rightTreeView.treeNodeClick("", "-1");
    }

    public void loadLeftTree() {
        // Only organizations with status "1" are loaded; an empty result leaves the left tree
        // unbound.
        DynamicObjectCollection orgs = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject org : orgs) {
            TreeNode node = new TreeNode();
            String id = org.getString("id");
            String name = org.getString("name");
            String parentid = org.getString("parentid");
            node.setParentid(parentid);
            node.setId(id);
            node.setText(name);
            Map<String, String> data = new HashMap<>();
            data.put("orgname", name);
            data.put("orgcode", org.getString("number"));
            node.setData(data);
            nodeList.add(node);
        }

        this.bind(TREE_LEFT, nodeList);

        //根节点下的子节点全部展开
        TreeUtils.expandAll(this.getView().getControl(TREE_LEFT), this.getRoot(TREE_LEFT));

    }

    public void loadRightTree(String rootName) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The listNode parameter must be present as a JSONArray of objects with orgid, orgname,
        // parentid and orgcode.
        JSONArray nodeArray = (JSONArray) customParams.get("listNode");
        List<TreeNode> listNode = new ArrayList<>(nodeArray.size());

        for (int i = 0; i < nodeArray.size(); i++) {
            JSONObject jsonObj = nodeArray.getJSONObject(i);
            TreeNode node = new TreeNode();
            node.setId(jsonObj.getString("orgid"));
            node.setText(jsonObj.getString("orgname"));
            node.setParentid(jsonObj.getString("parentid"));
            Map<String, String> data = new HashMap<>();
            data.put("orgname", jsonObj.getString("orgname"));
            data.put("orgcode", jsonObj.getString("orgcode"));
            node.setData(data);
            listNode.add(node);
        }

        // 增加根节点
        TreeNode rootRight = new TreeNode();
        rootRight.setId("-1");
        rootRight.setText(rootName);
        rootRight.setParentid("");
        List<TreeNode> nodeList = new ArrayList<>();
        nodeList.add(rootRight);
        nodeList.addAll(listNode);
        rootRight.setIsOpened(true);
        // The root "-1" is bound first and opened, then focused and clicked so it becomes the
        // current node for goClick.
        this.bind(TREE_RIGHT, nodeList);
        TreeView treeView = this.getControl(TREE_RIGHT);
        treeView.focusNode(rootRight);
        treeView.treeNodeClick(null, rootRight.getId());
    }
}
