// Stand-in for the host platform's filter panel init event of a form (not rebuilt).
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;

public class FilterContainerInitEvent extends FilterContainerInitArgs {
    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source, commonFilterColumns);
    }
}
