// Small working replacement of the maker's gantt framework: a command of the gantt's menus.
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;

public abstract class AbstractGanttCommand {
    /** The log the command leaves, if any. */
    protected GanttLogModel ganttLogModel;

    public abstract void execute(GanttCommandContext ctx);

    public abstract String getCommondName();

    public abstract String getCommondNumber();

    public GanttLogModel getGanttLogModel() {
        return ganttLogModel;
    }
}
