// Stand-in for the host platform's application metadata cache (not rebuilt): an app's id is its number.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String number) {
        return new AppInfo(number, number);
    }
}
