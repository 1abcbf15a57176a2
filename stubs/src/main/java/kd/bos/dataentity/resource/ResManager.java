// Stand-in for the host platform's text resources (not rebuilt): the text of each key in the user's language (the
// texts a run gives), else its default text, formatted with the arguments given.
package kd.bos.dataentity.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResManager {
    private static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    private ResManager() {
    }

    /** Gives the texts of the user's language by key, until the next one. */
    public static void setTexts(Map<String, String> texts) {
        TEXTS.clear();
        TEXTS.putAll(texts);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String resource) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String key, String resource, Object... args) {
        String t = TEXTS.getOrDefault(key, text);
        return args == null || args.length == 0 ? t : String.format(t, args);
    }
}
