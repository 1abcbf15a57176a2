// Stand-in for the host platform's entity type (not rebuilt).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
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
