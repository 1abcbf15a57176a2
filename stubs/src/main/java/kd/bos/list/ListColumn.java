// Stand-in for the host platform's list column (not rebuilt): a field the list shows; its visibility is printed.
package kd.bos.list;

import kd.bos.standin.Host;

public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setVisible(int visible) {
        Host.log("column " + listFieldKey + " visible " + visible);
    }
}
