// Small working replacement of the maker's BOM control helper: sets a field's must-input flag.
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public final class ControlUtil {
    private ControlUtil() {
    }

    public static void setControlMustInput(IFormView view, String fieldKey, String mustInputTip, boolean mustInput, int row) {
        setControlMustInput(view, fieldKey, mustInputTip, mustInput);
    }

    public static void setControlMustInput(IFormView view, String fieldKey, String mustInputTip, boolean mustInput) {
        FieldEdit edit = view.getControl(fieldKey);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }
}
