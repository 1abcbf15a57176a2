// Stand-in for the host platform's entry (child rows) property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry", null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object defaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }

    @Override
    public Object normalize(Object v) {
        return v;
    }
}
