// Stand-in for the host platform's dynamic entity type (not rebuilt): its properties by name; a type without
// metadata grows as properties are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    protected boolean growable;
    protected LocaleString displayName;

    public DynamicObjectType() {
        this("dynamic");
        growable = true;
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public static DynamicObjectType growable(String name) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.growable = true;
        return t;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGrowable() {
        return growable;
    }

    public void setGrowable(boolean growable) {
        this.growable = growable;
    }

    private String alias;
    private String dbRouteKey;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        props.put(p.getName(), p);
    }

    /** The property of this type itself (entries' fields not included). */
    public DynamicProperty getProperty(String name) {
        return props.get(name);
    }

    /** The property of that name; a growable type adds it. */
    public DynamicProperty ensureProperty(String name) {
        DynamicProperty p = props.get(name);
        if (p == null && growable) {
            p = new DynamicProperty(name, "any", null);
            addProperty(p);
        }
        return p;
    }

    public java.util.Collection<DynamicProperty> propertyList() {
        return props.values();
    }

    public boolean hasProperty(String name) {
        return props.containsKey(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return props.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
