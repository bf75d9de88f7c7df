/* Stand-in for the platform's kd.bos.util.RevProxyUtil: URL helpers behind a reverse proxy. */
package kd.bos.util;

public class RevProxyUtil {

    private RevProxyUtil() {
    }

    /** The URL with a trailing slash. */
    public static String addSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }
}
