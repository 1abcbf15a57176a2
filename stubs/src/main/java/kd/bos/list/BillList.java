// Stand-in for the host platform's list grid (not rebuilt): the rows its list page shows and selects.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public kd.bos.entity.list.option.ListUserOption getListUserOption() {
        return ((AbstractListView) view).getListUserOption();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        ((AbstractListView) view).select(java.util.List.of());
    }
}
