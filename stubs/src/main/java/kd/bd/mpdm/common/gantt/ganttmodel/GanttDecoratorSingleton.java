// Small working replacement of the maker's gantt framework: the link decorators of an entity.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttDecoratorSingleton extends GanttRegistry {
    private static final GanttDecoratorSingleton INSTANCE = new GanttDecoratorSingleton();

    public static GanttDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String entity, String cls) {
        register(cls, entity);
    }
}
