// Stand-in for the shared tax library's declaration templates with their draft types and pages, written from its callers.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    QHJTYDBS("qhjtydbs", "qhjtydbs_draft"),
    QHJTBS("qhjtbs", "qhjtbs_draft"),
    ZDSYBS_YD("zdsybs_yd", "zdsybs_draft"),
    ZDSYBS_JD("zdsybs_jd", "zdsybs_draft");

    private final String declareType;
    private final String draftType;

    TemplateEnum(String declareType, String draftType) {
        this.declareType = declareType;
        this.draftType = draftType;
    }

    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDraftType() {
        return draftType;
    }

    /** The draft page (one stand-in form for every draft type). */
    public String getDraftPage() {
        return "bdtaxr_draft_edit";
    }

    public String getDraftQueryPage() {
        return "bdtaxr_draft_list";
    }
}
