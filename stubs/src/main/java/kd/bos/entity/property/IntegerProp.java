// Stand-in for the host platform's integer field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String defaultText) {
        super(name, "integer", defaultText);
    }
}
