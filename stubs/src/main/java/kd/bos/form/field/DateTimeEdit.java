// Stand-in for the host platform's date edit (not rebuilt).
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
