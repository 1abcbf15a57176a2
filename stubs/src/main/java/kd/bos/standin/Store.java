// Stand-in for the host platform's database of business data (not rebuilt): one in-memory store per process,
// entity number (or the table its metadata names) -> rows. Rows are kept raw (references as primary keys) and loaded as copies with references
// resolved from the store.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {
    private static final int DEPTH = 4;
    private static volatile Store current = new Store();

    private final Map<String, LinkedHashMap<Object, Map<String, Object>>> tables = new ConcurrentHashMap<>();
    private final Map<String, MainEntityType> plainTypes = new ConcurrentHashMap<>();
    private final Map<MulBasedataProp, EntryType> mulTypes = new ConcurrentHashMap<>();
    private final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);
    private long seq = 10000000000L;

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    public synchronized long genLongId() {
        return ++seq;
    }

    /** The type of an entity: from its metadata, or one that grows from its rows. */
    public MainEntityType type(String entity) {
        MainEntityType t = Meta.entityType(entity);
        if (t != null) {
            return t;
        }
        return plainTypes.computeIfAbsent(entity, n -> {
            MainEntityType p = new MainEntityType(n);
            p.setGrowable(true);
            return p;
        });
    }

    /** The rows of an entity: entities whose metadata names the same table (alias) share their rows. */
    private synchronized LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(tableName(entity), n -> new LinkedHashMap<>());
    }

    /** The table an entity's rows are stored under: its metadata alias, else its own name. */
    public static String tableName(String entity) {
        MainEntityType t = Meta.entityType(entity);
        String alias = t == null ? null : t.getAlias();
        return alias == null || alias.isEmpty() ? entity : alias;
    }

    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(key(pk));
    }

    /** Puts a raw row (from a scenario or a save) under its id, giving one if it has none. */
    public synchronized Object insert(String entity, Map<String, Object> raw) {
        Object id = key(raw.get("id"));
        if (isEmptyKey(id)) {
            id = genLongId();
        } else if (id instanceof Long) {
            seq = Math.max(seq, (Long) id);
        }
        raw.put("id", id);
        giveRawIds(raw);
        table(entity).put(id, raw);
        return id;
    }

    @SuppressWarnings("unchecked")
    private void giveRawIds(Map<String, Object> raw) {
        for (Object v : raw.values()) {
            if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                int i = 1;
                for (Object r : (List<Object>) v) {
                    Map<String, Object> row = (Map<String, Object>) r;
                    if (isEmptyKey(row.get("id"))) {
                        row.put("id", genLongId());
                    }
                    row.putIfAbsent("seq", i);
                    i++;
                    giveRawIds(row);
                }
            }
        }
    }

    public synchronized List<Object> ids(String entity) {
        return new ArrayList<>(table(entity).keySet());
    }

    public synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    public DynamicObject load(String entity, Object pk) {
        if (view(entity) != null) {
            for (DynamicObject row : loadAll(entity)) {
                if (key(pk).equals(row.getPkValue())) {
                    return row;
                }
            }
            return null;
        }
        Map<String, Object> raw;
        synchronized (this) {
            raw = table(entity).get(key(pk));
        }
        return raw == null ? null : fromRaw(type(entity), raw);
    }

    public List<DynamicObject> loadAll(String entity) {
        com.alibaba.fastjson.JSONObject view = view(entity);
        if (view != null) {
            return viewRows(type(entity), view);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids(entity)) {
            DynamicObject row = load(entity, id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The "view" of an entity's metadata: its rows are read from another entity ("from", "select" key -> path). */
    private static com.alibaba.fastjson.JSONObject view(String entity) {
        Meta.Form f = Meta.form(entity);
        return f == null ? null : f.raw.getJSONObject("view");
    }

    private List<DynamicObject> viewRows(DynamicObjectType t, com.alibaba.fastjson.JSONObject view) {
        List<String> cols = new ArrayList<>();
        view.getJSONObject("select").forEach((k, path) -> cols.add(path + " " + k));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject r : Rows.query(view.getString("from"), String.join(",", cols), null, null, -1)) {
            if (r.get("id") != null) {
                rows.add(fromRaw(t, new LinkedHashMap<>(r.values())));
            }
        }
        return rows;
    }

    /** Writes an object (and its entry rows) to the store, giving ids to the new ones; the values its type holds are
     * written as they are, those of the stored row (and its entry rows) that the type does not hold (another form of
     * the same table, a load of some fields) are kept. */
    public synchronized Object save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        Map<String, Object> raw = toRaw(obj);
        Map<String, Object> old = table(entity).get(key(obj.getPkValue()));
        if (old != null) {
            keep(raw, old);
        }
        return insert(entity, raw);
    }

    @SuppressWarnings("unchecked")
    private static void keep(Map<String, Object> raw, Map<String, Object> old) {
        old.forEach((k, v) -> {
            if (!raw.containsKey(k)) {
                raw.put(k, v);
            } else if (v instanceof List && raw.get(k) instanceof List) {
                for (Object row : (List<Object>) raw.get(k)) {
                    for (Object oldRow : (List<Object>) v) {
                        if (row instanceof Map && oldRow instanceof Map
                                && key(((Map<?, ?>) oldRow).get("id")).equals(key(((Map<?, ?>) row).get("id")))) {
                            keep((Map<String, Object>) row, (Map<String, Object>) oldRow);
                        }
                    }
                }
            }
        });
    }

    /** A loaded object with only the properties of a type of some of its fields (a load with a field list). */
    public static DynamicObject select(DynamicObject full, DynamicObjectType t) {
        if (t == full.getDynamicObjectType()) {
            return full;
        }
        DynamicObject obj = new DynamicObject(t);
        for (DynamicProperty p : t.propertyList()) {
            Object v = full.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject row = select(r, ((EntryProp) p).getItemType());
                    row.setParent(obj);
                    rows.add(row);
                }
            } else {
                obj.set(p.getName(), v);
            }
        }
        return obj;
    }

    private void giveIds(DynamicObject obj) {
        if (isEmptyKey(obj.getPkValue()) && obj.getDynamicObjectType().hasProperty("id")) {
            obj.setPkValue(genLongId());
        }
        for (DynamicProperty p : obj.getDynamicObjectType().propertyList()) {
            if (p instanceof EntryProp) {
                int i = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", i++);
                    giveIds(row);
                }
            }
        }
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** A referenced row, from a row, a primary key or nothing. */
    public DynamicObject ref(String entity, Object v) {
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        if (v instanceof Map) {
            v = ((Map<?, ?>) v).get("id");
        }
        if (isEmptyKey(v)) {
            return null;
        }
        int d = depth.get();
        if (d >= DEPTH) {
            return new DynamicObject(type(entity), key(v));
        }
        depth.set(d + 1);
        try {
            return load(entity, v);
        } finally {
            depth.set(d);
        }
    }

    /** The rows of a multi-select basedata field from rows, keys or their collection. */
    public DynamicObjectCollection mulRefs(MulBasedataProp p, Object v) {
        EntryType t = mulTypes.computeIfAbsent(p, k -> {
            EntryType et = new EntryType(k.getName());
            et.addProperty(new DynamicProperty("pkid", "long", null));
            et.addProperty(new BasedataProp("fbasedataid", k.getBaseEntityId()));
            return et;
        });
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        Collection<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                : v instanceof Collection ? (Collection<?>) v : v == null ? List.of() : List.of(v);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            DynamicObject ref = ref(p.getBaseEntityId(), item);
            if (ref != null) {
                c.addNew().set("fbasedataid", ref);
            }
        }
        return c;
    }

    /** Removes the ids of a raw row and of its entry rows (a copy to save as new). */
    @SuppressWarnings("unchecked")
    public static void clearIds(Map<String, Object> raw) {
        raw.remove("id");
        for (Object v : raw.values()) {
            if (v instanceof List) {
                ((List<Object>) v).stream().filter(Map.class::isInstance).forEach(r -> clearIds((Map<String, Object>) r));
            }
        }
    }

    /** An object as a raw row: references become primary keys, entries lists of rows. */
    public static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        DynamicObjectType t = obj.getDynamicObjectType();
        List<String> names = new ArrayList<>();
        t.propertyList().forEach(p -> names.add(p.getName()));
        obj.values().keySet().forEach(n -> {
            if (!names.contains(n)) {
                names.add(n);
            }
        });
        for (String n : names) {
            raw.put(n, rawValue(t.getProperty(n), obj.get(n)));
        }
        return raw;
    }

    private static Object rawValue(DynamicProperty p, Object v) {
        if (p instanceof MulBasedataProp) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                DynamicObject ref = row.getDynamicObject("fbasedataid");
                if (ref != null) {
                    pks.add(ref.getPkValue());
                }
            }
            return pks;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return p instanceof BasedataProp || o.getPkValue() != null ? o.getPkValue() : toRaw(o);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toRaw(row));
            }
            return rows;
        }
        return v;
    }

    /** A value of a row without metadata: whole numbers as longs, lists of rows as row collections. */
    @SuppressWarnings("unchecked")
    private Object plainValue(String name, Object v) {
        if (v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.growable(name), null);
            for (Object r : (List<Object>) v) {
                rows.add(fromRaw(rows.getDynamicObjectType(), (Map<String, Object>) r));
            }
            return rows;
        }
        return v;
    }

    /** An imported source row as a new object: references given by id or number, entries as lists of rows. */
    @SuppressWarnings("unchecked")
    public DynamicObject fromImport(DynamicObjectType t, Map<String, Object> src) {
        DynamicObject obj = new DynamicObject(t);
        for (DynamicProperty p : t.propertyList()) {
            Object v = src.get(p.getName());
            if (v == null || "id".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                for (Object r : (Collection<Object>) v) {
                    DynamicObject row = fromImport(((EntryProp) p).getItemType(), (Map<String, Object>) r);
                    obj.getDynamicObjectCollection(p.getName()).add(row);
                }
            } else if (p instanceof BasedataProp && v instanceof Map && !((Map<?, ?>) v).containsKey("id")) {
                Object number = ((Map<?, ?>) v).get("number");
                List<DynamicObject> found = Rows.load(((BasedataProp) p).getBaseEntityId(),
                        new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
                obj.set(p.getName(), found.isEmpty() ? null : found.get(0));
            } else {
                obj.set(p.getName(), v);
            }
        }
        return obj;
    }

    /** A raw row as an object of the type, with references resolved. */
    @SuppressWarnings("unchecked")
    public DynamicObject fromRaw(DynamicObjectType t, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(t);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            DynamicProperty p = t.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (Collection<Object>) v) {
                    DynamicObject row = fromRaw(((EntryProp) p).getItemType(), new LinkedHashMap<>((Map<String, Object>) r));
                    row.setParent(obj);
                    rows.add(row);
                }
            } else if (p != null && !"any".equals(p.getKind())) {
                obj.set(p.getName(), v);
            } else if (t.isGrowable()) {
                obj.set(e.getKey(), plainValue(e.getKey(), v));
            }
        }
        return obj;
    }
}
