// Stand-in for the host platform's before-close event (not rebuilt).
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    private boolean checkDataChange = true;

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
