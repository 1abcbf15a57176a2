// Stand-in for the host platform's hyperlink click listener (not rebuilt).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
