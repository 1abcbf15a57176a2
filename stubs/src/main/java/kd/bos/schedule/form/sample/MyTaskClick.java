// Stand-in for the host platform's handler of a click on a background task (not rebuilt): the task, its job
// and the page that started it.
package kd.bos.schedule.form.sample;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class MyTaskClick {
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private TaskInfo task;
    private String progressPageId;

    /** The host hands the handler its job, the page that started it and the task. */
    public void init(JobFormInfo jobFormInfo, IFormView mainView, TaskInfo task) {
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.task = task;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return task;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public String getTaskId() {
        return task.getId();
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    public boolean isExistProgressForm() {
        IFormView v = progressPageId == null ? null : mainView.getView(progressPageId);
        return v instanceof FormView && !((FormView) v).isClosed();
    }
}
