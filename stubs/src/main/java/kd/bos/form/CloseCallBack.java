// Stand-in for the host platform's close callback (not rebuilt): the plug-in class of the parent page that is
// told when a child page closes, and the action id it gets.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
