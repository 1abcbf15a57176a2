// Stand-in for the host platform's filter panel search listener (not rebuilt).
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    default void click(SearchClickEvent e) {
    }
}
