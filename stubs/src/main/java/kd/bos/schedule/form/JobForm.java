// Stand-in for the host platform's background job dispatch (not rebuilt): the job's click handler opens the
// progress page, the task class runs on a real executor, and the progress page hands the ended task to the
// caller's close callback.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;

public final class JobForm {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job");
        t.setDaemon(true);
        return t;
    });

    private JobForm() {
    }

    @SuppressWarnings("unchecked")
    public static void dispatch(JobFormInfo info, IFormView view) throws Exception {
        JobInfo job = info.getJobInfo();
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(job.getId());
        String progressPageId = showProgress(info, view, task);
        AbstractTask t = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        t.setTaskInfo(task);
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(job.getParams()), Map.class);
        try {
            EXECUTOR.submit(() -> {
                t.execute(RequestContext.get(), params);
                return null;
            }).get();
            task.setStatus("COMPLETED");
        } catch (ExecutionException e) {
            task.setStatus("FAILED");
            task.setDesc(e.getCause().getMessage());
        }
        IFormView progress = progressPageId == null ? null : view.getView(progressPageId);
        if (progress != null) {
            progress.returnDataToParent(Map.of("taskinfo", SerializationUtils.toJsonString(task)));
            progress.close();
        }
    }

    /** The progress page, opened by the job's click handler. */
    private static String showProgress(JobFormInfo info, IFormView view, TaskInfo task) throws Exception {
        MyTaskClick click = (MyTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
        click.init(info, view, task);
        click.click(new ClickEventArgs());
        return click.getProgressPageId();
    }
}
