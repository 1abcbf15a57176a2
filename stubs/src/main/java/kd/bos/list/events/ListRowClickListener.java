// Stand-in for the host platform's list row click listener (not rebuilt).
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent e) {
    }
}
