// Stand-in for the host platform's designed field (not rebuilt): the field of an entity property.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Field<T extends DynamicProperty> {
    private final T property;

    public Field(T property) {
        this.property = property;
    }

    public String getKey() {
        return property.getName();
    }

    /** A parameter group control; no field kind of the stand-in's metadata is one. */
    public boolean isGroupControl() {
        return false;
    }
}
