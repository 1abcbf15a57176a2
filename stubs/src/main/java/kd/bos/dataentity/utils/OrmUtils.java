// Stand-in for the host platform's ORM helpers (not rebuilt): the entity type of a bean class, copies of rows.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class OrmUtils {
    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }

    /** A deep copy of the row; its own and its entry rows' ids cleared if asked. */
    public static DynamicObject clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return (DynamicObject) new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(obj);
    }
}
