// Stand-in for the host platform's filter panel init listener (not rebuilt).
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    default void filterContainerInit(FilterContainerInitEvent e) {
    }
}
