/* Stand-in for the platform's kd.bos.entity.cache.CacheKeyUtil: parts of cache keys. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** The current account, which prefixes the keys of shared caches. */
    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getAccountId();
    }
}
