/*
 * Lists the advanced-config period codes that rules store in advancedconfjson. getRuleConfigCode
 * returns the stored code.
 */
package kd.taxc.tcvvt.common.enums;

/**
 * 取数高级配置（advancedconfjson 中保存的编码）
 */
public enum RuleConfigEnum {
    // 本年累计
    CUMULATIVE("cumulative"),
    // 期初
    TOBEGIN("tobegin"),
    // 期末
    TOEND("toend"),
    // 上期期末数
    SQQMS("sqqms"),
    // 上年累计数
    SNLJS("snljs"),
    // 上年下期数
    SNXQS("snxqs"),
    // 上年同期数
    SNTQS("sntqs"),
    // 上年下下期数
    SNXXQS("snxxqs"),
    // 上年最后一期数
    SNZHQS("snzhqs");

    private final String ruleConfigCode;

    RuleConfigEnum(String ruleConfigCode) {
        this.ruleConfigCode = ruleConfigCode;
    }

    /**
     * The stored codes are lower case, so case-sensitive comparisons must use this value rather
     * than name().
     */
    public String getRuleConfigCode() {
        return ruleConfigCode;
    }
}
