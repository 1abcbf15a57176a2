// Small working replacement of the maker's gantt framework: the decorators run before an entity's rows are built on a form.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttAfterBuildSchemeDecoratorSingleton extends GanttRegistry {
    private static final GanttAfterBuildSchemeDecoratorSingleton INSTANCE = new GanttAfterBuildSchemeDecoratorSingleton();

    public static GanttAfterBuildSchemeDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String entity, String billFormId, String cls) {
        register(cls, entity, billFormId);
    }
}
