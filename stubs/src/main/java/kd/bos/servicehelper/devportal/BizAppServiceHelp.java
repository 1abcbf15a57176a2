// Stand-in for the host platform's app service (not rebuilt): a form's app from its metadata.
package kd.bos.servicehelper.devportal;

import kd.bos.standin.Meta;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNum) {
        Meta.Form f = Meta.form(formNum);
        return f == null ? null : f.appId;
    }
}
