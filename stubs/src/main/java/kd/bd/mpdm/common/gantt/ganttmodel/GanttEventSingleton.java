// Small working replacement of the maker's gantt framework: the command class of a menu command key on a gantt form.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttEventSingleton extends GanttRegistry {
    private static final GanttEventSingleton INSTANCE = new GanttEventSingleton();

    public static GanttEventSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerEventCommand(String commandKey, String billFormId, String commandClass) {
        register(commandClass, commandKey, billFormId);
    }
}
