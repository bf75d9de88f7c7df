/* Stand-in for the platform's kd.bos.lang.Lang: the languages texts are kept in; the current one is
 * the request's. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null ? defaultLang() : rc.getLang();
    }
}
