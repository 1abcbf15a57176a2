// Stand-in for the host platform's designed container (not rebuilt): a control holding others.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public ContainerAp(String key, LocaleString name, String parentId) {
        super(key, name, parentId);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
