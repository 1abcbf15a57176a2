// Small working replacement of the maker's gantt framework: what a command runs with: the page, the command key,
// the row it was called on and the control's arguments.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class GanttCommandContext {
    private final IFormView view;
    private final String commandName;
    private final GanttFilterArg filterArg;
    private final String eArgs;

    public GanttCommandContext(IFormView view, String commandName, GanttFilterArg filterArg, String eArgs) {
        this.view = view;
        this.commandName = commandName;
        this.filterArg = filterArg;
        this.eArgs = eArgs;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public String getCommandName() {
        return commandName;
    }

    public GanttFilterArg getFilterArg() {
        return filterArg;
    }

    public String geteArgs() {
        return eArgs;
    }
}
