// Stand-in for the host platform's app tree filter (not rebuilt): keeps the cloud nodes and the app nodes of a
// level (node data "cloud" / "app").
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeFilter {
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> nodes) {
        return filter(nodes, "cloud");
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> nodes) {
        return filter(nodes, "app");
    }

    private static List<TreeNode> filter(List<TreeNode> nodes, String kind) {
        List<TreeNode> kept = new ArrayList<>();
        for (TreeNode n : nodes == null ? List.<TreeNode>of() : nodes) {
            if (kind.equals(n.getData())) {
                kept.add(n);
            }
        }
        return kept;
    }
}
