/*
 * Starts a background scheduler job that runs process route version initialization for a set of
 * organizations, shows its progress form, and reports the outcome when that form closes.
 * createJobAndLock first marks each organization as running, under a distributed lock per
 * organization, unless the operation key comes from the system parameter switch. It then calls
 * createJob, which packs the organizations, rule id, operation key, app, form and page id into the
 * job parameters read by ExecOldVersionInitTask. When the progress form closes, closedCallBack
 * hands the returned data to handleTaskCallBack, which decodes the task's custom data (msg,
 * msgType, showTime) into a notification on this view.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * 工艺路线版本初始化
 *
 */
public class RouteVersionInitFormPlugin extends AbstractListPlugin {

    /**
     * Used only by handleTaskCallBack, so callback failures are logged rather than shown to the
     * user.
     */
    private static final Log logger = LogFactory.getLog(RouteVersionInitFormPlugin.class);

    public static final String APPNUM = "mmc-fmm-formplugin";

    public void createJob(Set<Long> orgIdSet, String ruleid, String opKey) {

        try {
            String formNum = "";
            // On a list the bill form id is used; on any other view it falls back to the view's
            // entity id.
            if (this.getView() instanceof ListView) {
                formNum = ((ListView) this.getView()).getBillFormId();
            } else {
                formNum = this.getView().getEntityId();
            }
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id is taken from the show parameter first, then from the app that owns the
            // form number, and finally defaults to "fmm".
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                    : this.getView().getFormShowParameter().getAppId();
            appId = StringUtils.isEmpty(appId) ? "fmm" : appId;
            // 组织jobinfo
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            // The job itself always runs under "fmm"; the resolved appId travels only inside
            // params.
            jobInfo.setAppId("fmm");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("fmm-routeversioninit-task-job");
            // 设定任务id，
            String jobId = UUID.randomUUID().toString();
            // A fresh UUID per dispatch, so repeated runs never share a job id.
            jobInfo.setId(jobId);
            // 设定后台执行任务Task类名
            jobInfo.setTaskClassname("kd.mmc.fmm.formplugin.processroute.versiontask.ExecOldVersionInitTask");
            // 设定任务参数
            Map<String, Object> params = new HashMap<>(16);
            params.put("appId", appId);
            params.put("formNum", formNum);
            // ExecOldVersionInitClickTask later uses this page id to find the launching view
            // again.
            params.put("pageId", this.getPageCache().getPageId());
            // The set is stored as an object; the task reads it back through toString and parses
            // it into Long ids.
            params.put("orgids", orgIdSet);
            params.put("ruleid", ruleid);
            params.put("opKey", opKey);

            jobInfo.setParams(params);
            // 设定任务执行完成的回调对象
            CloseCallBack closeCallBack = new CloseCallBack(this, opKey);
            // 进度显示
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("工艺路线版本初始化执行", "RouteVersionInitFormPlugin_02",
                    APPNUM, new Object[0]));
            jobFormInfo.setCloseCallBack(closeCallBack);

            // 背景执行
            jobFormInfo.setCanBackground(true);
            // 终止任务
            jobFormInfo.setCanStop(true);

            // 设定提供动态加载的任务点击任务进度界面的显示页面逻辑，使进度界面可以准实时的反馈处理进度
            jobFormInfo
                    .setClickClassName("kd.mmc.fmm.formplugin.processroute.versiontask.ExecOldVersionInitClickTask");

            // 派发异步任务，加载任务进度页面
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {

            // Any failure while building or dispatching is rethrown as a business exception with
            // code "0" and the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        handleTaskCallBack(closedCallBackEvent.getReturnData());
    }

    /**
     * 任务完成后，客户端反馈回调接口
     *
     * @param returnData
     */
    public void handleTaskCallBack(Object returnData) {
        try {
            // Each guard returns silently: the data is not a map, "taskinfo" is missing or blank,
            // or the task has not ended yet.
            if (!(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> result = (Map<String, Object>)returnData;
            if (!result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String)result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (!taskInfo.isTaskEnd()) {
                return;
            }
            String data = taskInfo.getData();
            // This map is the one built by the task's wrapFeedBack, carrying msg, msgType and, for
            // success, showTime.
            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
            IFormView view = this.getView();
            String msg = String.valueOf(dataMap.get("msg"));
            // String.valueOf turns a missing key into "null", which matches no case and so shows
            // nothing.
            String msgType = String.valueOf(dataMap.get("msgType"));
            switch (msgType) {
                case "errorNotice":
                    view.showErrorNotification(msg);
                    break;
                case "successNotice":
                    // The task sends 3000 here for its success notice, in milliseconds.
                    Integer showTime = (Integer)dataMap.get("showTime");
                    view.showSuccessNotification(msg, showTime);
                    break;
                case "showMess":
                    // After showing the message, control falls into default, which does nothing
                    // more.
                    view.showMessage(msg);
                default:
                    break;

            }

        } catch (Exception e) {
            logger.warn("RouteVersionInitFormPlugin.handleTaskCallBack error", e);
        }
    }

    public void createJobAndLock(Set<Long> orgIdSet, String ruleid, String opKey) {
        // Locking and the running flag are skipped when isFromSysParamOpen reports the operation
        // came from the system parameter path.
        if (!RouteOldVsersionInitUtils.isFromSysParamOpen(opKey)) {
            String lockMsg = ResManager.loadKDString("工艺路线版本初始化操作锁", "RouteVersionInitFormPlugin_01",
                    APPNUM, new Object[0]);
            for (Long bizOrgId : orgIdSet) {
                // 新增锁，针对每个组织，防止并发操作。
                String lockKey = bizOrgId + "_rtversion_init";
                DLock lock = DLock.create(lockKey, lockMsg);
                lock.lock();
                try {
                    // The lock guards only the flag update and is released in finally, before the
                    // next organization and before the job is dispatched.
                    RouteOldVsersionInitUtils.setInitRunning(bizOrgId);
                } finally {
                    lock.unlock();
                }
            }
        }
        createJob(orgIdSet, ruleid, opKey);

    }

}
