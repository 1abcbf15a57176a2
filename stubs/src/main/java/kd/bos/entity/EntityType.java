// Stand-in for the host platform's entity type (not rebuilt).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** A field of the header or of any entry. */
    public DynamicProperty findProperty(String name) {
        return find(this, name);
    }

    private static DynamicProperty find(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (DynamicProperty q : type.propertyList()) {
            if (q instanceof EntryProp) {
                p = find(((EntryProp) q).getItemType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The fields of this type, by name (entries not included). */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>(props);
        fields.values().removeIf(p -> "entry".equals(p.getKind()));
        return fields;
    }

    public String getExtendName() {
        return name;
    }
}
