/*
 * Runs the "versioninit" list operation as a chain of modal dialogs and callbacks. The operation
 * opens an organization picker seeded with the current business org, and its result is turned into
 * an org id set. checkData then splits that set into orgs that may be initialized and orgs already
 * finished or running. If some orgs are blocked, the user must confirm, and the usable set is kept
 * in the page cache between callbacks. The usable orgs are then passed to a version-rule dialog,
 * and its returned rule id and org ids go to dealInitData, which calls the inherited
 * createJobAndLock.
 */
package kd.mmc.fmm.formplugin.processroute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;

/**
 * @Description: 老版本升级
 */
public class ProcessRouteVersionInitListPlugin extends RouteVersionInitFormPlugin {

    /**
     * Operation key that starts the flow; it is also the opKey handed to dealInitData and
     * checkData.
     */
    private final static String OP_INIT = "versioninit";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Other operation keys get only the superclass handling.
        if (OP_INIT.equals(operateKey)) {
            // 业务组织
            Long bizOrgId = getBizOrgId();
            // 打开组织选择界面
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("pdm_routeversionorgsel");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "versioninit_selectorg" routes the picker's result to the first branch
            // of closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, "versioninit_selectorg"));
            Map<String, Object> params = new HashMap<>(16);
            // The org id is sent as a string, with "0" when there is none, so the parameter is
            // never null.
            params.put("bizorgid", bizOrgId == null ? "0" : String.valueOf(bizOrgId));
            fsp.setCustomParams(params);
            getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if ("versioninit_selectorg".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) args.getReturnData();
            if (data != null) {
                String isAllOrg = (String) data.get("isallorg");
                String selectOrgids = (String) data.get("selectorgids");
                // A cancelled or incomplete picker result ends the flow silently.
                if (isAllOrg == null || "".equals(isAllOrg) || selectOrgids == null) {
                    return;
                }
                Set<Long> orgIdSet = RouteOldVsersionInitUtils.getOrgIdSet(isAllOrg, selectOrgids);
                if (orgIdSet == null || orgIdSet.isEmpty()) {
                    // A message is shown and nothing more happens when the picker result resolves
                    // to no org ids.
                    getView().showTipNotification(ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u4e1a\u52a1\u7ec4\u7ec7\u6570\u636e\uff0c\u65e0\u6cd5\u8fdb\u884c\u521d\u59cb\u5316\u3002", "ProcessRouteVersionInitListPlugin_01", "mmc-fmm-formplugin"));
                    return;
                }

                Set<Long> newOrgIdSet = new HashSet<>(16);
                // checkData returns the blocking message and, as a side effect, fills newOrgIdSet
                // with the orgs still open for initialization.
                String checkMsg = checkData(orgIdSet, newOrgIdSet, actionId);
                // If the picked orgs are 1, 2 and 3, org 1 is finished and org 2 is running,
                // newOrgIdSet is {3} and the confirm branch runs. If all three were blocked, only
                // the tip is shown.
                if (newOrgIdSet.isEmpty()) {
                    // 所有组织均已完成初始化或正在执行，进行提示，不处理数据
                    if (!StringUtils.isEmpty(checkMsg)) {
                        getView().showTipNotification(checkMsg);
                        return;
                    }
                } else {
                    // 存在可初始化的组织
                    if (!StringUtils.isEmpty(checkMsg)) {
                        // 部分组织不可初始化，提示是否继续
                        getPageCache().put("newOrgIdSet", newOrgIdSet.toString());
                        // The answer comes back later in confirmCallBack, so the usable set is
                        // cached as its Set.toString form, for example "[3]".
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("sureorgdatas", this);
                        String msg = String.format(ResManager.loadKDString("%1$s \u7ee7\u7eed\u5bf9\u5176\u4ed6\u7ec4\u7ec7\u8fdb\u884c\u521d\u59cb\u5316\u64cd\u4f5c\u5417\uff1f",
                                "ProcessRouteVersionInitListPlugin_04", "mmc-fmm-formplugin"), checkMsg);
                        getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                        return;
                    } else {
                        // 所有组织均可初始化
                        openVersionRuleF7(newOrgIdSet.toString());
                        return;
                    }
                }
            }
        }
        // Result of the version-rule dialog: the chosen rule id and the org id string are handed
        // to dealInitData to create the job.
        if ("pdm_routeversionsel".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) args.getReturnData();
            if (data != null) {
                String ruleid = (String) data.get("ruleid");
                String orgids = (String) data.get("orgids");
                dealInitData(RouteOldVsersionInitUtils.ParseStringToLongSet(orgids), ruleid, OP_INIT);
            }
        }
    }

    /**
     * @Description: 打开版本规则F7
     */
    public void openVersionRuleF7(String orgIds) {
        // orgIds is passed through unchanged as the "orgids" custom parameter. When it comes from
        // newOrgIdSet, it has the bracketed Set.toString form.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pdm_routeversionsel");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the form id, and closedCallBack matches on it.
        fsp.setCloseCallBack(new CloseCallBack(this, "pdm_routeversionsel"));
        Map<String, Object> params = new HashMap<>(16);
        params.put("orgids", orgIds);
        fsp.setCustomParams(params);

        getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);
        String callBackId = args.getCallBackId();
        if ("sureorgdatas".equals(callBackId)) {
            MessageBoxResult result = args.getResult();
            // Any answer other than Yes ends the flow without opening the rule dialog.
            if (MessageBoxResult.Yes.equals(result)) {
                String newOrgIdSet = getPageCache().get("newOrgIdSet");
                openVersionRuleF7(newOrgIdSet);
            }
        }
    }

    /**
     * @Description: 老版本升级校验
     */
    public String checkData(Set<Long> orgIdSet, Set<Long> newOrgIdSet, String opKey) {
        // The two message parts are appended in order, finished first and then running, with no
        // separator. An org found in both sets adds its name to both parts.
        StringBuilder checkMsg = new StringBuilder();

        // 已完成初始化、正在执行的业务组织集合
        Set<Long> orgIdSetA = RouteOldVsersionInitUtils.getEndInitStatusOrgId(orgIdSet);
        Set<Long> orgIdSetB = RouteOldVsersionInitUtils.getIsRunningStatusOrgId(orgIdSet);

        if (!orgIdSetA.isEmpty()) {
            String orgNames = RouteOldVsersionInitUtils.getOrgNames(orgIdSetA);
            checkMsg.append(String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%1$s\u201d\u5df2\u5b8c\u6210\u521d\u59cb\u5316\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u6267\u884c\u3002", "ProcessRouteVersionInitListPlugin_02", "mmc-fmm-formplugin"), orgNames));
        }
        if (!orgIdSetB.isEmpty()) {
            String orgNames = RouteOldVsersionInitUtils.getOrgNames(orgIdSetB);
            checkMsg.append(String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%1$s\u201d\u5df2\u5728\u6267\u884c\u4e2d\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u64cd\u4f5c\u3002", "ProcessRouteVersionInitListPlugin_03", "mmc-fmm-formplugin"), orgNames));
        }
        // Only ids found in neither status set are copied into the caller's newOrgIdSet. An empty
        // result string means no org was blocked.
        for (Long id : orgIdSet) {
            if (!orgIdSetA.contains(id) && !orgIdSetB.contains(id)) {
                newOrgIdSet.add(id);
            }
        }
        return checkMsg.toString();
    }

    /**
     * @Description: 老版本升级数据初始化
     */
    public void dealInitData(Set<Long> orgIdSet, String ruleid, String opKey) {
        // 创建初始化任务并加锁
        createJobAndLock(orgIdSet, ruleid, opKey);
    }

    /**
     * @Description: 创建组织
     */
    private Long getBizOrgId() {
        // The business org id comes from the "createOrg" entry of the page cache.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String createOrg = pageCache.get("createOrg");
        return Long.parseLong(createOrg);
    }

}
