// Stand-in for the host platform's combo item (not rebuilt).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    /** The stand-in shows no images, so the image key is not kept. */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this(value, name);
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
