// Stand-in for the host platform's field edit (not rebuilt).
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.standin.Host;

public class FieldEdit extends Control {
    private boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Host.log("mustinput " + key + " " + mustInput);
    }
}
