// Small working replacement of the maker's gantt framework: the base of its registries, class names by key.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttRegistry {
    private final Map<String, String> classes = new ConcurrentHashMap<>();

    /** Registers a class under the key (its parts joined). */
    protected void register(String cls, String... key) {
        classes.put(String.join("|", key), cls);
    }

    /** The class registered last under the key, or null. */
    public String getClass(String... key) {
        return classes.get(String.join("|", key));
    }
}
