// Stand-in for the host platform's entry grid (not rebuilt): the selected rows and the row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private final List<DynamicObject> selectRows = new ArrayList<>();
    private DynamicObject focusRow;
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    /** The selected rows that are still there, at their indexes now: deleted rows are no longer selected. */
    public int[] getSelectRows() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        return selectRows.stream().mapToInt(rows::indexOf).filter(i -> i >= 0).toArray();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        IDataModel model = view.getModel();
        selectRows.clear();
        for (int row : rows) {
            selectRows.add(model.getEntryRowEntity(key, row));
        }
        this.focusRow = model.getEntryRowEntity(key, focusRow);
        if (focusRow >= 0) {
            model.setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public GridState getEntryState() {
        return new GridState(getSelectRows(), view.getModel().getEntryEntity(key).indexOf(focusRow));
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
