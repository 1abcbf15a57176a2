// Stand-in for the host platform's tree control (not rebuilt): the nodes shown, the focused and checked nodes,
// and the node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.standin.Host;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** What the user has focused and checked. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!nodeClickListeners.contains(listener)) {
            nodeClickListeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return nodeClickListeners;
    }

    /** Shows the node; a node of the same id is shown in its place. */
    public void addNode(TreeNode node) {
        nodes.removeIf(n -> n.getId().equals(node.getId()));
        nodes.add(node);
        Host.log("tree " + key + " node " + node.getId() + " " + node.getText());
    }

    /**
     * Only logs in this stub, so the node kept in getNodes stays as it was, whereas the platform's
     * tree updates the node it shows.
     */
    public void updateNode(TreeNode node) {
        Host.log("tree " + key + " update " + node.getId() + " " + node.getText());
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(n -> n.getId().equals(nodeId));
        nodes.forEach(n -> n.deleteChildNode(nodeId));
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /**
     * Does nothing in this stub, unlike the platform's tree, which shows or hides its root node.
     */
    public void setRootVisible(boolean visible) {
    }

    public void setMulti(boolean multi) {
    }

    public void expand(String nodeId) {
        Host.log("tree " + key + " expand " + nodeId);
    }

    public void collapse(String nodeId) {
        Host.log("tree " + key + " collapse " + nodeId);
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node.getId());
        Host.log("tree " + key + " focus " + node.getId());
    }

    public void checkNode(TreeNode node) {
        treeState.getCheckedNodeIds().add(node.getId());
    }
}
