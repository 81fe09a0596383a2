/*
 * Group-organization variant of the picker. Both trees load with the root label for group
 * organizations, and removing the root rebuilds it with the same label. validate requires at least
 * one direct child under the right root and returns those child nodes, each carrying its own
 * subtree, to the parent view.
 */
package kd.taxc.tcvvt.formplugin.group;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

@Deprecated
public class TcvvtGroupOrgConfig extends AbstractOrgGroupSelectPlugin {

    private static final String TREE_RIGHT = "tree_right";

    /**
     * 在创建新的数据之后发生。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.loadLeftTree();
        // Passes its own root label, so the base afterCreateNewData is replaced rather than
        // called.
        super.loadRightTree(ResManager.loadKDString("集团组织", "TcvvtGroupOrgConfig_0", "taxc-tcvvt", new Object[0]));
    }

    @Override
    public boolean validate() {
        TreeNode root = this.getRoot(TREE_RIGHT);
        List<TreeNode> childList = root.getChildren();
        // A right tree holding only the root is rejected with a tip, and the form stays open.
        if (childList == null || childList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加“组织”。", "TcvvtGroupOrgConfig_1", "taxc-tcvvt", new Object[0]));
            return false;
        }
        // 将所选下级组织返回给父界面
        this.getView().returnDataToParent(childList);
        return true;
    }

    @Override
    public void removeOrg() {

        super.backClick(ResManager.loadKDString("集团组织", "TcvvtGroupOrgConfig_0", "taxc-tcvvt", new Object[0]));
    }
}
