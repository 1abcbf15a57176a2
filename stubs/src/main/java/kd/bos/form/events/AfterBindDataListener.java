// Stand-in for the host platform's after-bind listener of a control (not rebuilt).
package kd.bos.form.events;

public interface AfterBindDataListener {
    default void afterBindData(AfterBindDataEvent e) {
    }
}
