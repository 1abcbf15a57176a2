/*
 * Inside the operation transaction, looks up the operation key in a fixed table of field and
 * value, sets that field on each task, adds the stop reason and time for stoptask, and saves all
 * tasks.
 */
package kd.pmc.pmts.opplugin.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务状态操作：开始/取消开始、完成（进度 100）/取消完成、停工（记下停工原因与时间）/复工、发布/取消发布、确认/取消确认。
 */
public class TaskStateOp extends AbstractOperationServicePlugIn {
    /** 操作 -> 所改字段及其值。 */
    private static final Map<String, Object[]> STATES = Map.of(
            "start", new Object[] {"isstart", true}, "unstart", new Object[] {"isstart", false},
            "done", new Object[] {"finishpercent", BigDecimal.valueOf(100)}, "undone", new Object[] {"finishpercent", BigDecimal.ZERO},
            "stoptask", new Object[] {"isstop", true}, "restarttask", new Object[] {"isstop", false},
            "release", new Object[] {"isrelease", true}, "unrelease", new Object[] {"isrelease", false},
            "confirm", new Object[] {"isconfirm", true}, "unconfirm", new Object[] {"isconfirm", false});

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // For example, done gives finishpercent 100 and restarttask gives isstop false; a key
        // missing from the table gives null.
        Object[] state = STATES.get(e.getOperationKey());
        for (DynamicObject task : e.getDataEntities()) {
            task.set((String) state[0], state[1]);
            // Only stoptask sets the reason and time; restarttask clears isstop but leaves the
            // earlier reason and time in place.
            if ("stoptask".equals(e.getOperationKey())) {
                // 停工界面传入的停工原因与停工时间（时间为 JSON）
                task.set("stopreason", getOption().getVariableValue("stopreason", null));
                task.set("stoptime", SerializationUtils.fromJsonString(getOption().getVariableValue("stoptime", null), Date.class));
            }
        }
        // Saving happens once, after every task has its field set.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
