// Stand-in for the host platform's long integer field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name, String defaultText) {
        super(name, "long", defaultText);
    }
}
