/*
 * Carries the inputs of one rule-fetch run: the org, the tax period bounds, the template type and
 * the loaded rule records. The values are set once in the constructor and exposed only through
 * getters.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 规则取数入参：组织、所属期与取数定义
 */
public class RuleEngineDto {

    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private String templateType;
    /**
     * The rule list passed in is stored as the same reference, so later changes to it by the
     * caller show through the getter.
     */
    private List<DynamicObject> accessConfigList;

    public RuleEngineDto(Long orgId, Date skssqq, Date skssqz, String templateType, List<DynamicObject> accessConfigList) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateType = templateType;
        this.accessConfigList = accessConfigList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public List<DynamicObject> getAccessConfigList() {
        return accessConfigList;
    }
}
