// Stand-in for the shared tax library's rule-type list, written from its callers: each type names
// the entry form of its rule configuration.
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {
    REDUCE("tctb_rule_reduce_entry"),
    INCOME("tctb_rule_income_entry");

    private final String entry;

    RuleTypeEnum(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }
}
