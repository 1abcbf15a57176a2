// Stand-in for the host platform's data entity utilities (not rebuilt): a copy of a row and its entry rows.
package kd.bos.dataentity.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** A deep copy of the row; its own and its entry rows' ids cleared if asked. */
    public static DynamicObject clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        Map<String, Object> raw = Store.toRaw(obj);
        if (clearPrimaryKeyValue) {
            clearIds(raw);
        }
        return Store.get().fromRaw(obj.getDynamicObjectType(), raw);
    }

    @SuppressWarnings("unchecked")
    private static void clearIds(Map<String, Object> raw) {
        raw.remove("id");
        for (Object v : raw.values()) {
            if (v instanceof List) {
                for (Object row : (List<Object>) v) {
                    if (row instanceof Map) {
                        clearIds((Map<String, Object>) row);
                    }
                }
            }
        }
    }
}
