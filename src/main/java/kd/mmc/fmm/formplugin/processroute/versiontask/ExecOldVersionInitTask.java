/*
 * Runs process route version initialization in the scheduler, one organization at a time, and
 * reports progress and the final result. Progress goes to 10 at start, rises through
 * per-organization steps capped at 80, and reaches 98 once everything has succeeded. Error texts
 * returned by the business call are collected across all organizations and raised together at the
 * end. The final notice is sent as custom data that RouteVersionInitFormPlugin.handleTaskCallBack
 * turns into a notification.
 */
package kd.mmc.fmm.formplugin.processroute.versiontask;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.fmm.business.route.RouteOldVersionInitBusiness;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * 工艺路线新旧版本初始化
 *
 */
public class ExecOldVersionInitTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ExecOldVersionInitTask.class);

    private static final String APPPARAM = "mmc-fmm-formplugin";

    /**
     * Progress budget shared across all organizations; together with the 10 at start, they stay
     * below the 98 final step.
     */
    private static final BigDecimal ALLSTEP = new BigDecimal("80");

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("工艺路线新旧版本初始化已经进入任务执行环节，开始执行任务", "ExecOldVersionInitTask_01",
                APPPARAM, new Object[0]);
        this.feedbackProgress(10, desc, null);
        try {
            // loopExecData either returns true or throws, so 98 is reported only after every
            // organization has been processed with no errors.
            boolean isok = loopExecData(rc, params);
            if (isok) {
                this.feedbackProgress(98,
                        ResManager.loadKDString("版本初始化执行完毕，请等待页面加载...", "ExecOldVersionInitTask_02",
                                APPPARAM, new Object[0]),
                        null);
            }
        } catch (Exception e) {
            log.warn("ExecResourceCheckTask.execute error", e);
            // Any failure, including the combined organization errors, becomes an errorNotice
            // whose text is the localized prefix plus the exception message, with no showTime.
            this.wrapFeedBack(false, "errorNotice",
                    ResManager.loadKDString("版本初始化发生失败或终止操作:", "ExecOldVersionInitTask_03",
                            APPPARAM, new Object[0]) + e.getMessage(),
                    null);
        }
    }

    public Set<Long> getOrgIdSet(Map<String, Object> params) throws KDException {
        // The plugin stored a Set, so its string form is parsed back into Long ids here.
        String orgids = params.get("orgids").toString();
        return RouteOldVsersionInitUtils.ParseStringToLongSet(orgids);
    }

    /**
     * Splits the 80 points evenly: 3 orgs gives 80/3 = 26.67, truncated to 26; 200 orgs gives 0.4,
     * truncated to 0 and raised to 1; 0 orgs gives 80.
     */
    public int getOneStepCount(int allSize) {
        if (allSize <= 0) {
            return ALLSTEP.intValue();
        }
        int oneStep = ALLSTEP.divide(new BigDecimal(allSize + ""), new MathContext(10)).intValue();
        return oneStep == 0 ? 1 : oneStep;

    }

    /**
     * Progress for the n-th organization is n times the step, capped at 80; for example, 3 orgs
     * give 26, 52 and 78, and with 200 orgs the 81st already shows 80.
     */
    public int getCurrentSetp(int currentSeq, int oneStepCount) {
        BigDecimal step = new BigDecimal(currentSeq + "").multiply(new BigDecimal(oneStepCount + ""));
        return step.compareTo(ALLSTEP) > 0 ? ALLSTEP.intValue() : step.intValue();
    }

    public boolean loopExecData(RequestContext rc, Map<String, Object> params) throws KDException {

        Set<Long> orgIds = getOrgIdSet(params);
        String opKey = params.get("opKey").toString();
        String ruleid = params.get("ruleid").toString();
        int size = 0;
        int oneStepCount = getOneStepCount(orgIds.size());
        StringBuilder allErrorMsg = new StringBuilder();
        for (Long orgId : orgIds) {
            ++size;
            int currentSetp = getCurrentSetp(size, oneStepCount);

            String currentDesc = String.format(ResManager.loadKDString("正在处理组织：%1$s。", "ExecOldVersionInitTask_05",
                    APPPARAM, new Object[0]), RouteOldVsersionInitUtils.getOrgName(orgId));
            this.feedbackProgress(currentSetp, currentDesc, null);
            // A new business object per organization, with its own exec call for that org, rule
            // and operation key.
            RouteOldVersionInitBusiness imp = new RouteOldVersionInitBusiness();
            String errorMsg = imp.exec(orgId, ruleid, opKey);
            // A null or empty result means the organization succeeded; any other text is appended
            // directly, without a separator.
            if (errorMsg != null && !"".equals(errorMsg)) {
                allErrorMsg.append(errorMsg);
            }
        }
        // Collected errors are thrown as one KDBizException, which execute catches and reports as
        // an errorNotice.
        if (allErrorMsg.length() > 1) {
            throw new kd.bos.exception.KDBizException(allErrorMsg.toString());
        } else {
            // The success notice is shown for 3000 ms by the plugin's callback.
            this.wrapFeedBack(true, "successNotice",
                    ResManager.loadKDString("执行完毕", "ExecOldVersionInitTask_04", APPPARAM, new Object[0]),
                    3000);
            return true;
        }

    }

    /**
     * Builds the map that handleTaskCallBack reads and sends it through feedbackCustomdata;
     * showTime is left out when null.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }

        this.feedbackCustomdata(result);
    }
}
