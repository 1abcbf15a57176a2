// Stand-in for the host platform's designed form (not rebuilt): the form root, a field control per field in its
// entity (in an entry's container for entry fields) and the other controls of the shipped metadata. Fields the
// metadata lists under "hidden" show in no state.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.standin.Meta;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final List<String> hidden = new ArrayList<>();

    public FormMetadata(Meta.Form form) {
        if (form.raw.getJSONArray("hidden") != null) {
            hidden.addAll(form.raw.getJSONArray("hidden").toJavaList(String.class));
        }
        FormAp root = new FormAp(form.number, new LocaleString(form.name));
        items.add(root);
        addFields(form.entityType, root);
        for (String key : form.controls.keySet()) {
            if (items.stream().noneMatch(ap -> ap.getKey().equals(key))) {
                add(root, new ControlAp<>(key, new LocaleString(key), root.getId()));
            }
        }
    }

    private void addFields(DynamicObjectType type, ContainerAp<?> parent) {
        for (DynamicProperty p : type.propertyList()) {
            if (p == type.getPrimaryKey() || "seq".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                ContainerAp<Object> entry = new ContainerAp<>(p.getName(), p.getDisplayName(), parent.getId());
                add(parent, entry);
                addFields(((EntryProp) p).getItemType(), entry);
                continue;
            }
            FieldAp ap = new FieldAp(p.getName(), p.getDisplayName(), parent.getId());
            if (hidden.contains(p.getName())) {
                ap.setVisible("");
            }
            add(parent, ap);
        }
    }

    private void add(ContainerAp<?> parent, ControlAp<?> ap) {
        parent.getItems().add(ap);
        items.add(ap);
    }

    /** The stand-in's controls are found by walking the items; there is no index to build. */
    public void createIndex() {
    }

    /** The field controls already hold the captions of the entity's fields; nothing is left to bind. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
