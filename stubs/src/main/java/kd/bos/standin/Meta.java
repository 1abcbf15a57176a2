// Stand-in for the host platform's metadata service (not rebuilt): reads metadata/<number>.json shipped with
// the project and builds the entity types and form descriptions from it.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    /** A designed form or entity: its kind, plug-ins, controls and operations. */
    public static final class Form {
        public String number;
        public String name;
        public String type;
        public String appId;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        public Map<String, String> operations = new LinkedHashMap<>();
        public MainEntityType entityType;
        public JSONObject raw;
        private final Map<String, MainEntityType> selected = new ConcurrentHashMap<>();

        /** The type of an operation key; unknown keys do nothing. */
        public String opType(String key) {
            String t = operations.get(key);
            return t == null ? "donothing" : t;
        }
    }

    private static final Map<String, Optional<Form>> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static Form form(String number) {
        return number == null ? null : CACHE.computeIfAbsent(number, n -> Optional.ofNullable(read(n))).orElse(null);
    }

    public static MainEntityType entityType(String number) {
        Form f = form(number);
        return f == null ? null : f.entityType;
    }

    private static Form read(String number) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            Form f = new Form();
            f.raw = o;
            f.number = number;
            f.name = o.getString("name") == null ? number : o.getString("name");
            f.type = o.getString("type") == null ? "form" : o.getString("type");
            f.appId = o.getString("appId");
            f.plugins.addAll(list(o, "plugins"));
            f.listPlugins.addAll(list(o, "listPlugins"));
            f.controls.putAll(map(o, "controls"));
            f.operations.putAll(map(o, "operations"));
            f.entityType = type(f, null);
            return f;
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + number, e);
        }
    }

    /** The type of an entity as a load with a field list gives it: the id, the selected fields (the first part of a
     * dotted path; an entry's own fields after its key) and the entries that hold one of them, with their ids. */
    public static MainEntityType entityType(String number, String fields) {
        Form f = form(number);
        if (f == null || fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return f == null ? null : f.entityType;
        }
        return f.selected.computeIfAbsent(fields, k -> {
            Set<String> only = new HashSet<>();
            for (String field : k.split(",")) {
                String[] path = field.trim().split("\\s+")[0].split("\\.");
                boolean entry = path.length > 1 && f.entityType.getProperty(path[0]) instanceof EntryProp;
                only.add(entry ? path[1] : path[0]);
            }
            return type(f, only);
        });
    }

    private static MainEntityType type(Form f, Set<String> only) {
        JSONObject o = f.raw;
        MainEntityType t = "basedata".equals(f.type) ? new BasedataEntityType(f.number) : new MainEntityType(f.number);
        t.setDisplayName(new kd.bos.dataentity.entity.LocaleString(f.name));
        t.setAlias(o.getString("alias"));
        t.setDBRouteKey(o.getString("dbRoute"));
        t.setAppId(f.appId);
        t.addProperty(prop("id", "long"));
        fill(t, o, o.getJSONObject("captions") == null ? new JSONObject() : o.getJSONObject("captions"), only);
        return t;
    }

    /** Adds the fields and entries (all, or those selected), with the captions the metadata gives them (else their
     * keys); tells whether any was selected. */
    private static boolean fill(DynamicObjectType t, JSONObject o, JSONObject captions, Set<String> only) {
        boolean any = false;
        for (Map.Entry<String, String> e : map(o, "fields").entrySet()) {
            if (only == null || only.contains(e.getKey())) {
                t.addProperty(prop(e.getKey(), e.getValue()));
                any = true;
            }
        }
        JSONObject entries = o.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType et = new EntryType(key);
                et.addProperty(prop("id", "long"));
                et.addProperty(prop("seq", "integer"));
                boolean whole = only == null || only.contains(key);
                if (fill(et, entries.getJSONObject(key), captions, whole ? null : only) || whole) {
                    t.addProperty(new EntryProp(key, et));
                    any = true;
                }
            }
        }
        for (DynamicProperty p : t.propertyList()) {
            if (captions.containsKey(p.getName())) {
                p.setDisplayName(new kd.bos.dataentity.entity.LocaleString(captions.getString(p.getName())));
                if (p instanceof EntryProp) {
                    ((EntryProp) p).getItemType().setDisplayName(p.getDisplayName());
                }
            }
        }
        return any;
    }

    /** A field from its spec: kind[:argument][=default]. */
    public static DynamicProperty prop(String name, String spec) {
        String def = null;
        int eq = spec.indexOf('=');
        if (eq >= 0) {
            def = spec.substring(eq + 1);
            spec = spec.substring(0, eq);
        }
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? spec : spec.substring(0, colon);
        String arg = colon < 0 ? "" : spec.substring(colon + 1);
        switch (kind) {
            case "basedata":
                return new BasedataProp(name, arg, def);
            case "billtype":
                return new BillTypeProp(name, arg.isEmpty() ? "bos_billtype" : arg, def);
            case "mulbasedata":
                return new MulBasedataProp(name, arg);
            case "combo":
                return new ComboProp(name, arg, def);
            case "boolean":
                return new BooleanProp(name, def);
            case "text":
                return new TextProp(name, def);
            case "mltext":
                return new MuliLangTextProp(name, def);
            case "decimal":
                return new DecimalProp(name, def);
            case "integer":
                return new IntegerProp(name, def);
            case "long":
                return new LongProp(name, def);
            case "date":
                return new DateTimeProp(name, def);
            default:
                return new DynamicProperty(name, kind, def);
        }
    }

    private static List<String> list(JSONObject o, String key) {
        return o.getJSONArray(key) == null ? Collections.emptyList() : o.getJSONArray(key).toJavaList(String.class);
    }

    private static Map<String, String> map(JSONObject o, String key) {
        Map<String, String> m = new LinkedHashMap<>();
        JSONObject j = o.getJSONObject(key);
        if (j != null) {
            j.forEach((k, v) -> m.put(k, String.valueOf(v)));
        }
        return m;
    }
}
