// Stand-in for the host platform's filter panel search event (not rebuilt): the filter clicked and all values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter, Map<String, Object> filterValues) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    /** The filter searched: FieldName, Compare and Value lists. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** Every filter value of the panel, under "customfilter". */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
