// Stand-in for the host platform's licence server (not rebuilt): it always refuses, there is no licence here.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        // Always a refusal, whatever the user; the platform grants where a licence covers the app.
        return new LicenseCheckResult(false, "应用" + appId + "未获得许可，无法使用" + bizObjId + "。", null);
    }
}
