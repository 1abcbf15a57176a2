// Small working replacement of the maker's gantt framework: the forms on which an entity's resources may be edited.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttResourceEditSingleton extends GanttRegistry {
    private static final GanttResourceEditSingleton INSTANCE = new GanttResourceEditSingleton();

    public static GanttResourceEditSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerEditAble(String entity, String billFormId) {
        register(billFormId, entity);
    }
}
