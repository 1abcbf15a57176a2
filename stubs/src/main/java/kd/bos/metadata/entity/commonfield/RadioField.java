// Stand-in for the host platform's radio button field (not rebuilt): metadata fields of kind "radio".
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RadioField extends Field<DynamicProperty> {
    public RadioField(DynamicProperty property) {
        super(property);
    }
}
