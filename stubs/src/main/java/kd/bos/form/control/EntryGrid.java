// Stand-in for the host platform's entry grid (not rebuilt): the selected rows and the row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        this.focusRow = focusRow;
        if (focusRow >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public GridState getEntryState() {
        return new GridState(selectRows, focusRow);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The field edits of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntryProp p = (EntryProp) view.getModel().getProperty(key);
        for (DynamicProperty f : p.getItemType().propertyList()) {
            if (!(f instanceof EntryProp) && !"id".equals(f.getName()) && !"seq".equals(f.getName())) {
                Control c = view.getControl(f.getName());
                if (c instanceof FieldEdit) {
                    edits.add((FieldEdit) c);
                }
            }
        }
        return edits;
    }
}
