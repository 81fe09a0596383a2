package kd.taxc.tcvvt.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 规则取数明细（取数定义的一行规则）
 */
public class RuleFetchDetailDto {

    private Long orgId;
    private String filtercondition;
    private Long tableId;
    private Long amountfieldId;
    private String datatype;
    private String datadirection;
    private String bizname;
    private Date skssqq;
    private Date skssqz;
    private String accessproject;
    private String serialNo;
    private String absolute;
    private String templateType;
    private BigDecimal exrate;
    private BigDecimal fetchamount;
    private BigDecimal reportingamount;
    private String fetchtype;

    public RuleFetchDetailDto(Long orgId, String filtercondition, Long tableId, Long amountfieldId, String datatype,
                              String datadirection, String bizname, Date skssqq, Date skssqz, String accessproject,
                              String serialNo, String absolute, String templateType, BigDecimal exrate) {
        this.orgId = orgId;
        this.filtercondition = filtercondition;
        this.tableId = tableId;
        this.amountfieldId = amountfieldId;
        this.datatype = datatype;
        this.datadirection = datadirection;
        this.bizname = bizname;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.accessproject = accessproject;
        this.serialNo = serialNo;
        this.absolute = absolute;
        this.templateType = templateType;
        this.exrate = exrate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getAmountfieldId() {
        return amountfieldId;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatadirection() {
        return datadirection;
    }

    public String getBizname() {
        return bizname;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getAccessproject() {
        return accessproject;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getAbsolute() {
        return absolute;
    }

    public String getTemplateType() {
        return templateType;
    }

    public BigDecimal getExrate() {
        return exrate;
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
