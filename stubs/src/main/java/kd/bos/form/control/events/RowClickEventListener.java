// Stand-in for the host platform's entry row click listener (not rebuilt).
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
