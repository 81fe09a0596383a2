// Stand-in for the shared tax library's tax apps with the tax-main categories they serve, written from its callers.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    TCVVT("tcvvt", "cwbb,qhjt,zdsy");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    /** The app of the id, or null. */
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }

    /** The tax-main categories (comma separated) an org needs one of to use the app. */
    public String getCategoryCode() {
        return categoryCode;
    }
}
