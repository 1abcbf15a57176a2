// Stand-in for the host platform's entity property (not rebuilt): a named field of a kind, with its default.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String kind;
    protected String defaultText;
    protected DynamicObjectType parent;
    protected LocaleString displayName;

    public DynamicProperty(String name, String kind, String defaultText) {
        this.name = name;
        this.kind = kind;
        this.defaultText = defaultText;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    /** The place of the property in its type. */
    @Override
    public int getOrdinal() {
        return parent == null ? -1 : new java.util.ArrayList<>(parent.propertyList()).indexOf(this);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public Class<?> getPropertyType() {
        Object v = defaultValue();
        return v == null ? Object.class : v.getClass();
    }

    /** The value a new object holds. */
    public Object defaultValue() {
        return ("text".equals(kind) || "combo".equals(kind)) && defaultText == null ? "" : normalize(defaultText);
    }

    /** Converts a set value to the kind of this property. */
    public Object normalize(Object v) {
        switch (kind) {
            case "text":
            case "combo":
                return v == null ? null : String.valueOf(v);
            case "mltext":
                if (v instanceof LocaleString) {
                    return v;
                }
                return new OrmLocaleValue(v == null ? "" : String.valueOf(v));
            case "decimal":
                return isBlank(v) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v));
            case "integer":
                return isBlank(v) ? 0 : (v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString()).intValue());
            case "long":
                return isBlank(v) ? 0L : (v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue());
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    private static boolean isBlank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
