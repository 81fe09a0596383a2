/*
 * Checks and applies status changes on tax declaration bills, and validates an organization and
 * tax period before a declaration is filled. setErrorMsgListWhenNSRXXOpt reads a bill's bill
 * status and declare status and appends a rejection message when the operation key may not run on
 * it; updateData applies the field changes for the same operation keys and saves the bills in one
 * batch. checkOrgAndDate runs a fixed chain of checks (permission, taxpayer state, tax main
 * settings, template, period shape, overlap) and throws KDBizException at the first failure.
 * getReportType and getTaxLimits translate between report types and tax-limit periods for those
 * checks.
 */
package kd.taxc.tcvvt.formplugin.facility;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.constant.DeclareConstant;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.constant.TemplateTypeConstant;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 申报表单校验提取
 *
 */
public class DeclareCheckFacility {

    /**
     * The order matters: getReportType(Date, Date) tries month, then season, then year, and
     * returns the first period kind the dates fit.
     */
    private static final String[] TAX_LIMITS = {TaxConstant.TAX_LIMIT_MONTH, TaxConstant.TAX_LIMIT_SEASON, TaxConstant.TAX_LIMIT_YEAR};

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Public operation keys compared against the operationKey argument; cancel_submit is checked
     * and applied separately from unsubmit.
     */
    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UNAUDIT = "unaudit";
    public static final String APPLY = "apply";
    public static final String CANCELAPPLY = "cancelapply";

    private static final String BILLSTATUS = "billstatus";
    private static final String DECLARESTATUS = "declarestatus";
    private static final String ORG = "org";
    private static final String TYPE = "type";
    private static final String DECLARETYPE = "declaretype";
    private static final String CANCEL_SUBMIT = "cancel_submit";

    /**
     * Maps a bill's type value to the text shown in messages; a type missing from the map is
     * formatted as "null" by String.format.
     */
    private static Map<String, String> NSR_TYPE_MAP = TemplateTypeConstant.getMap();
    /**
     * Declare statuses that block both unaudit and apply, each mapped to the status text put into
     * the rejection message; filled once in the static block below.
     */
    private static Map<String, String> canNotUnAuditOrApplyMap = new HashMap<>();
    static {
        canNotUnAuditOrApplyMap.put(DeclareConstant.DECLARE_STATUS_DECLARING, ResManager.loadKDString("申报中", "DeclareCheckFacility_0", "taxc-tcvvt"));
        canNotUnAuditOrApplyMap.put(DeclareConstant.DECLARE_STATUS_DECLARED, ResManager.loadKDString("申报成功。", "DeclareCheckFacility_1", "taxc-tcvvt"));
        canNotUnAuditOrApplyMap.put("submitted", ResManager.loadKDString("已提交待申报", "DeclareCheckFacility_2", "taxc-tcvvt"));
        canNotUnAuditOrApplyMap.put("importing", ResManager.loadKDString("已申报未导入", "DeclareCheckFacility_3", "taxc-tcvvt"));
    }

    /**
     * Adds at most one message per call, and only for the six handled keys; any other key adds
     * nothing. Every message names the org, the type text and the period as start-end.
     */
    public static void setErrorMsgListWhenNSRXXOpt(List<String> msgList, String operationKey, DynamicObject dynamicObject) {
        String billStatus = dynamicObject.getString(BILLSTATUS);
        String declareStatus = dynamicObject.getString(DECLARESTATUS);
        String errorMsg = null;
        String orgName = dynamicObject.getDynamicObject(ORG).getString("name");
        // Both ends use the same Chinese year-month-day pattern and are joined with "-" in every
        // message.
        String startDate = DateUtils.format(dynamicObject.getDate(SKSSQQ), new DateUtils().yyyymmddChinese());
        String  endDate = DateUtils.format(dynamicObject.getDate(SKSSQZ), new DateUtils().yyyymmddChinese());
        String declareType = dynamicObject.getString(DECLARETYPE);
        String declareTypeStr = NSR_TYPE_MAP.get(dynamicObject.getString(TYPE));
        // Submit is refused for audited or already submitted bills; any other bill status passes.
        if (SUBMIT.equals(operationKey)) {
            if (DeclareConstant.BILL_STATUS_AUDIT.equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已审核，请先取消审核：%1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_4", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (DeclareConstant.BILL_STATUS_SUBMIT.equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已提交，无需重复提交：%1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_5", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (CANCEL_SUBMIT.equals(operationKey)) {
            // Cancel submit is allowed only from the submitted bill status.
            if (!DeclareConstant.BILL_STATUS_SUBMIT.equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据未提交，无法撤销提交：%1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_6", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (AUDIT.equals(operationKey)) {
            if (DeclareConstant.BILL_STATUS_AUDIT.equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已审核，无需重复审核：%1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_7", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (UNAUDIT.equals(operationKey)) {
            // Unaudit needs an audited bill whose declare status is not in
            // canNotUnAuditOrApplyMap; for example an audited bill with declare status "submitted"
            // gets the message with that status's text.
            if (!DeclareConstant.BILL_STATUS_AUDIT.equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("仅已审核数据可反审核：%1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_8", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (canNotUnAuditOrApplyMap.containsKey(declareStatus)) {
                String declareStatusChiStr = canNotUnAuditOrApplyMap.get(declareStatus);
                errorMsg = String.format(ResManager.loadKDString("%1$s %2$s属期报表 “%3$s”，不能反审核。", "DeclareCheckFacility_9", "taxc-tcvvt"),
                        orgName, startDate + "-" + endDate, declareStatusChiStr);
            }
        } else if (APPLY.equals(operationKey)) {
            // Apply follows the same two checks as unaudit, with its own wording.
            if (!DeclareConstant.BILL_STATUS_AUDIT.equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("已审核的数据才能确认申报：%1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_10", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (canNotUnAuditOrApplyMap.containsKey(declareStatus)) {
                String declareStatusChiStr = canNotUnAuditOrApplyMap.get(declareStatus);
                errorMsg = String.format(ResManager.loadKDString("%1$s %2$s属期报表 “%3$s”，不能确认申报。", "DeclareCheckFacility_11", "taxc-tcvvt"),
                        orgName, startDate + "-" + endDate, declareStatusChiStr);
            }
        } else if (CANCELAPPLY.equals(operationKey)) {
            // Cancel apply needs a declared status and, next, a manual declare type; a declared
            // bill filed another way gets the second message.
            if (!DeclareConstant.DECLARE_STATUS_DECLARED.equals(declareStatus)) {
                errorMsg = String.format(ResManager.loadKDString("只有申报成功的数据可取消申报： %1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_12", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (!DeclareConstant.DECLARE_TYPE_MANUAL.equals(declareType)) {
                // This message goes straight into the list, so errorMsg stays null and the shared
                // add below does nothing for this case.
                msgList.add(String.format(ResManager.loadKDString("申报方式为手工申报才能取消申报： %1$s %2$s %3$s，不符合条件。", "DeclareCheckFacility_13", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate));
            }
        }
        // Only a non-empty message is added, so a bill that passes leaves the list as it was.
        if (StringUtils.isNotEmpty(errorMsg)) {
            msgList.add(errorMsg);
        }
    }

    /**
     * A null or empty list returns before anything is saved. Each bill is changed in memory, then
     * all are saved together; an unknown key still stamps modifier and modifytime and saves.
     */
    public static void updateData(List<DynamicObject> updateList, String operationKey) {
        if (CollectionUtils.isEmpty(updateList)) {
            return;
        }
        // 申报状态修改
        for (DynamicObject bill : updateList) {
            // Only audit is matched without regard to case; the other keys must match exactly.
            if (AUDIT.equalsIgnoreCase(operationKey)) { // 审核
                bill.set(BILLSTATUS, DeclareConstant.BILL_STATUS_AUDIT);
                bill.set("auditdate", new Date());
                bill.set("auditor", RequestContext.get().getCurrUserId());
            }
            if (SUBMIT.equals(operationKey)) {
                bill.set(BILLSTATUS, DeclareConstant.BILL_STATUS_SUBMIT);
            }
            // Unsubmit and cancel submit both return the bill to the temp status.
            if (UNSUBMIT.equals(operationKey) || CANCEL_SUBMIT.equals(operationKey)) {
                bill.set(BILLSTATUS, DeclareConstant.BILL_STATUS_TEMP);
            }
            // Unaudit also returns the bill to temp and clears the audit date and auditor that
            // audit set.
            if (UNAUDIT.equals(operationKey)) {
                bill.set(BILLSTATUS, DeclareConstant.BILL_STATUS_TEMP);
                bill.set("auditdate", null);
                bill.set("auditor", null);
            }
            // Apply marks the bill declared by manual filing and stamps the declare date and
            // current user.
            if (APPLY.equals(operationKey)) {
                bill.set(DECLARESTATUS, DeclareConstant.DECLARE_STATUS_DECLARED);
                bill.set(DECLARETYPE, DeclareConstant.DECLARE_TYPE_MANUAL);
                bill.set("sbrq", new Date());
                bill.set("declarer", RequestContext.get().getCurrUserId());
            }
            // Cancel apply returns the bill to editing and clears the payment and declaration
            // fields so a later apply starts from empty values.
            if (CANCELAPPLY.equals(operationKey)) {
                bill.set(DECLARESTATUS, DeclareConstant.DECLARE_STATUS_EDITING);
                bill.set("paystatus", null);
                bill.set(DECLARETYPE, null);
                bill.set("paytype", null);
                bill.set("sbrq", null);
                bill.set("paydate", null);
                bill.set("payer", null);
                bill.set("declarer", null);
            }
            // Every bill gets the current user and time as last modifier, whatever the key.
            bill.set("modifier", RequestContext.get().getCurrUserId());
            bill.set("modifytime", new Date());
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    /**
     * A null template is looked up from the org and period; a null reporttype is derived from the
     * dates. No result is returned: passing means no exception. orgId must parse as a long, or
     * Long.parseLong throws NumberFormatException.
     */
    public static void checkOrgAndDate(DynamicObject template, String orgId, String reporttype, Date startDate, Date endDate, IFormView view) throws KDBizException {
        if (StringUtil.isEmpty(orgId)) {
            throw new KDBizException(ResManager.loadKDString("税务组织不存在。", "DeclareCheckFacility_14", "taxc-tcvvt"));
        }
        if (startDate == null) {
            throw new KDBizException(ResManager.loadKDString("所属期起不存在。", "DeclareCheckFacility_15", "taxc-tcvvt"));
        }
        if (endDate == null) {
            throw new KDBizException(ResManager.loadKDString("所属期止不存在。", "DeclareCheckFacility_16", "taxc-tcvvt"));
        }
        // 判断当前用户有无税务组织权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        // Passes when the user has rights on all orgs or the parsed org id is in the permitted
        // list.
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgs.contains(Long.parseLong(orgId))) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，请联系管理员进行用户授权。", "DeclareCheckFacility_17", "taxc-tcvvt"), orgId));
        }
        // 判断是否为纳税人
        if (!checkIsTaxpayer(orgId)) {
            throw new KDBizException(ResManager.loadKDString("该组织非可用纳税主体，请检查纳税人信息的正确性。", "DeclareCheckFacility_18", "taxc-tcvvt"));
        }
        // 纳税信息复核
        NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgId));
        // 判断会计准则和执行新准则是否维护
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
        // A missing tax main record skips every check below and ends in the "no available tax org"
        // error at the end of the method.
        DynamicObject dTctb = QueryServiceHelper.queryOne(TaxConstant.ENTITY_TAX_MAIN, "accountingstandards,newrule,registertime", new QFilter[]{orgFilter});
        if (dTctb != null) {
            String newrule = dTctb.getString("newrule");
            long accountingstandards = dTctb.getLong("accountingstandards");
            // 指定会计准则下未维护执行新准则时提示
            if (accountingstandards == 1072508277482326016L && (StringUtil.isEmpty(newrule) || "empty".equalsIgnoreCase(newrule))) {
                throw new KDBizException(ResManager.loadKDString("请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报。", "DeclareCheckFacility_19", "taxc-tcvvt"));
            }
            // 判断组织是否属于“中国大陆”
            isCHNTaxationsys(Long.parseLong(orgId));
            //判断组织是否开启了“组织财务报表报送”
            boolean isOpenTaxMainFinancial = MainReportUtil.isOpenTaxMainFinancial(orgId);
            if (!isOpenTaxMainFinancial) {
                throw new KDBizException(ResManager.loadKDString("组织财务报表报送未启用，请到纳税主体信息维护。", "DeclareCheckFacility_21", "taxc-tcvvt"));
            }
            //校验组织所有必填字段
            MainReportUtil.allRequiredFieldValidator(orgId);
            // When no template is found, the period's existing declaration records are counted so
            // that duplicates give a more specific error; zero or one record falls through to the
            // missing-template error below.
            if(Objects.isNull(template)){
                template = getTemplateType(orgId, startDate, endDate);
                if(null == template){
                    String startdateStr = DateUtils.format(startDate, "yyyy-MM-dd");
                    String enddateStr = DateUtils.format(endDate, "yyyy-MM-dd");
                    DynamicObjectCollection collection = YbnsrService.queryYbnsr(orgId, TcvvtTemplateUtils.TEMPLATE_TYPE,
                            startdateStr, enddateStr, Collections.emptyMap());
                    if(collection.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("当前组织所属税期申报表存在多份数据，请检查。", "DeclareCheckFacility_22", "taxc-tcvvt"));
                    }
                }
            }
            // 获取满足当前所属期的模板类型
            if (Objects.isNull(template)) {
                throw new KDBizException(ResManager.loadKDString("当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。", "DeclareCheckFacility_23", "taxc-tcvvt"));
            }
            // Start after end is refused only here, after the template lookup, so a reversed range
            // can first fail on the template.
            if (startDate.compareTo(endDate) > 0) {
                throw new KDBizException(ResManager.loadKDString("税款所属期填写错误。", "DeclareCheckFacility_24", "taxc-tcvvt"));
            }
            // 所属期须不晚于当前时间
            Date now = new Date();
            // The period must already have begun and ended: now must be strictly after the start
            // and not before the end. An end date of tomorrow fails; an end date earlier today
            // passes.
            if (now.compareTo(startDate) <= 0 || now.compareTo(endDate) < 0) {
                throw new KDBizException(ResManager.loadKDString("所属税期必须≤当前时间。", "DeclareCheckFacility_25", "taxc-tcvvt"));
            }
            Date tempStartDate = template.getDate("startdate");
            Date tempEndDate = template.getDate("enddate");
            // The period must overlap the template's validity; a null template end date means no
            // upper bound. A template from 2020-01-01 with period 2019-10-01 to 2019-12-31 fails
            // because the template start is after the period end.
            if (tempStartDate.compareTo(endDate) > 0 || (tempEndDate != null && tempEndDate.compareTo(startDate) < 0)) {
                throw new KDBizException(ResManager.loadKDString("所属税期不在模板有效期范围内。", "DeclareCheckFacility_26", "taxc-tcvvt"));
            }
            // 企业登记注册时间验证
            Date fregistertime = dTctb.getDate("registertime");
            // Registration inside the period passes; only registration after the period end is
            // refused.
            if (fregistertime != null && fregistertime.after(endDate)) {
                throw new KDBizException(ResManager.loadKDString("所属税期应≥企业登记时间。", "DeclareCheckFacility_27", "taxc-tcvvt"));
            }
            // 未传入时按日期推算报表类型
            if(reporttype == null ) {
                // May stay null when the dates fit no month, season or year, which leads to the
                // error in the else branch.
                reporttype = getReportType(startDate, endDate);
            }
            if (reporttype != null) {
                // 校验日期区间
                String taxLimit = getTaxLimits(reporttype);
                // The period must be a whole month, season or year matching the report type, else
                // the matching error text is thrown.
                boolean validDateRangeResult = DateUtils.validDateRange(taxLimit, startDate, endDate);
                if (!validDateRangeResult) {
                    throw new KDBizException(showDateErrorMsg(reporttype));
                }
                QFilter orgIdFilter = new QFilter(ORG, QCP.equals, Long.parseLong(orgId));
                boolean exists = false;
                // Overlap search is limited to these type codes for the same org.
                QFilter typeFilter = new QFilter(TYPE, QCP.in, Lists.newArrayList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011"));
                // A monthly declaration conflicts with a seasonal record whose period contains the
                // new start date.
                if (TaxConstant.TAX_DEADLINE_AYSB.equalsIgnoreCase(reporttype)) {
                    QFilter taxLimitFilter = new QFilter("taxlimit", QCP.equals, TaxConstant.TAX_LIMIT_SEASON);
                    QFilter skssqqzFilter = new QFilter(SKSSQQ, QCP.less_equals, startDate).and(new QFilter(SKSSQZ, QCP.large_equals, startDate));
                    exists = QueryServiceHelper.exists(DeclareConstant.ENTITY_MAIN, new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
                } else if (TaxConstant.TAX_DEADLINE_AJSB.equalsIgnoreCase(reporttype)) {
                    QFilter taxLimitFilter = new QFilter("taxlimit", QCP.equals, TaxConstant.TAX_LIMIT_MONTH);
                    QFilter skssqqzFilter = new QFilter(SKSSQQ, QCP.large_equals, startDate).and(new QFilter(SKSSQZ, QCP.less_equals, endDate));
                    exists = QueryServiceHelper.exists(DeclareConstant.ENTITY_MAIN, new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
                }
                if (exists) {
                    throw new KDBizException(ResManager.loadKDString("按月或季申报时，所属税期不能存在交集，请修改。", "DeclareCheckFacility_29", "taxc-tcvvt"));
                }
                // Yearly declaration is refused when the template type number is FR0003.
                if ("ansb".equalsIgnoreCase(reporttype)) {
                    String type = template.getString("type.number");
                    if ("FR0003".equalsIgnoreCase(type)) {
                        throw new KDBizException(ResManager.loadKDString("暂不支持小企业会计制度按年申报方式。", "DeclareCheckFacility_30", "taxc-tcvvt"));
                    }
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("所属税期需为月度、季度或年度期间，请检查所属时期的正确性。", "DeclareCheckFacility_28", "taxc-tcvvt"));
            }
            // Reached only when every check passed.
            return;
        }
        throw new KDBizException(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "DeclareCheckFacility_20", "taxc-tcvvt"));
    }

    /**
     * Delegates to the tax org business check using the parsed org id.
     */
    private static boolean checkIsTaxpayer(String orgId) {
        return TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(Long.parseLong(orgId));
    }

    /**
     * Returns the data carried by the TaxResult for the org.
     */
    private static boolean checkIsAudit(String orgId) {
        return TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgId)).getData();
    }

    /**
     * A span of more than 366 days returns null before any period test, so a 400-day range never
     * becomes a year. Otherwise the first entry of TAX_LIMITS the dates fit decides the result.
     */
    private static String getReportType(Date startDate, Date endDate) {
        // 先判断时间区间不能超过一年
        int dayDiff = DateUtils.getDayDiff(startDate, endDate);
        if (dayDiff > 366) {
            return null;
        }
        for (String taxLimit : TAX_LIMITS) {
            if (DateUtils.validDateRange(taxLimit, startDate, endDate)) {
                return getReportType(taxLimit);
            }
        }
        return null;
    }

    /**
     * Month maps to the AYSB deadline, season to AJSB and year to "ansb"; any other value gives
     * null.
     */
    public static String getReportType(String taxLimit) {
        String reportType = null;
        if (TaxConstant.TAX_LIMIT_SEASON.equals(taxLimit)) {
            reportType = TaxConstant.TAX_DEADLINE_AJSB;
        } else if (TaxConstant.TAX_LIMIT_YEAR.equals(taxLimit)) {
            reportType = "ansb";
        } else if (TaxConstant.TAX_LIMIT_MONTH.equals(taxLimit)) {
            reportType = TaxConstant.TAX_DEADLINE_AYSB;
        }
        return reportType;
    }

    /**
     * Picks the whole-period message for the report type's tax limit; an unknown report type gives
     * null.
     */
    private static String showDateErrorMsg(String reporttype) {
        String errorMsg = null;
        String taxLimit = getTaxLimits(reporttype);
        if (TaxConstant.TAX_LIMIT_SEASON.equals(taxLimit)) {
            errorMsg = ResManager.loadKDString("所属税期需为整季度。", "DeclareCheckFacility_31", "taxc-tcvvt");
        } else if (TaxConstant.TAX_LIMIT_MONTH.equals(taxLimit)) {
            errorMsg = ResManager.loadKDString("所属税期需为整月。", "DeclareCheckFacility_32", "taxc-tcvvt");
        } else if (TaxConstant.TAX_LIMIT_YEAR.equals(taxLimit)) {
            errorMsg = ResManager.loadKDString("所属税期需为整年。", "DeclareCheckFacility_33", "taxc-tcvvt");
        }
        return errorMsg;
    }

    /**
     * Inverse of getReportType(String); an unknown report type returns a single space, which
     * matches none of the tax limits.
     */
    private static String getTaxLimits(String reporttype) {
        if (TaxConstant.TAX_DEADLINE_AJSB.equals(reporttype)) {
            return TaxConstant.TAX_LIMIT_SEASON;
        } else if ("ansb".equals(reporttype)) {
            return TaxConstant.TAX_LIMIT_YEAR;
        } else if (TaxConstant.TAX_DEADLINE_AYSB.equals(reporttype)) {
            return TaxConstant.TAX_LIMIT_MONTH;
        }
        return " ";
    }

    /**
     * Public entry point that forwards to TcvvtTemplateUtils with the same org and dates.
     */
    public static DynamicObject getTemplateType(String orgid, Date sksqq, Date sksqz) {
        return TcvvtTemplateUtils.getTemplateType(orgid, sksqq, sksqz);
    }

    /**
     * 根据税期获取模板类型
     * @param orgid orgid
     * @param sksqq sksqq
     * @param sksqz sksqz
     * @return result
     */
    private static DynamicObject getTemplateTypeFromTp(String orgid, Date sksqq, Date sksqz) {
        // Needs a message record whose start and end dates equal the given ones exactly; the
        // template is then chosen by that record's accounting standard and newrule. Returns null
        // when no record matches.
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter startFilter = new QFilter("startdate", QCP.equals, sksqq);
        QFilter endFilter = new QFilter("enddate", QCP.equals, sksqz);
        DynamicObject messageTp = BusinessDataServiceHelper.loadSingle("tcvvt_message", "id,accountingstandards,newrule,registeraddress", new QFilter[]{orgFilter, startFilter, endFilter});
        if (messageTp != null) {
            return TcvvtTemplateUtils.getTemplateType(messageTp.getLong("accountingstandards.id"), messageTp.getString("newrule"), orgid, sksqq, sksqz);
        }
        return null;
    }

    /**
     * 国税制信息校验
     */
    private static void isCHNTaxationsys(Long orgId) {
        // Passes if any taxpayer record of the org carries the mainland China taxation system id;
        // otherwise throws with the org's main company name.
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndTaxpayer(Collections.singletonList(orgId));
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // The name is read before the check so the message can show it.
        String orgName = result.getData().getString("maincompany");
        // Starts false, so an empty or missing result list ends in the exception.
        Boolean isCHNTaxationsys =false;//默认不是大陆
        if (!ObjectUtils.isEmpty(listTaxResult) && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            List<DynamicObject> data = listTaxResult.getData();
            for (DynamicObject dyo : data) {
                long taxationsys = dyo.getLong("taxationsys.id");
                if (TaxationsysMappingEnum.CHN.getId().equals(taxationsys)) {
                    isCHNTaxationsys =true;
                }
            }
        }
        if (!isCHNTaxationsys) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”组织无中国大陆税制信息，请前往纳税主体信息页面进行配置。", "DeclareCheckFacility_34", "taxc-tcvvt"), orgName));
        }
    }
}
