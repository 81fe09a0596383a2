/*
 * Reads and checks tax-declaration settings for an organisation and a tax period given as
 * yyyy-MM-dd strings or dates. Several lookups first resolve the template for the organisation and
 * period through TcvvtTemplateUtils, then use its type number and id to find period records.
 * Zero-declaration is decided first by the template's condition text and otherwise by the "tcvvt"
 * application parameter. The rest covers ID generation, the corporate income tax deadline type and
 * validation of the taxpayer master record, which throws KDBizException when required fields are
 * unset.
 */
package kd.taxc.tcvvt.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvvt.common.constant.DeclareConstant;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 主表工具类
 */
public class MainReportUtil {
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    public static final String TCVVT_MESSAGE = "tcvvt_message";

    /**
     * 是否导入
     * @param orgId
     * @param startdateStr
     * @param enddateStr
     * @return
     */
    public static boolean isImport(String orgId, String startdateStr, String enddateStr) {
        // Any empty argument returns false without a query; otherwise true only when the found
        // record's datatype is "2".
        if (StringUtil.isEmpty(orgId) || StringUtil.isEmpty(startdateStr) || StringUtil.isEmpty(enddateStr)) {
            return false;
        }
        boolean isImport = false;
        DynamicObject nsrxx = queryNsrxx(orgId, startdateStr, enddateStr);
        //数据来源，1填报，2导入
        if(nsrxx != null && "2".equalsIgnoreCase(nsrxx.getString("datatype"))){
            isImport = true;
        }
        return isImport;
    }

    public static DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        }
        // When no template is found, the query still runs with a null type and a null templateid.
        DynamicObject template = getTemplateType(orgId, startdate, enddate);
        Map<String, Object> extendParams = new HashMap<>(2);
        String type = ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null;
        extendParams.put("templateid", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        return YbnsrService.queryYbnsr(orgId,type,startdate,enddate,extendParams);
    }

    public static DynamicObject getTemplateType(String orgid,String sksqq,String sksqz){
        Date start = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        return TcvvtTemplateUtils.getTemplateType(orgid,start,end);
    }

    public static DynamicObject getTcvvtMessage(String orgid,String sksqq,String sksqz){
        Date start = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
        Date end = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
        // Long.parseLong throws NumberFormatException on a non-numeric orgid. Records match on
        // organisation, exact start and end dates, template type and template id.
        QFilter orgFilter = new QFilter("orgid","=",Long.parseLong(orgid));
        QFilter startFilter = new QFilter("startdate","=",start);
        QFilter endFilter = new QFilter("enddate","=",end);
        // This template lookup parses the dates with the one-argument stringToDate, not the
        // "yyyy-MM-dd" pattern used for the start and end filters above.
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgid, DateUtils.stringToDate(sksqq), DateUtils.stringToDate(sksqz));
        QFilter nsrtypeQ = new QFilter("type","=",ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
        QFilter templateidQ = new QFilter("templateid","=",ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
        return BusinessDataServiceHelper.loadSingle(TCVVT_MESSAGE, "id,status,orgid,startdate,enddate,reporttype,accountingstandards,newrule,registeraddress,declaretype,entryentity.selectid",
                new QFilter[]{orgFilter,startFilter,endFilter,nsrtypeQ,templateidQ});
    }

    /**
     * 生成ID
     *
     * @return
     */
    public static Long generateSBBId(String entityName) {
        // Takes one ID from the sequence of the named entity; a blank name falls back to
        // DeclareConstant.ENTITY_MAIN.
        if(StringUtils.isNotBlank(entityName)){
            return DBServiceHelper.genLongIds(entityName, 1)[0];
        }
        return DBServiceHelper.genLongIds(DeclareConstant.ENTITY_MAIN, 1)[0];
    }

    /**
     * 根据组织ID,查询该组织是否开启了财务报表库
     *
     * @param orgId
     * @return
     */
    public static boolean isOpenTaxMainFinancial(String orgId) {
        boolean isOpen = false;
        // Returns false for a blank id, no configuration record, or a record whose enable flag is
        // false.
        if (StringUtil.isBlank(orgId)) {
            return isOpen;
        }
        // 通过组织id查询财务报表库的配置信息
        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.querycwbbCategoryInfoByOrgId(orgId);
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return isOpen;
        }
        if (dynamicObject.getBoolean("enable")) {
            isOpen = true;
        }
        return isOpen;
    }

    public static boolean isZeroDeclareOrg(String orgId) {
        boolean isZeroDeclareOrg = false;
        // The parameter value is cast to Boolean, so null or false both give false; orgId must
        // parse as a long.
        Boolean zeroDeclare = (Boolean) SystemParamUtil.getAppParameter("tcvvt", "zerodeclare", Long.parseLong(orgId));
        if (ObjectUtils.isNotEmpty(zeroDeclare) && zeroDeclare.booleanValue()) {
            isZeroDeclareOrg = true;
        }
        return isZeroDeclareOrg;
    }

    public static Map<Long, Object> queryZeroDeclareOrgs(List<Long> orgIds) {
        // Fetches the same "zerodeclare" parameter for many organisations in one call, keyed by
        // organisation id.
        return SystemParamUtil.getAppParameterBatch("tcvvt", "zerodeclare", orgIds);
    }

    /**
     * 是否开启零申报
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static boolean isZeroDeclareOrg(String orgId,Date skssqq,Date skssqz) {
        //取模板上配置信息
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(orgId,skssqq,skssqz);
        if (ObjectUtils.isNotEmpty(template)){
            String conditionjson = template.getString("conditionjson");
            // This is a plain substring test on the condition JSON, so any occurrence of
            // "zerodeclare" counts. A match returns true without reading the application
            // parameter.
            if (StringUtil.isNotEmpty(conditionjson) && conditionjson.contains("zerodeclare")){
                return true;
            }
        }
        //取应用参数上配置信息
        return isZeroDeclareOrg(orgId);
    }

    public static String getReportTypeByOrgId(String orgId){
        String reportType = null;
        QFilter orgIdFilter = new QFilter("orgid","=",Long.parseLong(orgId));
        // Only the corporate income tax category row is read; its deadline becomes the report
        // type.
        QFilter taxtypeFilter = new QFilter("categoryentryentity.taxtype","=",TaxConstant.TAX_CATEGORY_QYSDS);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCTB_TAX_MAIN,"categoryentryentity.deadline",new QFilter[]{orgIdFilter,taxtypeFilter});
        if (dynamicObject != null){
            reportType = dynamicObject.getString("categoryentryentity.deadline");
        }
        // Falls back to TaxConstant.TAX_DEADLINE_AJSB when no row exists or the deadline is empty.
        if(StringUtil.isEmpty(reportType)){
            reportType = TaxConstant.TAX_DEADLINE_AJSB;
        }
        return reportType;
    }

    /**
     * 校验纳税主体信息的所有必填字段
     * @param orgId
     */
    public static void allRequiredFieldValidator(String orgId){
        // A blank orgId or a missing taxpayer record passes without error.
        if(StringUtils.isNotBlank(orgId)){
            QFilter orgFilter = new QFilter("orgid","=",Long.parseLong(orgId));
            DynamicObject taxMainInfo = QueryServiceHelper.queryOne(TCTB_TAX_MAIN,"maincompany,taxoffice,accountingstandards,registertype,registertime,registeraddress,actualaddress,codeandname",new QFilter[]{orgFilter});
            if (taxMainInfo != null){
                String orgname = taxMainInfo.getString("maincompany");//组织名称
                String taxoffice = taxMainInfo.getString("taxoffice");//主管税务机关
                String registertype = taxMainInfo.getString("registertype");//行业
                String registertime = taxMainInfo.getString("registertime");//成立日期
                String registeraddress = taxMainInfo.getString("registeraddress");//登记注册地址
                String codeandname = taxMainInfo.getString("codeandname");
                String actualaddress = taxMainInfo.getString("actualaddress");//实际生产地址
                String accountingstandards = taxMainInfo.getString("accountingstandards");
                // Select-type fields count as unset when they hold "0", and text fields when they
                // are empty. One unset field is enough to throw, with the localized message naming
                // the organisation.
                if(StringUtils.isEmpty(registeraddress) || "0".equalsIgnoreCase(accountingstandards)
                        || "0".equalsIgnoreCase(taxoffice) || "0".equalsIgnoreCase(registertype)
                        || StringUtils.isEmpty(registertime) || "0".equalsIgnoreCase(codeandname)
                        || StringUtils.isEmpty(actualaddress)){
                    ErrorCode errorCode = new ErrorCode("allRequiredField",String.format(ResManager.loadKDString("“%1$s”组织的纳税主体信息维护不完整，请先完善纳税主体信息。","MainReportUtil_0","taxc-tcvvt",new Object[0]),orgname));
                    throw new KDBizException(errorCode, new Object[0]);
                }
            }
        }
    }



}
