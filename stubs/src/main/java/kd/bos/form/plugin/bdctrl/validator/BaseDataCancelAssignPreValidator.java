// Stand-in for the host platform's basedata unassign pre-check (not rebuilt): only the creating org unassigns.
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class BaseDataCancelAssignPreValidator extends BaseDataAssignQueryPreValidator {
    public BaseDataCancelAssignPreValidator(IFormView view, String entity, String opType) {
        super(view, entity, opType);
    }

    @Override
    protected boolean check(Long orgId, DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            if (!createdBy(orgId, row)) {
                view.showErrorNotification("当前组织不是数据的创建组织，不能取消分配。");
                return false;
            }
        }
        return true;
    }
}
