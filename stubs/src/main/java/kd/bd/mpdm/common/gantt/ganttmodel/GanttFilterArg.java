// Small working replacement of the maker's gantt framework: the row a command is run on, as the control sends it.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttFilterArg {
    private final String filterDataJson;

    public GanttFilterArg(String filterDataJson) {
        this.filterDataJson = filterDataJson;
    }

    public String getFilterDataJson() {
        return filterDataJson;
    }
}
