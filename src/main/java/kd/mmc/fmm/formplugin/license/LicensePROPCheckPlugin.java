/*
 * Keeps a list form from opening unless the current user is licensed for the "prop" app and the
 * list's bill form; otherwise opening is cancelled with the license check's message and form.
 */
package kd.mmc.fmm.formplugin.license;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class LicensePROPCheckPlugin extends AbstractListPlugin {
    public LicensePROPCheckPlugin() {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        // The cast requires the plugin to be attached to a list form.
        ListShowParameter ls = (ListShowParameter)e.getFormShowParameter();
        LicenseCheckResult lr = this.checkLicense("prop", ls.getBillFormId());
        if (!lr.getHasLicense()) {
            // All three cancel settings come from the same check result.
            e.setCancel(true);
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
        }

    }

    /**
     * Looks up the app by its code and passes that app's id, the business object id and the
     * current user's id to the license service.
     */
    private LicenseCheckResult checkLicense(String bizAppId, String bizObjID) {
        //getAppInfo获取应用信息
        AppInfo info = AppMetadataCache.getAppInfo(bizAppId);
        //通过checkByAppAndBizObj接口进行应用是否申请授权的校验
        LicenseCheckResult lr = LicenseServiceHelper.checkByAppAndBizObj(info.getId(), bizObjID, UserServiceHelper.getCurrentUserId());
        return lr;
    }
}
