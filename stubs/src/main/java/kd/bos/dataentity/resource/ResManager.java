// Stand-in for the host platform's text resources (not rebuilt): the default text of each key, formatted with
// the arguments given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String resource) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
