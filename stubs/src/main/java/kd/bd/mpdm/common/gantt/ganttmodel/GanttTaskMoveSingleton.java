// Small working replacement of the maker's gantt framework: the commands that adjust or drag an entity's bars on a form.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttTaskMoveSingleton extends GanttRegistry {
    private static final GanttTaskMoveSingleton INSTANCE = new GanttTaskMoveSingleton();

    public static GanttTaskMoveSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerAdjustCommand(String entity, String billFormId, String cls) {
        register(cls, "adjust", entity, billFormId);
    }

    public void registerDragCommand(String entity, String billFormId, String cls) {
        register(cls, "drag", entity, billFormId);
    }
}
