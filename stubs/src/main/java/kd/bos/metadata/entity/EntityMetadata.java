// Stand-in for the host platform's designed entity (not rebuilt): the fields of an entity type, by key.
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.RadioField;

public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    /** The field of a header or entry property; null when there is none. */
    public Field<?> getFieldByKey(String key) {
        DynamicProperty p = type.findProperty(key);
        if (p == null) {
            return null;
        }
        switch (p.getKind()) {
            case "radio":
                return new RadioField(p);
            case "basedataprop":
                return new BasedataPropField(p);
            default:
                return new Field<>(p);
        }
    }
}
