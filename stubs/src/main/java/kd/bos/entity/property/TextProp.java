// Stand-in for the host platform's text field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name, String defaultText) {
        super(name, "text", defaultText);
    }
}
