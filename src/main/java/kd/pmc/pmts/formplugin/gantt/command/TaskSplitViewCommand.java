/*
 * Opens the task split form pmts_task_subsection for the clicked Gantt row, read-only and modal,
 * from the current view.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;

/**
 * 历史版本的任务拆分查看：只读打开任务拆分。
 */
public class TaskSplitViewCommand extends AbstractGanttCommand {

    public static LocaleString getName() {
        return ResManager.getLocaleString("任务拆分查看", "TaskSplitViewCommand_0", "mmc-fmm-formplugin");
    }

    @Override
    public void execute(GanttCommandContext ctx) {
        // The row comes from the filter argument's JSON; its object id must be a numeric string,
        // since it is parsed to a long key.
        GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmts_task_subsection");
        showParameter.setPkId(Long.parseLong(rowModel.getObjId()));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        ctx.getView().showForm(showParameter);
    }

    @Override
    public String getCommondName() {
        // The label shown for the command is the same localized text that getName exposes
        // statically.
        return getName().toString();
    }

    @Override
    public String getCommondNumber() {
        return "tasksplitview";
    }
}
