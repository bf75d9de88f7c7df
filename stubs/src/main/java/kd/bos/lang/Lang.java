/* Stand-in for the platform's kd.bos.lang.Lang: the languages texts are kept in. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        return defaultLang();
    }
}
