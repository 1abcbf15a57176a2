/*
 * Entry points for a Gantt task list form plugin. Each one checks the selection, then asks for
 * confirmation, saves copies, runs a named operation, or opens a follow-up form whose close
 * callback action id the plugin handles on return. Selection checks show a tip and stop when
 * nothing is selected, or when more than one row is selected for the single-task forms. Forms open
 * in add-new status, with one custom parameter carrying a key, a key list, a result or a page id.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.helper.PmtsShowFormHelper;

/**
 * 甘特图任务列表：对所选任务执行操作，并打开操作后续的页面（停工原因、前后置任务、文档、人力资源、进度计划）。
 */
public final class TaskInvokeOperationHelper {
    private static final String TASK = "pmts_task";

    private TaskInvokeOperationHelper() {
    }

    /** 删除前确认，确认后由列表执行删除（回调 selfdelete）。 */
    public static void InvokeDeleteOperation(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        // Nothing is deleted here. The count goes into the prompt, and the deletion itself is left
        // to the plugin's handling of the selfdelete confirm callback.
        if (isSelected(p, tasks)) {
            p.getView().showConfirm(String.format(ResManager.loadKDString("确认删除选中的%s个任务？", "TaskInvokeOperationHelper_0",
                    "mmc-pmts-business"), tasks.size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener("selfdelete", p));
        }
    }

    /** 复制所选任务：新任务按编码规则编号（无规则时沿用原编码），不带前后置关系。 */
    public static void InvokeCopyOperation(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        if (!isSelected(p, tasks)) {
            return;
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject task : tasks) {
            // Each clone gets a code-rule number for the current user's organization, or the
            // source number when the rule gives null, and its status is reset to A.
            DynamicObject copy = OrmUtils.clone(task, false, true);
            String number = CodeRuleServiceHelper.getNumber(TASK, copy, String.valueOf(RequestContext.get().getOrgId()));
            copy.set("number", number == null ? task.getString("number") : number);
            copy.set("status", "A");
            // Predecessor and successor rows are cleared so the copy is not linked into the source
            // task's chain.
            copy.getDynamicObjectCollection("prepositiontaskentry").clear();
            copy.getDynamicObjectCollection("postpositiontaskentry").clear();
            copies.add(copy);
        }
        // All copies go in one save call, after which the list refresh shows them.
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        p.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "TaskInvokeOperationHelper_1", "mmc-pmts-business"));
        p.getView().invokeOperation("refresh");
    }

    /** 前后置任务设置（一个任务）。 */
    public static void InvokePositionEdit(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        showForOne(p, tasks, "pmts_resetrelation", "taskId", "ResetRelation");
    }

    /** 任务文档（一个任务）。 */
    public static void InvokeDocumentEdit(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        showForOne(p, tasks, "pmts_taskdocument", "taskId", "close");
    }

    /** 人力资源分配（所选任务）。 */
    public static void InvokeHsRsAllocation(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        if (isSelected(p, tasks)) {
            List<Object> ids = new ArrayList<>();
            tasks.forEach(t -> ids.add(t.getPkValue()));
            // All selected keys go to the allocation form as one list under taskIds.
            show(p, "pmts_hsrsallocation", "taskIds", ids, "taskcloseback");
        }
    }

    /** 进度刻度：甘特图的时间刻度设置。 */
    public static void InvokeTaskSchedule(AbstractFormPlugin p) {
        // Needs no selection; only the current page id is passed.
        show(p, "pmts_progressscale", "ganttPageId", p.getView().getPageId(), "close");
    }

    /** WBS 的任务进度计划（一个 WBS）。 */
    public static void invokeNewTaskSchedule(AbstractFormPlugin p, DynamicObjectCollection wbs) {
        showForOne(p, wbs, "pmts_taskschedule", "wbsId", "taskcloseback");
    }

    /** 对所选任务执行操作；停工先填写停工原因，快速定义新增 WBS。 */
    public static void InvokeOperation(String opKey, String entity, AbstractFormPlugin p, DynamicObjectCollection tasks) {
        IFormView view = p.getView();
        // Fast define is handled before the selection check, so it works with no task selected.
        if ("fastdefined".equals(opKey)) {
            fastDefined(p);
            return;
        }
        if (!isSelected(p, tasks)) {
            return;
        }
        // Stop is not run as an operation here; it opens the stop reason form with a prepared
        // result instead.
        if ("stoptask".equals(opKey)) {
            stopTask(p, tasks);
            return;
        }
        // Any other key runs as a platform operation on the selected tasks with default options.
        // The result is always shown, and the list is refreshed only on success.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, tasks.toArray(new DynamicObject[0]),
                OperateOption.create());
        view.showOperationResult(result);
        if (result.isSuccess()) {
            view.invokeOperation("refresh");
        }
    }

    /** 已审核的任务才能停工，其余给出错误；有可停工的任务时填写停工原因。 */
    private static void stopTask(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>();
        for (DynamicObject task : tasks) {
            // Only status C can be stopped: with T1 (C) and T2 (A), T1's key goes to the success
            // list and T2 gets an error.
            if ("C".equals(task.getString("status"))) {
                result.getSuccessPkIds().add(task.getPkValue());
            } else {
                errors.add(String.format(ResManager.loadKDString("任务%s需审核后方可停工。", "TaskInvokeOperationHelper_2",
                        "mmc-pmts-business"), task.getString("number")));
                // Each error is kept as text for the summary message and as error info against the
                // task key.
                result.getAllErrorInfo().add(new OperateErrorInfo(task.getPkValue(), errors.get(errors.size() - 1)));
            }
        }
        if (!errors.isEmpty()) {
            result.setMessage(String.join(" ", errors));
        }
        // When no task qualifies, the result is shown as failed and no form opens. When some do,
        // the whole result, errors included, goes to the stop reason form.
        if (result.getSuccessPkIds().isEmpty()) {
            result.setSuccess(false);
            p.getView().showOperationResult(result);
            return;
        }
        show(p, "pmts_stoptask", "opresult", result, "StopReason");
    }

    /** 快速定义：在甘特图过滤的项目下新增 WBS，保存后甘特图刷新（回调 FastDefinded）。 */
    private static void fastDefined(AbstractFormPlugin p) {
        IFormView view = p.getView();
        // The project comes from the Gantt page filter; without one nothing opens.
        Object project = GanttUtils.getFilterValue("projectnum.id", view.getPageId());
        if (project == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择项目。", "TaskInvokeOperationHelper_3", "mmc-pmts-business"));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("entity", "fastdefined");
        params.put("project", project.toString());
        params.put("createorg", String.valueOf(RequestContext.get().getOrgId()));
        params.put("ganttPageId", view.getPageId());
        FormShowParameter parameter = PmtsShowFormHelper.createShowForm("pmts_wbs_insert", OperationStatus.ADDNEW);
        parameter.setCustomParams(params);
        parameter.setCaption("WBS");
        parameter.setCloseCallBack(new CloseCallBack(p, "FastDefinded"));
        view.showForm(parameter);
    }

    private static void showForOne(AbstractFormPlugin p, DynamicObjectCollection objs, String formId, String param, String actionId) {
        // Null, empty and multi-row selections all get the same one-row tip.
        if (objs == null || objs.size() != 1) {
            p.getView().showTipNotification(ResManager.loadKDString("请选择一行任务进行操作。", "TaskInvokeOperationHelper_4",
                    "mmc-pmts-business"));
            return;
        }
        show(p, formId, param, objs.get(0).getPkValue(), actionId);
    }

    private static void show(AbstractFormPlugin p, String formId, String param, Object value, String actionId) {
        FormShowParameter parameter = PmtsShowFormHelper.createShowForm(formId, OperationStatus.ADDNEW);
        parameter.setCustomParam(param, value);
        parameter.setCloseCallBack(new CloseCallBack(p, actionId));
        p.getView().showForm(parameter);
    }

    private static boolean isSelected(AbstractFormPlugin p, DynamicObjectCollection tasks) {
        // A null collection is treated like an empty selection.
        if (tasks == null || tasks.isEmpty()) {
            p.getView().showTipNotification(ResManager.loadKDString("请选择任务。", "TaskInvokeOperationHelper_5", "mmc-pmts-business"));
            return false;
        }
        return true;
    }
}
