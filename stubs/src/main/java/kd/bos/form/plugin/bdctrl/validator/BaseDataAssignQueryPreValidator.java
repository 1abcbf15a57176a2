// Stand-in for the host platform's basedata assign pre-check (not rebuilt): the data must all exist and share
// one control strategy, which it gives.
package kd.bos.form.plugin.bdctrl.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataAssignQueryPreValidator {
    protected final IFormView view;
    protected final String entity;
    private String assignQueryCtrlStrategy;

    public BaseDataAssignQueryPreValidator(IFormView view, String entity, String opType) {
        this.view = view;
        this.entity = entity;
    }

    public boolean validateDataWithSpecificOpType(String appId, Long orgId, List<Long> ids) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,ctrlstrategy,createorg",
                new QFilter[] {new QFilter("id", "in", ids)});
        if (ids.isEmpty() || rows.size() < new HashSet<>(ids).size()) {
            view.showErrorNotification("数据不存在或已被删除。");
            return false;
        }
        Set<String> strategies = new HashSet<>();
        rows.forEach(r -> strategies.add(r.getString("ctrlstrategy")));
        if (strategies.size() > 1) {
            view.showErrorNotification("控制策略相同的数据才能批量操作。");
            return false;
        }
        assignQueryCtrlStrategy = strategies.iterator().next();
        return check(orgId, rows);
    }

    /** The check of each kind of operation on the rows found. */
    protected boolean check(Long orgId, DynamicObjectCollection rows) {
        return true;
    }

    public String getAssignQueryCtrlStrategy() {
        return assignQueryCtrlStrategy;
    }

    protected static boolean createdBy(Long orgId, DynamicObject row) {
        return orgId != null && orgId == row.getLong("createorg");
    }
}
