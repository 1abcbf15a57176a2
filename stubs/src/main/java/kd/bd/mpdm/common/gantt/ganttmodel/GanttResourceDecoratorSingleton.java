// Small working replacement of the maker's gantt framework: the resource view decorators of an entity.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttResourceDecoratorSingleton extends GanttRegistry {
    private static final GanttResourceDecoratorSingleton INSTANCE = new GanttResourceDecoratorSingleton();

    public static GanttResourceDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String entity, String cls) {
        register(cls, entity);
    }
}
