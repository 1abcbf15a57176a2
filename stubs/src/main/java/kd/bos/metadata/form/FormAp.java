// Stand-in for the host platform's designed form root (not rebuilt).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormAp extends ContainerAp<Object> {
    public FormAp(String key, LocaleString name) {
        super(key, name, null);
    }
}
