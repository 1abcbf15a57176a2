// Stand-in for the host platform's selected list rows (not rebuilt).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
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
