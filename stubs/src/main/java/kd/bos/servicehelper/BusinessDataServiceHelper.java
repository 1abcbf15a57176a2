// Stand-in for the host platform's data loading service (not rebuilt): copies of store rows, with only the
// selected fields where a field list is given.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject row = loadSingle(pk, entity);
        return row == null ? null : select(entity, fields, row);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Rows.load(entity, filters);
        return rows.isEmpty() ? null : select(entity, fields, rows.get(0));
    }

    /** The row with only the selected fields, as the platform loads it when a field list is given. */
    private static DynamicObject select(String entity, String fields, DynamicObject row) {
        DynamicObjectType t = Meta.entityType(entity, fields);
        return t == null ? row : Store.select(row, t);
    }

    private static DynamicObject[] select(String entity, String fields, List<DynamicObject> rows) {
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = select(entity, fields, rows.get(i));
        }
        return out;
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * The FromCache methods here just call the plain loaders and read the store each time; the
     * platform's versions read through its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return select(entity, fields, Rows.load(entity, filters));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return select(entity, fields, Rows.load(entity, filters, orderBy));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get().load(type.getName(), pk);
            if (o != null) {
                rows.add(o);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject o : select(entity, fields, Rows.load(entity, filters))) {
            rows.put(o.getPkValue(), o);
        }
        return rows;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }
}
