// Stand-in for the shared tax library's tax-platform tree helper (page-cache JSON), written from its callers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IPageCache;

public class TreeUtils {
    /** The page-cache entry read back from its JSON; null when it is absent. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> cls) {
        return kd.taxc.bdtaxr.common.util.tree.TreeUtils.getCache(cache, key, cls);
    }
}
