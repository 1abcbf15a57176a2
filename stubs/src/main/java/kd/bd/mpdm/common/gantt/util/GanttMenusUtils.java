// Small working replacement of the maker's gantt framework: the right-click menus of the gantt, per entity and
// form (key entity_billFormId): row menus, bar menus and to-do bar menus, each item a caption and a command key.
package kd.bd.mpdm.common.gantt.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public final class GanttMenusUtils {
    private static final String[] KINDS = {"row", "task", "todo"};
    private static final Map<String, Map<String, Object[]>> MENUS = new ConcurrentHashMap<>();

    private GanttMenusUtils() {
    }

    public static void registerMenums(LocaleString caption, String commandKey, int index, String key) {
        register("row", caption, commandKey, index, key);
    }

    public static void registerTaskMenums(LocaleString caption, String commandKey, int index, String key) {
        register("task", caption, commandKey, index, key);
    }

    public static void registerToDoTaskMenums(LocaleString caption, String commandKey, int index, String key) {
        register("todo", caption, commandKey, index, key);
    }

    private static void register(String kind, LocaleString caption, String commandKey, int index, String key) {
        MENUS.computeIfAbsent(key + "|" + kind, k -> new LinkedHashMap<>()).put(commandKey, new Object[] {index, caption});
    }

    /** The menus of a key by kind, each item "command:caption", in menu order. */
    public static Map<String, List<String>> getMenus(String key) {
        Map<String, List<String>> menus = new LinkedHashMap<>();
        for (String kind : KINDS) {
            List<Map.Entry<String, Object[]>> items = new ArrayList<>(MENUS.getOrDefault(key + "|" + kind, Map.of()).entrySet());
            items.sort(Comparator.comparingInt(i -> (Integer) i.getValue()[0]));
            List<String> list = new ArrayList<>();
            items.forEach(i -> list.add(i.getKey() + ":" + i.getValue()[1]));
            menus.put(kind, list);
        }
        return menus;
    }
}
