// Stand-in for the host platform's basedata property field (not rebuilt): metadata fields of kind "basedataprop".
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<DynamicProperty> {
    public BasedataPropField(DynamicProperty property) {
        super(property);
    }
}
