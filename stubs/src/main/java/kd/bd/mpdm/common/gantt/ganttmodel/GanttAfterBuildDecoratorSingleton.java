// Small working replacement of the maker's gantt framework: the decorators run after an entity's rows are built on a form.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttAfterBuildDecoratorSingleton extends GanttRegistry {
    private static final GanttAfterBuildDecoratorSingleton INSTANCE = new GanttAfterBuildDecoratorSingleton();

    public static GanttAfterBuildDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String entity, String billFormId, String cls) {
        register(cls, entity, billFormId);
    }
}
