/*
 * Collects tax-domain codes, including tax categories, levy methods, filing deadlines, taxpayer
 * types and tax period lengths, plus two maps from codes to localized labels. TAXTYPE_CARD_MAP and
 * TAXLIMIT_NAME_MAP are filled once in the static initializer and handed out directly by their
 * getters. The get…Name methods instead load a label on every call. TAX_LIMITS lists the period
 * codes from shortest to longest.
 */
package kd.taxc.tcvvt.common.constant;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 税种相关常量
 */
public class TaxConstant {

    /**
     * Enable and disable are the strings 1 and 0, so they are compared with equals against text
     * values, not against booleans.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";

    /**
     * Aptitude types are the numbered strings 1 to 5, with 5 as the OTHER type.
     */
    public static final String APTITUDE_TYPE_SOFTWARE = "1";
    public static final String APTITUDE_TYPE_SERVICE = "2";
    public static final String APTITUDE_TYPE_AREA = "3";
    public static final String APTITUDE_TYPE_TEC = "4";
    public static final String APTITUDE_TYPE_OTHER = "5";

    /**
     * 增值税
     */
    public static final String TAX_CATEGORY_ZZS = "zzs";
    /**
     * 企业所得税
     */
    public static final String TAX_CATEGORY_QYSDS = "qysds";

    /**
     * 企业所得税A
     */
    public static final String TAX_CATEGORY_QYSDSJB = "qysdsjb";
    /**
     * 企业所得税A
     */
    public static final String TAX_CATEGORY_QYSDSNB = "qysdsnb";
    /**
     * 印花税
     */
    public static final String TAX_CATEGORY_YHS = "yhs";
    /**
     * 消费税
     */
    public static final String TAX_CATEGORY_XFS = "xfs";
    /**
     * 环保税
     */
    public static final String TAX_CATEGORY_HBS = "hbs";
    /**
     * 通用航空服务企业预缴增值税税额计算
     */
    public static final String TAX_CATEGORY_TCWAT = "tcwat";
    /**
     * 车船税
     */
    public static final String TAX_CATEGORY_CCXWS = "ccxws";
    /**
     * 房产税从租金或租价为参数的从表
     */
    public static final String TAX_CATEGORY_FCSCZTDSYS = "fcscztdsys";
    /**
     * 房产税
     */
    public static final String TAX_CATEGORY_FCS = "fcs";
    /**
     * 城镇土地使用税
     */
    public static final String TAX_CATEGORY_tdsys = "tdsys";
    /**
     * 附加税费
     */
    public static final String TAX_CATEGORY_FJS = "fjsf";
    /**
     * 城市维护建设税
     */
    public static final String TAX_CATEGORY_FJS_CITY = "cswhjss";
    /**
     * 教育费附加
     */
    public static final String TAX_CATEGORY_FJS_EDU = "jyffj";
    /**
     * 地方教育费附加
     */
    public static final String TAX_CATEGORY_FJS_LOCAL_EDU = "dfjyffj";

    /**
     * 海洋环保税
     */
    public static final String TAX_CATEGORY_HJBHS = "hjbhs";

    /**
     * 水资源税
     */
    public static final String TAX_CATEGORY_SZYS = "szys";

    /**
     * Levy method codes; all three are keys in TAXTYPE_CARD_MAP, which gives their labels.
     */
    public static final String LEVY_TYPE_CZZS = "czzs";
    public static final String LEVY_TYPE_HDZS = "hdzs";
    public static final String LEVY_TYPE_AQHZ = "aqhz";

    //--------所属期，申报截止期配置信息内码
    public static final String TAX_DEADLINE_AYSB = "aysb";
    /**
     * ajsb and acsb complete the deadline codes started by aysb (monthly, quarterly and
     * per-occurrence filing), and each has a label in TAXTYPE_CARD_MAP.
     */
    public static final String TAX_DEADLINE_AJSB = "ajsb";
    public static final String TAX_DEADLINE_ACSB = "acsb";

    //-----------纳税人类型
    public static final String TAXPAYER_TYPE_YBNSR = "ybnsr";
    /**
     * xgmnsr and ybnsr are the two taxpayer-type codes that the card map labels.
     */
    public static final String TAXPAYER_TYPE_XGMNSR = "xgmnsr";

    /**
     * 税费字段的唯一标识
     */
    public static final String ENTITY_TAX_MAIN = "tctb_tax_main";
    /**
     * 税费字段的applicationId字段
     */
    public static final String FIELD_TAX_TYPE = "taxtype";

    /**
     * Cache key whose value is the same text as the constant's name.
     */
    public static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";

    public static final String ENTITY_TAX_ORG = "tctb_org_entity";
    /**
     * 年
     */
    public static final String TAX_LIMIT_YEAR = "year";
    /**
     * 半年
     */
    public static final String TAX_LIMIT_HALF_YEAR = "halfyear";
    /**
     * 季
     */
    public static final String TAX_LIMIT_SEASON = "season";
    /**
     * 月
     */
    public static final String TAX_LIMIT_MONTH = "month";
    /**
     * Ordered month, season, halfyear, year. Lists.newArrayList returns an ordinary mutable
     * ArrayList shared by every reader.
     */
    public static final List<String> TAX_LIMITS = Lists.newArrayList(TAX_LIMIT_MONTH, TAX_LIMIT_SEASON, TAX_LIMIT_HALF_YEAR, TAX_LIMIT_YEAR);

    /**
     * One map serves three code families (taxpayer type, filing deadline and levy method); lookups
     * stay correct only while no code is reused across those families.
     */
    private static final Map<String, String> TAXTYPE_CARD_MAP = new HashMap<>();

    /**
     * Keyed by the TAX_LIMIT codes; each maps to "whole period" wording, such as 整季度 for season.
     */
    private static final Map<String, String> TAXLIMIT_NAME_MAP = new HashMap<>();

    static {
        // These labels are resolved once, when the class initializes, so the map values keep
        // whatever text loadKDString returned at that moment, unlike the get…Name methods.
        TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_YBNSR, ResManager.loadKDString("一般纳税人", "TaxConstant_0", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_XGMNSR, ResManager.loadKDString("小规模纳税人", "TaxConstant_1", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AYSB, ResManager.loadKDString("按月申报", "TaxConstant_2", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AJSB, ResManager.loadKDString("按季申报", "TaxConstant_3", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_ACSB, ResManager.loadKDString("按次申报", "TaxConstant_4", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_CZZS, ResManager.loadKDString("查账征收", "TaxConstant_5", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_HDZS, ResManager.loadKDString("核定征收", "TaxConstant_6", "taxc-tctb-common"));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_AQHZ, ResManager.loadKDString("按期汇总", "TaxConstant_7", "taxc-tctb-common"));

        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_YEAR, ResManager.loadKDString("整年", "TaxConstant_8", "taxc-tctb-common"));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_HALF_YEAR, ResManager.loadKDString("整半年度", "TaxConstant_9", "taxc-tctb-common"));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_SEASON, ResManager.loadKDString("整季度", "TaxConstant_10", "taxc-tctb-common"));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_MONTH, ResManager.loadKDString("整月", "TaxConstant_11", "taxc-tctb-common"));
    }

    /**
     * Each name getter loads its label on every call, under keys TaxConstant_12 through
     * TaxConstant_16 respectively.
     */
    public static String getCswhjssName() {
        return ResManager.loadKDString("城市维护建设税", "TaxConstant_12", "taxc-tctb-common");
    }

    public static String getJyffjName() {
        return ResManager.loadKDString("教育费附加", "TaxConstant_13", "taxc-tctb-common");
    }

    public static String getDfjyffjName() {
        return ResManager.loadKDString("地方教育费附加", "TaxConstant_14", "taxc-tctb-common");
    }

    public static String getFcsName() {
        return ResManager.loadKDString("房产税", "TaxConstant_15", "taxc-tctb-common");
    }

    public static String getCztdsysName() {
        return ResManager.loadKDString("城镇土地使用税", "TaxConstant_16", "taxc-tctb-common");
    }

    /**
     * Returns the static map itself, not a copy, so a caller's put or remove changes it for every
     * other user.
     */
    public static Map<String, String> getTaxTypeCardMap() {
        return TAXTYPE_CARD_MAP;
    }

    /**
     * Like the card map getter, this hands out the shared map directly.
     */
    public static Map<String, String> getTaxLimitNameMap() {
        return TAXLIMIT_NAME_MAP;
    }
}
