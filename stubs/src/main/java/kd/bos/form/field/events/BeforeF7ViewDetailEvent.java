// Stand-in for the host platform's event before a basedata field's row is shown (not rebuilt).
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEvent;

public class BeforeF7ViewDetailEvent extends CancelEvent {
    private final Object pkId;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
