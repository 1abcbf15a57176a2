// Stand-in for the host platform's list data provider (not rebuilt): the rows a list page shows.
package kd.bos.mvc.list;


import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entity;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** The list's entity and filters, set by the list page. */
    public void init(String entity, QFilter[] filters) {
        this.entity = entity;
        this.filters = filters;
    }

    /** The order of the rows: a field, then desc if it goes down. */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.get().type(entity), null);
        rows.addAll(Rows.load(entity, filters, orderBy));
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(rows.getDynamicObjectType(), null, rows.subList(from, to));
    }
}
