// Stand-in for the shared tax library's sheet formula service: dropping the pending cell edits, written from its callers.
package kd.taxc.bdtaxr.common.formula.biz;

import kd.bos.form.IPageCache;

public class FormulaService {
    /** Drops the cell edits kept in the page cache. */
    public static void cancel(IPageCache pageCache) {
        pageCache.remove("updata_cellid");
        pageCache.remove("updateCellMap");
        pageCache.remove("changeDataParams");
    }
}
