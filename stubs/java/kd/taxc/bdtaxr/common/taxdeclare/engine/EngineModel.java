// Stand-in for the shared tax library's one-key generation input (org, period, page cache), written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import kd.bos.form.IPageCache;

public class EngineModel {
    private final String orgId;
    private final String skssqq;
    private final String skssqz;
    private final IPageCache pageCache;

    public EngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.pageCache = pageCache;
    }

    public String getOrgId() { return orgId; }
    public String getSkssqq() { return skssqq; }
    public String getSkssqz() { return skssqz; }
    public IPageCache getPageCache() { return pageCache; }
}
