// Small working replacement of the maker's gantt framework: the big objects of each gantt page (its rows, bars,
// links, datasource), kept in memory by page id.
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    private GanttBigObjectCache() {
    }

    public static Object get(String pageId, String key) {
        return PAGES.getOrDefault(pageId, Map.of()).get(key);
    }

    public static void put(String pageId, String key, Object value) {
        Map<String, Object> page = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
        if (value == null) {
            page.remove(key);
        } else {
            page.put(key, value);
        }
    }
}
