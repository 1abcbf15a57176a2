// Stand-in for the host platform's after-bind event of a control (not rebuilt).
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
