// Stand-in for the host platform's date field property (not rebuilt).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, String defaultText) {
        super(name, "date", defaultText);
    }
}
