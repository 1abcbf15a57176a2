// Stand-in for the host platform's list filter (not rebuilt): the filters a list page applies.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    /** Every filter of the parameter. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(getQFilters());
        if (getFilter() != null) {
            all.add(getFilter());
        }
        return all;
    }
}
