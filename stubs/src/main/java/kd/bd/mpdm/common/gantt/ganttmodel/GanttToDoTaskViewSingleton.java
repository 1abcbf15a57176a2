// Small working replacement of the maker's gantt framework: the command that shows the details of an entity's row on a form.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttToDoTaskViewSingleton extends GanttRegistry {
    private static final GanttToDoTaskViewSingleton INSTANCE = new GanttToDoTaskViewSingleton();

    public static GanttToDoTaskViewSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerSubTaskViewCommand(String entity, String billFormId, String cls) {
        register(cls, entity, billFormId);
    }
}
