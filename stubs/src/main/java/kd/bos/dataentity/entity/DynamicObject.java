// Stand-in for the host platform's data entity (not rebuilt): map-backed values of a DynamicObjectType;
// dotted paths resolve through referenced rows.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Store;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.hasProperty(name);
    }

    /** The values set so far (no defaults), in order. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = p.defaultValue();
            adopt(v);
            values.put(name, v);
            return v;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && containsProperty(name.substring(0, dot))) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // For a growable type, a name the type lacks gives null in this stub, where the platform's
        // DynamicObject throws for a property its type does not have.
        if (type.isGrowable()) {
            return null;
        }
        throw new IllegalArgumentException("DynamicObject " + type.getName() + " has no property " + name);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.ensureProperty(name);
        if (p == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            throw new IllegalArgumentException("DynamicObject " + type.getName() + " has no property " + name);
        }
        Object v = p.normalize(value);
        adopt(v);
        values.put(name, v);
    }

    private void adopt(Object v) {
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
    }

    public Object getPkValue() {
        return values.containsKey("id") || type.hasProperty("id") ? get("id") : null;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** The value of the property at that place in the type. */
    public String getString(int index) {
        return getString(new java.util.ArrayList<>(type.propertyList()).get(index).getName());
    }

    /** The value of the property at that place in the type. */
    public Object get(int index) {
        return get(new java.util.ArrayList<>(type.propertyList()).get(index).getName());
    }

    /** The stand-in's rows send no change notices, so there is nothing to hold back. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(toNumber(v).toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static Number toNumber(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return String.valueOf(Store.toRaw(this));
    }
}
