// Stand-in for the host platform's selected list rows (not rebuilt).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The primary keys of the selected rows, each once. */
    public Object[] getPrimaryKeyValues() {
        return getBillListSelectedRowCollection().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The primary keys of the selected entry rows. */
    public Object[] getEntryPrimaryKeyValues() {
        java.util.List<Object> pks = new java.util.ArrayList<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                pks.add(row.getEntryPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }

    /** The rows of the list's bills, one per primary key (rows of entries merged). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        java.util.Set<Object> pks = new java.util.HashSet<>();
        for (ListSelectedRow r : this) {
            if (pks.add(r.getPrimaryKeyValue())) {
                bills.add(r);
            }
        }
        return bills;
    }
}
