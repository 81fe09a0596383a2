/*
 * Picks the report template for a tax organization and filing period. The first getTemplateType
 * asks YbnsrService which templates of the TEMPLATE_TYPE codes are already bound to the org for
 * the period, and returns that template when exactly one is found. Otherwise it builds a template
 * number from the org's accounting standard, its newrule flag, its registered region and its
 * zero-declaration status, then loads the template by that number. The second overload builds the
 * number from an accounting standard id and a newrule value passed in, and hands the
 * general-standard new-rule case to TemplateUtils' configuration lookup.
 * registeraddressInProvinces checks a region's full name against the province list built once when
 * the class loads.
 */
package kd.taxc.tcvvt.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

public class TcvvtTemplateUtils {
    private static Log LOGGER = LogFactory.getLog(TcvvtTemplateUtils.class);
    private static final String ENTITY_TEMPLATE      = "bdtaxr_template_main";
    private static final String TCVAT_NSRXX = "tcvat_nsrxx";
    private static final String SPLIT_STRING_SAVE = "#";
    /**
     * These codes go to YbnsrService.queryYbnsr as the template types to search for an existing
     * binding. FR0005 and the zero-declaration codes FR0006 to FR0010 are not among them.
     */
    public static final List<String> TEMPLATE_TYPE = Arrays.asList("FR0001","FR0002","FR0003","FR0004","FR0011");
    // 所在地特殊处理的省份
    private static final List<String> provinces = new ArrayList<>();
    static {
        // Names are loaded through ResManager, so registeraddressInProvinces compares against the
        // strings ResManager returns, not against these literals directly.
        provinces.add(ResManager.loadKDString("山西省", "TcvvtTemplateUtils_9", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("北京市", "TcvvtTemplateUtils_10", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("贵州省", "TcvvtTemplateUtils_11", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("广西壮族自治区", "TcvvtTemplateUtils_12", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("湖北省", "TcvvtTemplateUtils_13", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("河南省", "TcvvtTemplateUtils_5", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("陕西省", "TcvvtTemplateUtils_6", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("江苏省", "TcvvtTemplateUtils_7", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("广东省", "TcvvtTemplateUtils_14", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("福建省", "TcvvtTemplateUtils_15", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("青海省", "TcvvtTemplateUtils_16", "taxc-tcvvt", new Object[0]));
        provinces.add(ResManager.loadKDString("天津市", "TcvvtTemplateUtils_17", "taxc-tcvvt", new Object[0]));
    }

    /**
     * orgid must be a numeric string, because Long.parseLong throws NumberFormatException
     * otherwise. Returns null when the org has no tax-main record, or when more than one template
     * is bound for the period.
     */
    public static DynamicObject getTemplateType(String orgid, Date sksqq, Date sksqz) {
        // 判断组织是否存在
        QFilter orgIdFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        DynamicObject taxMainInfo = BusinessDataServiceHelper.loadSingleFromCache(TaxConstant.ENTITY_TAX_MAIN,new QFilter[] {orgIdFilter});
        if (null == taxMainInfo) { return null;}
        String startdateStr = DateUtils.format(sksqq, "yyyy-MM-dd");
        String enddateStr = DateUtils.format(sksqz, "yyyy-MM-dd");
        // Both dates are formatted as yyyy-MM-dd before the query. An existing binding takes
        // precedence over the rule-based choice below.
        DynamicObjectCollection collection = YbnsrService.queryYbnsr(orgid, TEMPLATE_TYPE, startdateStr, enddateStr, Collections.emptyMap());
        if (collection.size() == 1) {
            return BusinessDataServiceHelper.loadSingleFromCache(collection.get(0).getLong("templateid"), ENTITY_TEMPLATE);
        }
        // Several matches are ambiguous, so null is returned instead of picking one of them.
        if (collection.size() > 1) {
            return null;
        }
        // 获取纳税主体的会计准则信息，据此确定模板编码
        String  projectname = taxMainInfo.getString("accountingstandards.projectname");
        String newrule = taxMainInfo.getString("newrule");
        Long registeraddress = taxMainInfo.getLong("registeraddress");
        long accountingstandards = taxMainInfo.getLong("accountingstandards.id");
        // For this accounting standard id, a blank or "empty" newrule stops the flow with a
        // KDBizException that asks the user to maintain the new-standard setting. This check runs
        // before the required-field validation.
        if (accountingstandards == 1072508277482326016L && (StringUtil.isEmpty(newrule)||"empty".equalsIgnoreCase(newrule))) {
            ErrorCode errorCode = new ErrorCode( "allRequiredField", ResManager.loadKDString("请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报。", "TcvvtTemplateUtils_4", "taxc-tcvvt", new Object[0]) );
            throw new KDBizException(errorCode, new Object[0]);
        }
        DynamicObject admindivisionObject  = BusinessDataServiceHelper.loadSingleFromCache(registeraddress, "bd_admindivision");
        //执行必填项校验
        MainReportUtil.allRequiredFieldValidator(orgid);
        String registeraddressName = admindivisionObject.getString("fullname");
        String templateNumber = "";
        // The projectname checks run one after another, and each match overwrites templateNumber.
        // An unmatched standard, or the general standard with a newrule other than yes or no,
        // leaves it as the empty string.
        if (ResManager.loadKDString("一般企业会计准则", "TcvvtTemplateUtils_0", "taxc-tcvvt", new Object[0]).equals(projectname)&&"no".equalsIgnoreCase(newrule)) {
            templateNumber = "FR0001";
        }
        if (ResManager.loadKDString("一般企业会计准则", "TcvvtTemplateUtils_0", "taxc-tcvvt", new Object[0]).equals(projectname)&&"yes".equalsIgnoreCase(newrule)) {
            templateNumber = "FR0002";
            // Example: newrule "yes" with a fullname that contains one of the listed provinces
            // turns FR0002 into FR0005.
            if(registeraddressInProvinces(registeraddressName)){
                templateNumber = "FR0005";
            }
        }
        if (ResManager.loadKDString("小企业会计准则", "TcvvtTemplateUtils_1", "taxc-tcvvt", new Object[0]).equals(projectname)) {
            templateNumber = "FR0003";
        }
        if (ResManager.loadKDString("企业会计制度", "TcvvtTemplateUtils_2", "taxc-tcvvt", new Object[0]).equals(projectname)) {
            templateNumber = "FR0004";
        }
        if (ResManager.loadKDString("银行企业会计准则", "TcvvtTemplateUtils_3", "taxc-tcvvt", new Object[0]).equals(projectname)) {
            templateNumber = "FR0011";
        }
        // Zero-declaration orgs swap each base code for a paired code. For example, FR0002 becomes
        // FR0007 and FR0005 becomes FR0010.
        if (MainReportUtil.isZeroDeclareOrg(orgid)) {
            switch (templateNumber) {
                case "FR0001":
                    templateNumber = "FR0006";
                    break;
                case "FR0002":
                    templateNumber = "FR0007";
                    break;
                case "FR0003":
                    templateNumber = "FR0008";
                    break;
                case "FR0004":
                    templateNumber = "FR0009";
                    break;
                case "FR0005":
                    templateNumber = "FR0010";
                    break;
                // FR0011 and the empty string land here and stay unchanged.
                default:
                    break;
            }

        }
        // The lookup by number goes through the cache and returns the full template entity, unlike
        // the column projection in the second overload.
        QFilter numberFilter = new QFilter("number", "=", templateNumber);
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_TEMPLATE, new QFilter[] {numberFilter});
    }

    /**
     * Unlike the first overload, this one has no binding lookup, no zero-declaration mapping and
     * no bank-standard branch. Returns null when the accounting standard id matches no record.
     */
    public static DynamicObject getTemplateType(Long accountingStandardId, String newrule, String orgid, Date sksqq, Date sksqz) {
        String templateType = null;
        QFilter accountingStandardIdFilter = new QFilter("id", "=", accountingStandardId);
        DynamicObject accountingStandard = QueryServiceHelper.queryOne(
                "tpo_tccit_bizdef_kjzz","id,projectname",new QFilter[] {accountingStandardIdFilter});
        if (accountingStandard == null) {return null;}
        // 根据会计准则确定模板编码
        String  projectname = accountingStandard.getString("projectname");
        if (ResManager.loadKDString("一般企业会计准则", "TcvvtTemplateUtils_0", "taxc-tcvvt", new Object[0]).equals(projectname)&& "no".equalsIgnoreCase(newrule)) {
            templateType = "FR0001";
        }
        if (ResManager.loadKDString("一般企业会计准则", "TcvvtTemplateUtils_0", "taxc-tcvvt", new Object[0]).equals(projectname)&&"yes".equalsIgnoreCase(newrule)) {
            // For newrule "yes", the number comes from TemplateUtils.getTemplateObjectByConfig for
            // FR0002 with the org and period, and null is returned if that lookup finds nothing.
            DynamicObject templateObj = TemplateUtils.getTemplateObjectByConfig("FR0002", orgid, sksqq, sksqz);
            if (Objects.isNull(templateObj)) {
                return null;
            }
            templateType = templateObj.getString("number");
        }
        if (ResManager.loadKDString("小企业会计准则", "TcvvtTemplateUtils_1", "taxc-tcvvt", new Object[0]).equals(projectname)) {
            templateType = "FR0003";
        }
        if (ResManager.loadKDString("企业会计制度", "TcvvtTemplateUtils_2", "taxc-tcvvt", new Object[0]).equals(projectname)) {
            templateType = "FR0004";
        }
        // Only the listed columns are queried, so callers get a plain row rather than a loaded
        // entity.
        QFilter typeFilter = new QFilter("number", "=", templateType);
        return QueryServiceHelper.queryOne(ENTITY_TEMPLATE, "id,number,name,type,startdate,enddate,conditionjson,general", new QFilter[] {typeFilter});
    }

    /**
     * Matches by substring on a full region name. For example, a name that begins with a listed
     * province and goes on to city and district returns TRUE at the first hit. A null argument
     * throws NullPointerException.
     */
    public static Boolean registeraddressInProvinces(String registeraddress){
        for (String province : provinces) {
            if (registeraddress.contains(province)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

}
