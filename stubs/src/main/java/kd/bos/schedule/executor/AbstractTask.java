// Stand-in for the host platform's background task base (not rebuilt): the task's progress and custom data go
// to its task state.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Host;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(percent);
        taskInfo.setDesc(desc);
        Host.log("progress " + percent + " " + desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(SerializationUtils.toJsonString(data));
    }
}
