// Stand-in for the host platform's list grid (not rebuilt): the rows its list page shows and selects; on a
// form, the rows selected in the grid itself.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.standin.Store;

public class BillList extends Control {
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : selected;
    }

    /** The grid on a form selects rows of the entity by their primary keys. */
    public void select(String entity, List<Object> pks) {
        selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selected.add(row(entity, pk, selected.size()));
        }
    }

    /** A selected row of the entity with its number and main org (the creating org, or the bill's org). */
    public static ListSelectedRow row(String entity, Object pk, int rowKey) {
        ListSelectedRow row = new ListSelectedRow(Store.key(pk), rowKey);
        DynamicObject o = Store.get().load(entity, pk);
        String number = o != null && o.containsProperty("billno") ? "billno" : "number";
        String org = o != null && o.containsProperty("org") && !o.containsProperty("createorg") ? "org" : "createorg";
        if (o != null && o.containsProperty(number)) {
            row.setNumber(o.getString(number));
        }
        if (o != null && o.containsProperty(org)) {
            row.setMainOrgId(o.getLong(org));
        }
        if (o != null && o.containsProperty("name")) {
            row.setName(o.getString("name"));
        }
        return row;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public kd.bos.entity.list.option.ListUserOption getListUserOption() {
        return ((AbstractListView) view).getListUserOption();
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

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }
}
