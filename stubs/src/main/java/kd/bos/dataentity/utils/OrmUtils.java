// Stand-in for the host platform's ORM helpers (not rebuilt): the entity type of a bean class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class OrmUtils {
    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }
}
