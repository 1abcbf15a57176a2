// Stand-in for the host platform's combo edit (not rebuilt): the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Host;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        items.forEach(i -> values.add(i.getValue()));
        Host.log("control " + key + " " + values);
    }
}
