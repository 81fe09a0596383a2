/*
 * Holds the summary result of one rule. The constructor keeps only the access project and fetch
 * type. Amounts are set afterwards, and rule lines are added to a list the DTO owns.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 规则取数汇总结果（每个取数定义一条，上期另起一条 fetchType 为 "sn"）
 */
public class RuleFetchDto {

    private String accessproject;
    private String fetchType;
    private BigDecimal fetchamount;
    private BigDecimal reportingAmount;
    /**
     * The list is created once and the getter returns it as is, so callers add detail lines
     * directly to it.
     */
    private final List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>();

    /**
     * 只保存读取方用到的取数项目与取数类型
     */
    public RuleFetchDto(Long orgId, String datasource, String serialNo, Date skssqq, Date skssqz, String accessproject,
                        String templateType, String projectcaliberid, String fetchType) {
        this.accessproject = accessproject;
        // A fetch type of "sn" marks a prior-year result. DeclareBusinessImpl moves such a result
        // into the #sn cell.
        this.fetchType = fetchType;
    }

    public String getAccessproject() {
        return accessproject;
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

    /**
     * The value stays null until it is set. DeclareBusinessImpl writes a null reporting amount as
     * 0.
     */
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
