// Stand-in for the host platform's basedata-edit listener (not rebuilt).
package kd.bos.form.field.events;

public interface BasedataEditListener {
    default void afterBindingData(AfterBindingDataEvent e) {
    }
}
