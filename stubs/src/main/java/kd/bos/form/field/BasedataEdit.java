// Stand-in for the host platform's basedata field edit (not rebuilt): its F7 list listeners and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> detailListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** The filters the field's F7 list always applies. */
    public void setQFilters(List<QFilter> filters) {
        qFilters = new ArrayList<>(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        detailListeners.add(listener);
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return detailListeners;
    }
}
