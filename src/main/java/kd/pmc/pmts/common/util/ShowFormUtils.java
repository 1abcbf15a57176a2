/*
 * Builds bill show parameters and checks a user's modify permission on an entity in an
 * organization, reporting a denial on the given view.
 */
package kd.pmc.pmts.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 打开单据及功能权限校验。
 */
public final class ShowFormUtils {
    /** 修改权限项 */
    private static final String PERM_MODIFY = "4715a0df000000ac";

    private ShowFormUtils() {
    }

    /**
     * Puts each argument into a fresh parameter, with the show type going on its open style; no
     * argument is checked.
     */
    public static BillShowParameter assembleShowBillParam(String formId, Object pkId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /**
     * 用户在组织下是否有实体的修改权限，组织为空时取页面缓存的创建组织；无权限时提示。
     */
    public static boolean isPermission(String entity, long userId, long orgId, String createOrg, IFormView view) {
        // Org 0 with a non-blank createOrg uses the parsed createOrg, e.g. orgId 0 and "1001"
        // checks org 1001; a non-numeric createOrg throws NumberFormatException.
        long org = orgId == 0L && StringUtils.isNotBlank(createOrg) ? Long.parseLong(createOrg) : orgId;
        // Only a result of exactly 1 counts as allowed; the check is made on the org dimension of
        // the pmts app.
        if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", org, "pmts", entity, PERM_MODIFY) == 1) {
            return true;
        }
        view.showErrorNotification(String.format(ResManager.loadKDString("无“%s”的修改权限，请联系管理员。", "ShowFormUtils_0",
                "mmc-fmm-common"), MetadataServiceHelper.getDataEntityType(entity).getDisplayName()));
        return false;
    }
}
