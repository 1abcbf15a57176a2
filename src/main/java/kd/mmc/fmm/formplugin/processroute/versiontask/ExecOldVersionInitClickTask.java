/*
 * Handles a click on the background task entry for the route version initialization job. If the
 * task has finished, it asks the framework to clear the entry. Otherwise it reopens the modal
 * progress form on the page that started the job. It finds that page through the "pageId"
 * parameter, and if the page is gone it shows a message instead.
 */
package kd.mmc.fmm.formplugin.processroute.versiontask;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;

/**
 * 点击稍后执行处理进度
 *
 */
public class ExecOldVersionInitClickTask extends MyTaskClick {

    /**
     * Resource project name used when loading the localized texts.
     */
    private static final String APPPARAM = "mmc-fmm-formplugin";

    @Override
    public void click(ClickEventArgs e) {

        // Current task state, used below to choose between clearing the entry and showing
        // progress.
        TaskInfo taskInfo = queryTask();

        // 当前任务界面
        IFormView parentView = null;
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (null != jobFormInfo) {
            JobInfo jobInfo = jobFormInfo.getJobInfo();
            if (null != jobInfo) {
                Map<String, Object> params = jobInfo.getParams();
                if (null != params && !params.isEmpty()) {
                    // The "pageId" comes from RouteVersionInitFormPlugin.createJob; if any link in
                    // this chain is null, parentView stays null.
                    Object pageIdObj = params.get("pageId");
                    if (null != pageIdObj) {
                        String pageId = (String)params.get("pageId");
                        // Looks the launching page up in the current session without loading its
                        // plugins.
                        parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
                    }
                }

            }
        }

        // 如果任务已经结束，需要告诉插件清除任务
        if (taskInfo.isTaskEnd()) {

            // A finished task needs no progress form; the entry is removed instead.
            e.setClearTask(true);

        } else {

            if (parentView == null) {
                this.getMainView()
                        .showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "ExecOldVersionInitClickTask_01",
                                APPPARAM, new Object[0]));
            } else {
                this.showProgressForm(parentView);
            }
        }
    }

    private void showProgressForm(IFormView view) {
        // Prevents a second progress form when one is already open.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The caption set by the launching plugin is reused, with a generic text as fallback
            // when it is blank.
            String caption = this.getJobFormInfo().getCaption();
            if (StringUtils.isBlank(caption)) {
                showParameter.setCaption(ResManager.loadKDString("异步任务的执行", "ExecOldVersionInitClickTask_02",
                        APPPARAM, new Object[0]));

            } else {
                showParameter.setCaption(caption);
            }

            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            // The whole JobFormInfo and the task id are passed as JSON so the progress form can
            // follow the same task.
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            // Reusing the original close callback makes closing this form reach
            // RouteVersionInitFormPlugin.closedCallBack, just like the first progress form.
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            // The form is opened on parentView rather than the view handling the click, so the
            // main view sends that view's action to the client.
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
