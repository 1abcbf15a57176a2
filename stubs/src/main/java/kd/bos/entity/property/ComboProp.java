// Stand-in for the host platform's combo field property (not rebuilt).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String items, String defaultText) {
        super(name, "combo", defaultText);
        for (String item : items.split(",")) {
            if (!item.isEmpty()) {
                comboItems.add(new ValueMapItem(item, new LocaleString(item)));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
