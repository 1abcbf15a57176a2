// Stand-in for the host platform's basedata-edit bound event (not rebuilt).
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterBindingDataEvent extends EventObject {
    public AfterBindingDataEvent(Object source) {
        super(source);
    }
}
