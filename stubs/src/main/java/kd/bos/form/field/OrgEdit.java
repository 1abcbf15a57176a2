// Stand-in for the host platform's org field edit (not rebuilt).
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
