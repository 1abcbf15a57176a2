// Stand-in for the host platform's custom client control (not rebuilt): the data sent to the client is printed.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.standin.Host;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        Host.log("control " + key + " " + Host.json(data));
    }
}
