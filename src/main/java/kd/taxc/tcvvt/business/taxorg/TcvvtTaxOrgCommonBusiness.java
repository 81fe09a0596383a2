/*
 * Answers tax-org questions for the tcvvt app: which orgs are taxpayers, which tax orgs are
 * enabled, and which orgs a user may view. The permission-aware methods share getPermOrgs, which
 * resolves view permission on bastax_taxorg. A user with all-org permission bypasses the org
 * filter. Results are org ids, because a tax org's id is its org id.
 */
package kd.taxc.tcvvt.business.taxorg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tcvvt.common.util.PermissionUtils;

/**
 * 税务组织（bastax_taxorg）与纳税主体（tctb_tax_main）的公共查询；税务组织 id 与组织 id 相同
 */
public class TcvvtTaxOrgCommonBusiness {

    private static final String BASTAX_TAXORG = "bastax_taxorg";

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    /**
     * Status value of an enabled tax org; it is compared as a string.
     */
    private static final String ENABLE = "1";

    private static final String APP_ID = "tcvvt";

    /** 查看权限项 */
    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * 入参组织中为纳税人的税务组织
     */
    public static List<Long> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // The result contains only org ids from the input that are marked as taxpayers, whatever
        // their status.
        QFilter filter = new QFilter("org.id", "in", orgIds).and(new QFilter("istaxpayer", "=", Boolean.TRUE));
        return queryTaxOrgIds(filter);
    }

    /**
     * 全部为纳税人的税务组织
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayer() {
        return queryTaxOrgIds(new QFilter("istaxpayer", "=", Boolean.TRUE));
    }

    /**
     * Checks only the taxpayer flag and ignores status, so a disabled taxpayer tax org still
     * returns true.
     */
    public static boolean isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        return QueryServiceHelper.exists(BASTAX_TAXORG, new QFilter[]{new QFilter("org.id", "=", orgId),
                new QFilter("istaxpayer", "=", Boolean.TRUE)});
    }

    /**
     * 组织存在已启用的税务组织
     */
    public static boolean isTaxcOrgExistByOrgId(Long orgId) {
        return QueryServiceHelper.exists(BASTAX_TAXORG, new QFilter[]{new QFilter("org.id", "=", orgId),
                new QFilter("status", "=", ENABLE)});
    }

    /**
     * 按条件查纳税主体，返回组织 id；selectField 为空时取 orgid
     */
    public static List<Long> queryTaxcMainByCustomFilter(String selectField, QFilter[] filters) {
        // Only null falls back to orgid; any other value is used as given. The chosen field must
        // hold a long value.
        String field = selectField == null ? "orgid" : selectField;
        // Aliasing to id lets the mapping below read any chosen field the same way.
        DynamicObjectCollection rows = QueryServiceHelper.query(TCTB_TAX_MAIN, field + " as id", filters);
        // distinct removes repeats but keeps first-seen order.
        return rows.stream().map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * 用户有权限的已启用税务组织
     */
    public static List<Long> queryTaxcOrgIdsWithPerm(long userId) {
        HasPermOrgResult perm = getPermOrgs(userId);
        QFilter filter = new QFilter("status", "=", ENABLE);
        // With all-org permission no org filter is added, so every enabled tax org is returned.
        if (!perm.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", perm.getHasPermOrgs()));
        }
        return queryTaxOrgIds(filter);
    }

    /**
     * 组织视图下用户有权限的组织，保持视图中的顺序
     */
    public static List<Long> queryOrgIdByViewWithPerm(long userId, String viewNumber) {
        List<Long> viewOrgIds = OrgUnitServiceHelper.getAllOrgByViewNumber(viewNumber, false);
        HasPermOrgResult perm = getPermOrgs(userId);
        // The view's order is kept, and hasAllOrgPerm lets every view org through without a
        // membership test.
        return viewOrgIds.stream().filter(id -> perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)).collect(Collectors.toList());
    }

    /**
     * Permission is resolved for the tcvvt app on bastax_taxorg with the view permission item.
     */
    private static HasPermOrgResult getPermOrgs(long userId) {
        return PermissionUtils.getAllPermOrgsByUserId(APP_ID, BASTAX_TAXORG, PERM_VIEW, userId);
    }

    /**
     * Unlike queryTaxcMainByCustomFilter, no distinct is applied here, so the ids are returned as
     * the query yields them.
     */
    private static List<Long> queryTaxOrgIds(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(BASTAX_TAXORG, "org.id as id", new QFilter[]{filter});
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
