// Stand-in for the host platform's multi-select basedata edit (not rebuilt).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
