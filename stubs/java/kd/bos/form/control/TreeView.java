// Stand-in for the host's tree control: the nodes it shows, the selection and the node-click
// listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final TreeState state = new TreeState();

    /** The tree's selection. */
    public static class TreeState {
        private List<String> selectedNodeId = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!nodeClickListeners.contains(listener)) {
            nodeClickListeners.add(listener);
        }
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteNodes(List<String> ids) {
        ids.forEach(nodes::remove);
    }

    public void deleteAllNodes() {
        nodes.clear();
        state.selectedNodeId = new ArrayList<>();
    }

    /**
     * The body is empty in this stub, so the call moves no focus and changes neither the nodes nor
     * the selection. The host's tree control focuses the given node on the page.
     */
    public void focusNode(TreeNode node) {
    }

    public void expand(String nodeId) {
        TreeNode n = nodes.get(nodeId);
        if (n != null) {
            n.setIsOpened(true);
        }
    }

    /** A click on a node: the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    @Override
    public void select(List<String> ids) {
        state.selectedNodeId = new ArrayList<>(ids);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(key + " nodes:");
        for (TreeNode n : nodes.values()) {
            sb.append(' ').append(n.getId()).append('(').append(n.getText()).append(")<").append(n.getParentid());
        }
        return sb.toString();
    }
}
