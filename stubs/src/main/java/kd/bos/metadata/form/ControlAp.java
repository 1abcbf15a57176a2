// Stand-in for the host platform's designed control (not rebuilt): its key, caption, container and visibility.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    /** The states a control shows in, unless the metadata hides it (then none). */
    public static final String ALL_STATES = "init,new,edit,view,submit,audit";

    private final String key;
    private final LocaleString name;
    private final String parentId;
    private String visible = ALL_STATES;
    private boolean invisible;
    private boolean hidden;

    public ControlAp(String key, LocaleString name, String parentId) {
        this.key = key;
        this.name = name;
        this.parentId = parentId;
    }

    /** The stand-in's ids are the keys, which are unique in a form. */
    public String getId() {
        return key;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isHidden() {
        return hidden;
    }
}
