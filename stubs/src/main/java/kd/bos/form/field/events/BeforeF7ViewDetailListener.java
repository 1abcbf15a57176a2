// Stand-in for the host platform's listener before a basedata field's row is shown (not rebuilt).
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
