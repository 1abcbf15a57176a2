// Stand-in for the host platform's combo edit (not rebuilt): the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Host;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = new ArrayList<>(items);
        List<String> values = new ArrayList<>();
        items.forEach(i -> values.add(i.getValue()));
        Host.log("control " + key + " " + values);
    }
}
