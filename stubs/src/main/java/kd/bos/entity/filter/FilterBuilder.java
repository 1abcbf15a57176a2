// Stand-in for the host platform's filter builder (not rebuilt): a stored condition as QFilters on the entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filters.clear();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            List<Object> v = row.getValue();
            boolean many = "in".equals(row.getCompareType()) || "not in".equals(row.getCompareType());
            filters.add(new QFilter(row.getFieldName(), row.getCompareType(), many ? v : v.isEmpty() ? null : v.get(0)));
        }
    }

    public List<QFilter> getQFilters() {
        return filters;
    }
}
