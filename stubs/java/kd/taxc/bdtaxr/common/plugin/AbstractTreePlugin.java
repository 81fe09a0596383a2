// Stand-in for the shared tax library's tree plug-in base, written from its callers. Each tree's
// root is kept in the page cache as JSON, so getRoot and getNode return copies; the clicked node
// of a tree is its current node.
package kd.taxc.bdtaxr.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public abstract class AbstractTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String ROOT = "tree_root_";
    private static final String CURRENT = "tree_current_";

    public void addEnterListener(String[] treeKeys) {
        // the trees' search boxes: no search text reaches this stand-in
    }

    public void addTreeNodeDragListener(String[] treeKeys) {
        // dragging is not played by the runner
    }

    /** Builds the tree from the flat list by parentid and shows it; the first node without a parent in the list is the root. */
    public void bind(String treeKey, List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        List<TreeNode> roots = TreeUtils.findRoot(nodes);
        TreeNode root = roots.isEmpty() ? null : roots.get(0);
        for (TreeNode n : nodes) {
            TreeNode parent = byId.get(n.getParentid());
            if (n != root) {
                (parent != null ? parent : root).addChild(n);
            }
        }
        TreeView view = this.getControl(treeKey);
        view.deleteAllNodes();
        view.addNodes(nodes);
        setRoot(treeKey, root);
    }

    public TreeNode getRoot(String treeKey) {
        String json = this.getPageCache().get(ROOT + treeKey);
        return json == null ? null : JSON.parseObject(json, TreeNode.class);
    }

    public void setRoot(String treeKey, TreeNode root) {
        this.getPageCache().put(ROOT + treeKey, JSON.toJSONString(root));
    }

    public TreeNode getNode(String treeKey, String nodeId) {
        TreeNode root = getRoot(treeKey);
        return root == null ? null : root.getTreeNode(nodeId);
    }

    public String getCurrentNodeId(String treeKey) {
        return this.getPageCache().get(CURRENT + treeKey);
    }

    /** Adds the node under the parent in the kept tree and in the view. */
    public void addNode(String treeKey, String parentId, TreeNode node) {
        TreeNode root = getRoot(treeKey);
        root.getTreeNode(parentId).addChild(node);
        setRoot(treeKey, root);
        TreeView view = this.getControl(treeKey);
        view.addNode(node);
    }

    public void expand(String treeKey, String nodeId) {
        TreeView view = this.getControl(treeKey);
        view.expand(nodeId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.getPageCache().put(CURRENT + ((TreeView) evt.getSource()).getKey(), String.valueOf(evt.getNodeId()));
    }
}
