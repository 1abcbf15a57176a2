// Stand-in for the host platform's decimal field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name, String defaultText) {
        super(name, "decimal", defaultText);
    }
}
