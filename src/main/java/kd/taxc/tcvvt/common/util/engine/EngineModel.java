/*
 * Carries the inputs of one engine run: the organisation id, the period start and end as strings,
 * and an optional declare type and page cache. The constructor fixes org and period, and the other
 * two are set afterwards through setters.
 */
package kd.taxc.tcvvt.common.util.engine;

import kd.bos.form.IPageCache;

/**
 * 取数引擎参数：组织、所属期起止（yyyy-MM-dd）、申报类型
 */
public class EngineModel {

    /**
     * Kept as a string. TcvvtEngineUtils parses it with Long.valueOf, so it must hold a numeric
     * id.
     */
    private String orgId;

    private String startDate;

    private String endDate;

    /**
     * Null until setDeclareType is called, and TcvvtEngineUtils uses it as the declaretype filter
     * value.
     */
    private String declareType;

    private IPageCache pageCache;

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
