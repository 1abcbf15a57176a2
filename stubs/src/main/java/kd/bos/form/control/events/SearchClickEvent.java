// Stand-in for the host platform's filter panel search event (not rebuilt): the fast and the panel filters.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<QFilter> fastQFilters = new ArrayList<>();
    private final FilterParameter filterParameter = new FilterParameter();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
