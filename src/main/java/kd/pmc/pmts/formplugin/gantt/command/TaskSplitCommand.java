/*
 * Gantt command "copy" opens the task-split form for the selected pmts_task, but only after checks
 * on the task. It loads planned duration, planned dates, scheduletype and finish percent. It
 * rejects zero-duration tasks, tasks missing either planned date, fully finished tasks, and
 * milestones, each with a tip notification. Project tasks, scheduletype "1", open
 * pmts_task_subsection modally on the same primary key. Closing that form triggers closedCallBack,
 * which runs the view's refresh operation.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import java.math.BigDecimal;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskSplitCommand extends AbstractGanttCommand implements ICloseCallBack {

    /**
     * This is the action key given to the split form's close callback. closedCallBack refreshes
     * regardless of key.
     */
    private static final String TASKSPLIT = "tasksplit";

    @Override
    public void execute(GanttCommandContext ctx) {
        GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
        // The row's objId must be a numeric string, or parseLong throws before any check runs.
        showTaskSplitForm(ctx.getView(), Long.parseLong(rowModel.getObjId()));
    }

    private void showTaskSplitForm(IFormView view, Long id) {
        DynamicObject dynObj = QueryServiceHelper.queryOne("pmts_task",
                "plantime,planstartdate,planenddate,scheduletype,finishpercent",
                new QFilter("id", "=", id).toArray());
        BigDecimal plantime = dynObj.getBigDecimal("plantime");
        // compareTo ignores scale, so a planned time of 0.00 also counts as no duration. This
        // check comes before the date check.
        if (plantime.compareTo(BigDecimal.ZERO)==0) {
            view.showTipNotification(ResManager.loadKDString("无工期任务无需拆分。", "TaskSplitCommand_1",
                    "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        if (dynObj.getDate("planstartdate") != null && dynObj.getDate("planenddate") != null) {
            BigDecimal finishpercent = dynObj.getBigDecimal("finishpercent");
            // Finish percent is compared at scale-free equality, so 100.00 counts as complete but
            // 99.5 does not.
            if (finishpercent.compareTo(new BigDecimal(100))==0){
                view.showTipNotification(ResManager.loadKDString("任务实际进度已完成，无需拆分。","TaskSplitCommand_3",
                        "mmc-fmm-formplugin", new Object[0]));
                return;
            }
            String scheduletype = dynObj.getString("scheduletype");
            // Only "1" opens the split form and only "3" shows the milestone tip. Any other
            // scheduletype ends silently.
            if (StringUtils.equals(scheduletype, "1")) {
                // 项目任务
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("pmts_task_subsection");
                showParameter.setPkId(id);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), TASKSPLIT));
                view.showForm(showParameter);
            } else if (StringUtils.equals(scheduletype, "3")) {
                // 里程碑
                view.showTipNotification(ResManager.loadKDString("里程碑无需拆分。", "TaskSplitCommand_4",
                        "mmc-fmm-formplugin", new Object[0]));
                return;
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("任务的计划开始时间或计划完成时间为空，无法拆分。", "TaskSplitCommand_2",
                    "mmc-fmm-formplugin", new Object[0]));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The refresh operation reloads the list so the split results appear on the gantt.
        closedCallBackEvent.getView().invokeOperation("refresh");
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("任务拆分", "TaskSplitCommand_0", "mmc-fmm-formplugin", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        // The command number "copy" is the key the gantt framework dispatches to this command,
        // unrelated to the split logic.
        return "copy";
    }
}
