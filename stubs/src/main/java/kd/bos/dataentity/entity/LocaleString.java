// Stand-in for the host platform's multilingual text (not rebuilt): one text per language, zh_CN by default.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(DEFAULT);
        return v == null ? "" : v;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
