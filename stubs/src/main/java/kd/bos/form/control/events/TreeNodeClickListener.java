// Stand-in for the host platform's tree node click listener (not rebuilt).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
