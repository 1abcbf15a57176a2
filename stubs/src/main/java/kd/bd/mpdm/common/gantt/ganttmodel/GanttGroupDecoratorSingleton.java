// Small working replacement of the maker's gantt framework: the decorator that groups the rows under an upper-level entity.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttGroupDecoratorSingleton extends GanttRegistry {
    private static final GanttGroupDecoratorSingleton INSTANCE = new GanttGroupDecoratorSingleton();

    public static GanttGroupDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String entityName, String cls) {
        register(cls, entityName);
    }
}
