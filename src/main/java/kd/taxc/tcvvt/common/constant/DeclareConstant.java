/*
 * Holds the string keys shared by declaration (申报) forms: page parameter names, entity and form
 * identifiers, and the status and type codes stored on declaration records. The three static
 * methods return localized display labels through ResManager, each looked up under its own key
 * with the Chinese text as the default. Nothing is computed here. Each value must match the field
 * names and stored codes it is compared against elsewhere, or lookups and comparisons silently
 * miss.
 */
package kd.taxc.tcvvt.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 *  申报表相关常量
 */
public class DeclareConstant {
    // 模板ID
    public static final String PARAM_TEMPLATE_ID = "templateid";
    // 模板类型
    public static final String PARAM_TEMPLATE_TYPE = "templatetype";
    // 申报类型
    public static final String PARAM_TCRET_TYPE = "tcrettype";
    // 纳税人类型
    public static final String PARAM_TAX_PAYER_TYPE = "taxPayerType";
    // 所选申报表的状态
    public static final String PARAM_STATUS_CLASS = "statusclass";
    // 前端聚焦的单元格
    public static final String PARAM_FOCUS_PAGE = "focuspage";
    // 降低步长值
    public static final String PARAM_TOTAL_STEPS = "totalsteps";
    // 参数申报表组织ID
    public static final String PARAM_ORG = "orgid";
    // 所得税开始时间参数
    public static final String PARAM_SKSSQQ = "skssqq";
    // 所得税结束时间参数
    public static final String PARAM_SKSSQZ = "skssqz";
    // 税款所属期样式(年,季,月)
    public static final String PARAM_TAXLIMIT = "taxlimit";
    // 重新加载标记
    public static final String PARAM_REFRESH = "refresh";
    // 是否是只读模式
    public static final String PARAM_READONLY = "readonly";
    //制单页面控制
    public static final String PARAM_OPERATION= "operation";
    // 页面ID
    public static final String PARAM_SHEETID = "sheetid";
    // 页面名称
    public static final String PARAM_SHEETNAME = "sheetname";
    // 暂存保存标识
    public static final String PARAM_CHANGED_SAVE = "changedsave";
    // 是否需要校验填报提醒
    public static final String PARAM_NEED_WARN = "needwarn";
    // 是否打开备注
    public static final String PARAM_NEED_REMARK = "needremark";
    // 组合数据缓存标记
    public static final String PARAM_PARENT_CACHE = "ParentCache";
    // 页面加载参数 sbbid-申报表ID
    public static final String PARAM_SBBID = "sbbid";
    //页面加载参数 cellid-单元格ID
    public static final String PARAM_CELLID = "cellid";
    //页面加载参数 remark-是否显示批注
    public static final String PARAM_REMARK = "remark";
    //页面加载参数-父页面缓存id
    public static final String PARAM_PARENT_PAGEID = "rootPageId";

    // 保存
    public static final String METHOD_SAVE = "saveClick";
    // 主实体
    public static final String ENTITY_MAIN = "tcvat_nsrxx";
    // 申报表模板
    public static final String ENTITY_TEMPLATE = "tctb_template";
    // 模板类别
    public static final String ENTITY_TEMPLATE_TYPE = "tctb_template_type";
    // 从表-申报历史
    public static final String ENTITY_HISTORY = "tctb_declare_his";
    // 申报表备注
    public static final String FORM_REMARK = "tctb_declare_remark";
    // 从表-申报表明细
    public static final String FORM_DETAIL = "tctb_declare_detail";
    // 报表正式
    public static final String FORM_DECLARE = "tctb_declare";
    // 申报表ID
    public static final String FIELD_SBBID = "sbbid";
    // 申报单元格ID
    public static final String FIELD_CELLID = "cellid";
    // 申报表状态-暂存
    public static final String BILL_STATUS_TEMP = "A";
    /**
     * Together with BILL_STATUS_TEMP these form one code set, A, B and C; the values must stay
     * distinct so a record's status can be told apart.
     */
    public static final String BILL_STATUS_SUBMIT="B";//提交
    public static final String BILL_STATUS_AUDIT="C";//审核
    // 申报状态 '编制中','已申报','申报中','申报失败'
    public static final String DECLARE_STATUS_EDITING = "editing";
    /**
     * The failure code is declarefailed, which keeps it distinct from the payment failure code
     * payfailed declared below.
     */
    public static final String DECLARE_STATUS_DECLARED = "declared";
    public static final String DECLARE_STATUS_DECLARING = "declaring";
    public static final String DECLARE_STATUS_FAILED = "declarefailed";

    // 申报类别 '人工申报','机器申报'
    public static final String DECLARE_TYPE_MANUAL = "0";
    /**
     * Declaration types are numeric strings: 0 for manual and 1 for machine (direct) declaration.
     */
    public static final String DECLARE_TYPE_DIRECT = "1";
    // 缴款类别
    public static final String PAY_TYPE_MANUAL = "0";
    /**
     * Payment types reuse the same 0 and 1 strings as declaration types, so a bare value doesn't
     * say which kind it is; it must be read together with its field.
     */
    public static final String PAY_TYPE_DIRECT = "1";
    // 缴款状态 '未缴款','已缴款','缴款中','缴款失败'
    public static final String PAY_STATUS_UNPAID = "unpaid";
    public static final String PAY_STATUS_PAID = "paid";
    public static final String PAY_STATUS_PAYING = "paying";
    public static final String PAY_STATUS_FAILED = "payfailed";
    /**
     * nopay is a fifth payment state beyond the four named in the comment above the group.
     */
    public static final String PAY_STATUS_NO = "nopay";


    // 集团申报参数-集团id
    public static final String PARAM_GROUP_ORG = "grouporgid";
    // 集团申报参数-申报模板id
    public static final String PARAM_GROUP = "groupid";
    // 集团申报参数-申报类型(可申报的租户列表界面传入,1:本级1+(默认),2:本库集团,3:跨库集团)2+后续扩展
    public static final String PARAM_SUBMITTED_TYPE = "submittedType";
    // 集团申报-可申报的租户列表弹框界面-跨库集团申报类型
    public static final String GROUP_SUBMITTED_TYPE_VALUE = "3";

    // 季度浮动表模板
    public static final String ENTITY_TEMPLATE_DYNAMIC = "tctb_template_float";

    // 财务报表推荐口径
    public static final String ENTITY_TEMPLATE_FLOAT_SETTING = "tctb_template_floatset";

    //集团模块申报表自动生成新页签需要用到的一个常量，模板类别扩展1
    public static final String JSMS_EXT_VAL = "jsmsextval";

    //申报缴款时使用的字段，来自于构架申报接口类增加的字段常量
    public static final String SWSXDM = "swsxdm";

    //申报缴款时使用的字段，在申报应用页面上点击按钮时，需要获取当前所在的申报应用主页面的ID值，在打开批量申报页面或者详细进度页面时使用
    public static final String DECLARE_PAGE_ID = "declarepageid";

    //申报数据类型：自动
    public static final String DECLARE_DATA_TYPE_AUTO = "1";

    //申报数据类型：非自动
    public static final String DECLARE_DATA_TYPE_UNAUTO = "2";

    //申报表编制单实体
    public static final  String FORM_DECLARE_EDITING ="tctb_declare_edit";

    // 默认申报类型
    public static final String DECLARE_DEFAULT_SBLX = "1";

    // 默认申报次序
    public static final String DECLARE_DEFAULT_SERIALNO = "0";


    // 底层标签名称
    public static final String CONTENT_TAG = "content_tag";
    /**
     * Tag names sit next to CONTENT_TAG and are compared as plain strings, so a renamed value no
     * longer matches tags already written under the old name.
     */
    public static final String FORMULA_TAG = "formula_tag";
    public static final String DATA_TAG = "data_tag";
    public static final String DYN_ROW_DATA = "dyn_row_data";

    // 主实体数据id
    public static final String MAIN_DATA_ID = "maindataid";
    // 申报月份
    public static final String DECLARE_MONTH = "declaremonth";

    /**
     * Plain string flag; it matches only where the exact text saveDone is read.
     */
    public static final String SAVE_DONE = "saveDone";
    // 申报请求参数缓存标记
    public static final String DECLARE_REQUEST_DATA = "declareRequestData";

    /**
     * 增值税新的申报表
     */
    public static final String BDTAXR_DECLARE="bdtaxr_declare";
    /**
     * 增值税新的申报表
     */
    public static final String BDTAXR_DECLARE_NEW="bdtaxr_declare_new";

    /**
     * The label is loaded on each call under key DeclareConstant_0 in the taxc-tctb-common
     * resource project, with 申报数据 as the default text.
     */
    public static String getDeclaredDataCn() {
        return ResManager.loadKDString("申报数据","DeclareConstant_0",
                "taxc-tctb-common",new Object[0]);
    }

    /**
     * Same lookup pattern under key DeclareConstant_1, defaulting to 纳税申报.
     */
    public static String getTaxDeclareCn() {
        return ResManager.loadKDString("纳税申报","DeclareConstant_1"
                ,"taxc-tctb-common",new Object[0]);
    }

    /**
     * Same lookup pattern under key DeclareConstant_2, defaulting to 申报表编制.
     */
    public static String getDeclaredEditingCn() {
        return ResManager.loadKDString("申报表编制","DeclareConstant_2",
                "taxc-tctb-common",new Object[0]);
    }
}
