// Stand-in for the host platform's cancellable event base (not rebuilt).
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public CancelEvent(Object source) {
        // A null source becomes an empty string; EventObject itself throws
        // IllegalArgumentException.
        super(source == null ? "" : source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
