// Stand-in for the host platform's multilingual text field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name, String defaultText) {
        super(name, "mltext", defaultText);
    }
}
