// Stand-in for the host platform's tree node (not rebuilt): a node with its children, searchable by id or text.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private String color;
    private boolean isSelect;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** Hands this node and the nodes below it, down to the given depth, to the consumer. */
    public void iterate(int maxLevel, Consumer<TreeNode> consumer) {
        consumer.accept(this);
        if (children != null && maxLevel > 0) {
            for (TreeNode c : children) {
                c.iterate(maxLevel - 1, consumer);
            }
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The node of that id in this subtree, down to the given depth. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds the nodes of this subtree whose text holds the given text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int maxLevel) {
        if (text != null && search != null && text.contains(search)) {
            found.add(this);
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(found, search, maxLevel - 1);
            }
        }
        return found;
    }

    public TreeNode getTreeNodeByText(String search, int maxLevel) {
        List<TreeNode> found = getTreeNodeListByText(new ArrayList<>(), search, maxLevel);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Removes the node of that id from this subtree. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        children.removeIf(c -> c.getId().equals(nodeId));
        for (TreeNode c : children) {
            c.deleteChildNode(nodeId);
        }
    }

    /** The nodes from this one down to the node of that id; empty when it is not in this subtree. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId != null && nodeId.equals(id)) {
            path.add(this);
            return path;
        }
        if (children != null) {
            for (TreeNode c : children) {
                List<TreeNode> sub = c.getChildPathNodes(nodeId);
                if (!sub.isEmpty()) {
                    path.add(this);
                    path.addAll(sub);
                    return path;
                }
            }
        }
        return path;
    }
}
