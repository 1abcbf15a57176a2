/*
 * Before the save transaction, builds a successor graph over all tasks of the projects being
 * saved, with the edited tasks replacing their stored copies, and cancels the save when successors
 * lead from a saved task back to itself. addLinks turns predecessor and successor rows into edges
 * and records task numbers. loops then runs a depth-first search that leaves the cycle in the path
 * list for the message.
 */
package kd.pmc.pmts.opplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务保存：前后置任务不能构成循环引用，否则不保存并给出引用路径。
 */
public class TaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<Object, DynamicObject> tasks = new HashMap<>();
        Map<Object, String> numbers = new HashMap<>();
        Set<Object> projects = new LinkedHashSet<>();
        for (DynamicObject task : e.getDataEntities()) {
            projects.add(task.getDynamicObject("projectnum") == null ? 0L : task.getDynamicObject("projectnum").getPkValue());
        }
        for (DynamicObject task : BusinessDataServiceHelper.load("pmts_task", "id,number,prepositiontaskentry,postpositiontaskentry",
                new QFilter("projectnum", "in", projects).toArray())) {
            tasks.put(task.getPkValue(), task);
        }
        // Saved tasks go in after the stored ones, so their edited rows replace the stored rows
        // for the same id.
        for (DynamicObject task : e.getDataEntities()) {
            tasks.put(task.getPkValue(), task);
        }
        Map<Object, Set<Object>> next = new HashMap<>();
        // A link recorded on either task counts; the set drops the duplicate when both tasks
        // record it.
        tasks.values().forEach(task -> addLinks(task, next, numbers));
        for (DynamicObject task : e.getDataEntities()) {
            List<Object> path = new ArrayList<>();
            path.add(task.getPkValue());
            // A fresh seen set for each saved task checks each one on its own; the first cycle
            // found cancels the whole save.
            if (loops(task.getPkValue(), next, path, new HashSet<>())) {
                List<String> names = new ArrayList<>();
                // Ids become task numbers, e.g. T1->T2->T3->T1 when T1 leads to T2, T2 to T3 and
                // T3 back to T1.
                path.forEach(id -> names.add(numbers.get(id)));
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("存在循环引用，引用路径为", "TaskSaveOp_0", "mmc-pmts-opplugin")
                        + "：" + String.join("->", names));
                return;
            }
        }
    }

    /** 前置任务指向本任务，本任务指向后置任务。 */
    private static void addLinks(DynamicObject task, Map<Object, Set<Object>> next, Map<Object, String> numbers) {
        numbers.put(task.getPkValue(), task.getString("number"));
        for (DynamicObject row : task.getDynamicObjectCollection("prepositiontaskentry")) {
            DynamicObject pre = row.getDynamicObject("prepositiontask");
            if (pre != null) {
                numbers.putIfAbsent(pre.getPkValue(), pre.getString("number"));
                // A predecessor row on task B naming A gives the edge A to B; a successor row on A
                // naming C gives the edge A to C.
                next.computeIfAbsent(pre.getPkValue(), k -> new LinkedHashSet<>()).add(task.getPkValue());
            }
        }
        for (DynamicObject row : task.getDynamicObjectCollection("postpositiontaskentry")) {
            DynamicObject post = row.getDynamicObject("postpositiontask");
            if (post != null) {
                numbers.putIfAbsent(post.getPkValue(), post.getString("number"));
                next.computeIfAbsent(task.getPkValue(), k -> new LinkedHashSet<>()).add(post.getPkValue());
            }
        }
    }

    /** 沿后继走回起点时为循环，路径留在 path 中；已走过的任务不再走。 */
    private static boolean loops(Object at, Map<Object, Set<Object>> next, List<Object> path, Set<Object> seen) {
        for (Object to : next.getOrDefault(at, Set.of())) {
            // Reaching the start closes the cycle, and the start is appended again so the path
            // begins and ends with it; a task linked to itself gives that task twice.
            if (to.equals(path.get(0))) {
                path.add(to);
                return true;
            }
            // Each task is explored once per search, because a task already explored without
            // reaching the start can't reach it later.
            if (seen.add(to)) {
                path.add(to);
                if (loops(to, next, path, seen)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }
}
