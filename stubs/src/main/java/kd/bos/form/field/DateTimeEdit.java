// Stand-in for the host platform's date edit (not rebuilt).
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
    public void setMinDate(java.util.Date date) {
        kd.bos.standin.Host.log("mindate " + key + " " + kd.bos.standin.Host.json(date));
    }

    public void setMaxDate(java.util.Date date) {
        kd.bos.standin.Host.log("maxdate " + key + " " + kd.bos.standin.Host.json(date));
    }
}
