/*
 * Holds one rule line of a fetch. The constructor keeps only the business name. The amounts and
 * fetch type start as null and are filled through setters.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 规则取数明细（取数定义的一行规则）
 */
public class RuleFetchDetailDto {

    private String bizname;
    private BigDecimal fetchamount;
    private BigDecimal reportingamount;
    private String fetchtype;

    /**
     * 取数调用方传入整行规则，只保存读取方用到的业务名称
     */
    public RuleFetchDetailDto(Long orgId, String filtercondition, Long tableId, Long amountfieldId, String datatype,
                              String datadirection, String bizname, Date skssqq, Date skssqz, String accessproject,
                              String serialNo, String absolute, String templateType, BigDecimal exrate) {
        // Every argument except bizname is accepted but not stored, so the getters cannot return
        // those values.
        this.bizname = bizname;
    }

    public String getBizname() {
        return bizname;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public BigDecimal getReportingamount() {
        return reportingamount;
    }

    public void setReportingamount(BigDecimal reportingamount) {
        this.reportingamount = reportingamount;
    }

    public String getFetchtype() {
        return fetchtype;
    }

    public void setFetchtype(String fetchtype) {
        this.fetchtype = fetchtype;
    }
}
