// Small working replacement of the maker's gantt framework: the base of its registries, class names by key.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttRegistry {
    private final Map<String, List<String>> classes = new ConcurrentHashMap<>();

    /** Registers a class under the key (its parts joined); a class is kept once. */
    protected void register(String cls, String... key) {
        List<String> list = classes.computeIfAbsent(String.join("|", key), k -> new ArrayList<>());
        synchronized (list) {
            list.remove(cls);
            list.add(cls);
        }
    }

    /** The classes registered under the key, in the order registered. */
    public List<String> getClasses(String... key) {
        return new ArrayList<>(classes.getOrDefault(String.join("|", key), List.of()));
    }

    /** The class registered last under the key, or null. */
    public String getClass(String... key) {
        List<String> list = getClasses(key);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
