// Stand-in for the host platform's tab switch listener (not rebuilt).
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
