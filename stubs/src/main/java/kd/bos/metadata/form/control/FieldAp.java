// Stand-in for the host platform's designed field control (not rebuilt).
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    public FieldAp(String key, LocaleString name, String parentId) {
        super(key, name, parentId);
    }
}
