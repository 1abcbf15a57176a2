// Stand-in for the host platform's language of the request (not rebuilt).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
