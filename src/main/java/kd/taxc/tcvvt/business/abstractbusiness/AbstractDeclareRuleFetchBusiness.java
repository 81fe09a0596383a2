/*
 * Declares the field keys shared by declare rule-fetch subclasses. Each entry field has two keys:
 * a plain one for the current-period entry, and one ending in 1 for the prior-period entry. Code
 * that handles both periods can therefore pick a key set by period and use the same logic for
 * each. The class holds nothing but protected string constants.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

/**
 * 取数定义分录字段标识（本期分录与上期分录，后缀 1 为上期）
 */
public abstract class AbstractDeclareRuleFetchBusiness {

    /**
     * Each pair differs only by the trailing 1. Code that builds a key by appending "1" to a plain
     * key gets the prior-period key only if that pattern holds for every pair.
     */
    protected static final String entryentity = "entryentity";
    protected static final String entryentity1 = "entryentity1";
    /**
     * The constant is named ftable but its value is plain table, so queries must use the value,
     * not the constant name.
     */
    protected static final String ftable = "table";
    protected static final String ftable1 = "table1";
    protected static final String amountfield = "amountfield";
    protected static final String amountfield1 = "amountfield1";
    protected static final String filtercondition = "filtercondition";
    protected static final String filtercondition1 = "filtercondition1";
    protected static final String conditionjson = "conditionjson";
    protected static final String conditionjson1 = "conditionjson1";
    protected static final String advancedconfjson = "advancedconfjson";
    protected static final String advancedconfjson1 = "advancedconfjson1";
    protected static final String datatype = "datatype";
    protected static final String datatype1 = "datatype1";
    protected static final String datadirection = "datadirection";
    protected static final String datadirection1 = "datadirection1";
    protected static final String bizname = "bizname";
    protected static final String bizname1 = "bizname1";
    protected static final String absolute = "absolute";
    protected static final String absolute1 = "absolute1";
    protected static final String exratejson = "exratejson";
    protected static final String exratejson1 = "exratejson1";
    protected static final String jsbl = "jsbl";
    protected static final String jsbl1 = "jsbl1";
    // 表头取数项目、口径项目（取 id）
    protected static final String accessProject = "accessproject.id";
    /**
     * Both header keys end in .id, so a read with them yields the referenced record's id rather
     * than the referenced object.
     */
    protected static final String projectcaliber = "projectcaliber.id";
}
