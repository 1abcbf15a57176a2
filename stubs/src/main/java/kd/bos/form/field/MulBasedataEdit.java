// Stand-in for the host platform's multi-select basedata edit (not rebuilt).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    private boolean f7MultipleSelect;

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }
}
