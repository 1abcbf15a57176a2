// Stand-in for the host platform's data entity cloner (not rebuilt): a deep copy of a row and its entry rows.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.standin.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** All the stand-in's properties are stored ones, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        Map<String, Object> raw = Store.toRaw(obj);
        if (clearPrimaryKeyValue) {
            Store.clearIds(raw);
        }
        return Store.get().fromRaw(obj.getDynamicObjectType(), raw);
    }
}
