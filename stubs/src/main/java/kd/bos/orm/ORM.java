// Stand-in for the host platform's ORM (not rebuilt): ids from the store's one sequence, new rows of a type.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.get().genLongId();
    }

    public long genLongId(IDataEntityType type) {
        return genLongId(type.getName());
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genLongId();
        }
        return ids;
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }
}
