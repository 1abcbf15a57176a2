// Stand-in for the host platform's list column (not rebuilt).
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);
}
