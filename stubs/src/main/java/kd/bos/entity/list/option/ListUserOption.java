// Stand-in for the host platform's list user option (not rebuilt): whether entry rows are merged (not selectable).
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean mergeRow;

    public boolean isMergeRow() {
        return mergeRow;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
