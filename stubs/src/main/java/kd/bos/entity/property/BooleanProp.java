// Stand-in for the host platform's check-box field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, String defaultText) {
        super(name, "boolean", defaultText);
    }
}
