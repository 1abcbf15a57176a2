// Stand-in for the host platform's list grid (not rebuilt): the rows its list page shows and selects.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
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

    /** The columns shown: the list entity's fields, a referenced row by its name. */
    public List<IListColumn> getShowListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (DynamicProperty p : view.getModel().getDataEntityType().propertyList()) {
            boolean ref = p instanceof BasedataProp || p instanceof MulBasedataProp;
            columns.add(new ListColumn(ref ? p.getName() + ".name" : p.getName()));
        }
        return columns;
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        ((AbstractListView) view).select(java.util.List.of());
    }
}
