package kd.taxc.tcvvt.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 规则取数汇总结果（每个取数定义一条，上期另起一条 fetchType 为 "sn"）
 */
public class RuleFetchDto {

    private Long orgId;
    private String datasource;
    private String serialNo;
    private Date skssqq;
    private Date skssqz;
    private String accessproject;
    private String templateType;
    private String projectcaliberid;
    private String fetchType;
    private BigDecimal fetchamount;
    private BigDecimal reportingAmount;
    private final List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>();

    public RuleFetchDto(Long orgId, String datasource, String serialNo, Date skssqq, Date skssqz, String accessproject,
                        String templateType, String projectcaliberid, String fetchType) {
        this.orgId = orgId;
        this.datasource = datasource;
        this.serialNo = serialNo;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.accessproject = accessproject;
        this.templateType = templateType;
        this.projectcaliberid = projectcaliberid;
        this.fetchType = fetchType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getSerialNo() {
        return serialNo;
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

    public String getTemplateType() {
        return templateType;
    }

    public String getProjectcaliberid() {
        return projectcaliberid;
    }

    public String getFetchType() {
        return fetchType;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public BigDecimal getReportingAmount() {
        return reportingAmount;
    }

    public void setReportingAmount(BigDecimal reportingAmount) {
        this.reportingAmount = reportingAmount;
    }

    public List<RuleFetchDetailDto> getRuleFetchDetailDtoList() {
        return ruleFetchDetailDtoList;
    }
}
