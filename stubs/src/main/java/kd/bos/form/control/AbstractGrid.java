// Stand-in for the host platform's grid control (not rebuilt): its row click listeners and selection state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public abstract class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The rows the user selected and the focused one (-1 when none). */
    public static class GridState {
        private final int[] selectedRows;
        private final int focusRow;

        public GridState(int[] selectedRows, int focusRow) {
            this.selectedRows = selectedRows;
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
