// Stand-in for the host platform's tree basedata unassign pre-check (not rebuilt): as for plain basedata.
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.form.IFormView;

public class TreeBaseDataCancelAssignPreValidator extends BaseDataCancelAssignPreValidator {
    public TreeBaseDataCancelAssignPreValidator(IFormView view, String entity, Long orgId, String opType) {
        super(view, entity, opType);
    }
}
