// Small working replacement of the maker's gantt framework: the plug-in a gantt command adds to a bill it shows
// read-only: it hides the page's modify actions and refuses the operations that change data.
package kd.bd.mpdm.formplugin.gantt;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RemoveModifyPlugin extends AbstractFormPlugin {
    private static final List<String> MODIFY_TYPES = List.of("save", "submit", "audit", "unsubmit", "unaudit", "delete",
            "new", "newentry", "insertentry", "deleteentry");

    @Override
    public void afterBindData(EventObject e) {
        getView().setVisible(false, "bar_new", "bar_modify", "bar_save", "bar_submit", "bar_unsubmit", "bar_audit",
                "bar_unaudit", "bar_del");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if (MODIFY_TYPES.contains(((FormOperate) e.getSource()).getType().split(":")[0])) {
            e.setCancel(true);
            e.setCancelMessage("查看状态下不能修改数据。");
        }
    }
}
