// Stand-in for the host platform's ORM query engine (not rebuilt): evaluates dotted paths and QFilters on the
// in-memory store and flattens selected paths into rows (an entry path gives one row per entry row).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Rows {
    private Rows() {
    }

    /** A row being evaluated: the object and the entry rows bound by a flattening. */
    public static final class Ctx {
        final DynamicObject root;
        final Map<String, DynamicObject> bound;

        public Ctx(DynamicObject root) {
            this(root, new LinkedHashMap<>());
        }

        Ctx(DynamicObject root, Map<String, DynamicObject> bound) {
            this.root = root;
            this.bound = bound;
        }

        /** Every value the path reaches (entries not bound give all their rows). */
        public List<Object> values(String path) {
            List<Object> cur = new ArrayList<>();
            cur.add(root);
            for (String seg : path.trim().split("\\.")) {
                List<Object> next = new ArrayList<>();
                for (Object o : cur) {
                    if (!(o instanceof DynamicObject)) {
                        if (o != null && "id".equals(seg)) {
                            next.add(o);
                        }
                        continue;
                    }
                    DynamicObject obj = (DynamicObject) o;
                    String f = obj.containsProperty(seg) || seg.endsWith("_id") ? seg : caseOf(obj.getDynamicObjectType(), seg);
                    if (f == null) {
                        continue;
                    }
                    DynamicProperty p = obj.getDynamicObjectType().getProperty(f);
                    Object v = obj.get(f);
                    if (p instanceof EntryProp && bound.containsKey(f)) {
                        if (bound.get(f) != null) {
                            next.add(bound.get(f));
                        }
                    } else if (p instanceof MulBasedataProp) {
                        for (DynamicObject row : (DynamicObjectCollection) v) {
                            next.add(row.get("fbasedataid"));
                        }
                    } else if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                }
                cur = next;
            }
            return cur;
        }

        public Object value(String path) {
            List<Object> vs = values(path);
            return vs.isEmpty() ? null : plain(vs.get(0));
        }
    }

    /** A field name as the type spells it (query paths ignore case), or null. */
    private static String caseOf(DynamicObjectType type, String name) {
        for (DynamicProperty p : type.propertyList()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p.getName();
            }
        }
        return null;
    }

    /** A value as a query gives it: rows as their primary keys, texts in the current language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    public static boolean test(Ctx ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The loaded rows of the entity that pass the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.get().loadAll(entity)) {
            if (test(new Ctx(row), filters)) {
                out.add(row);
            }
        }
        return out;
    }

    /** The selected paths of the rows that pass, flattened over the entries they name. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Store.get().type(entity);
        List<String[]> cols = new ArrayList<>();
        for (String f : fields == null ? new String[0] : fields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (s.endsWith(".*")) {
                // every field of the entry the path names
                String entry = s.substring(0, s.length() - 2);
                for (DynamicProperty p : typeAt(type, entry).propertyList()) {
                    cols.add(new String[] {entry + "." + p.getName(), entry + "." + p.getName()});
                }
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            cols.add(new String[] {parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        Map<String, String> entries = new LinkedHashMap<>();
        for (String[] c : cols) {
            entriesOf(type, c[0], entries);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    for (String p : f.paths()) {
                        entriesOf(type, p, entries);
                    }
                }
            }
        }
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject root : Store.get().loadAll(entity)) {
            List<Ctx> expanded = new ArrayList<>();
            expanded.add(new Ctx(root));
            for (Map.Entry<String, String> e : entries.entrySet()) {
                List<Ctx> next = new ArrayList<>();
                for (Ctx c : expanded) {
                    DynamicObject owner = e.getValue() == null ? root : c.bound.get(e.getValue());
                    List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(e.getKey());
                    if (rows.isEmpty()) {
                        Map<String, DynamicObject> b = new LinkedHashMap<>(c.bound);
                        b.put(e.getKey(), null);
                        next.add(new Ctx(root, b));
                    }
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> b = new LinkedHashMap<>(c.bound);
                        b.put(e.getKey(), r);
                        next.add(new Ctx(root, b));
                    }
                }
                expanded = next;
            }
            for (Ctx c : expanded) {
                if (test(c, filters)) {
                    ctxs.add(c);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            ctxs.sort(order(orderBy));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(DynamicObjectType.growable(entity), null);
        for (Ctx c : ctxs) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(out.getDynamicObjectType());
            for (String[] col : cols) {
                row.set(col[1], c.value(col[0]));
            }
            out.add(row);
        }
        return out;
    }

    /** The order of an "a desc,b" order-by text. */
    private static Comparator<Ctx> order(String orderBy) {
        Comparator<Ctx> cmp = null;
        for (String o : orderBy.split(",")) {
            String[] parts = o.trim().split("\\s+");
            Comparator<Ctx> one = (a, b) -> QFilter.compare(a.value(parts[0]), b.value(parts[0]));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        return cmp;
    }

    /** The loaded rows that pass the filters, in the order asked for (none: as stored). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = load(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Ctx> cmp = order(orderBy);
            rows.sort((a, b) -> cmp.compare(new Ctx(a), new Ctx(b)));
        }
        return rows;
    }

    /** The type of the entry rows a path of entries leads to. */
    private static DynamicObjectType typeAt(DynamicObjectType type, String path) {
        DynamicObjectType t = type;
        for (String seg : path.split("\\.")) {
            t = ((EntryProp) t.getProperty(seg)).getItemType();
        }
        return t;
    }

    /** Records the entries along a path, each with the entry that holds it. */
    private static void entriesOf(DynamicObjectType type, String path, Map<String, String> entries) {
        String parent = null;
        DynamicObjectType t = type;
        for (String seg : path.trim().split("\\.")) {
            DynamicProperty p = t.getProperty(seg);
            if (!(p instanceof EntryProp)) {
                return;
            }
            entries.putIfAbsent(seg, parent);
            parent = seg;
            t = ((EntryProp) p).getItemType();
        }
    }
}
