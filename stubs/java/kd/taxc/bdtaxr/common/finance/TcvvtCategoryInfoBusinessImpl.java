// Stand-in for the shared tax library's business-category lookup of the tax main record (tctb_tax_main), written from its callers.
package kd.taxc.bdtaxr.common.finance;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The categories of an org are the rows of tctb_tax_main.categoryentryentity, told apart by taxtype
 * ("cwbb" financial reports, "qhjt" large-group taxpayer, "zdsy" key tax source); each row has enable,
 * and the cwbb row also declareperiod and submissionform.
 */
public class TcvvtCategoryInfoBusinessImpl {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String ENTRY = "categoryentryentity";

    /** The org's cwbb category row (enable, declareperiod, submissionform), or null. */
    public static DynamicObject querycwbbCategoryInfoByOrgId(String orgId) {
        DynamicObject main = loadTaxMain(orgId, "cwbb");
        if (main == null || main.getDynamicObjectCollection(ENTRY).isEmpty()) {
            return null;
        }
        return main.getDynamicObjectCollection(ENTRY).get(0);
    }

    /** The tax main record (taxorg, ...) with only its qhjt category rows, or null. */
    public static DynamicObject queryqhjtCategoryInfoByOrgId(String orgId) {
        return loadTaxMain(orgId, "qhjt");
    }

    public static DynamicObject queryzdsyCategoryInfoByOrgId(String orgId) {
        return loadTaxMain(orgId, "zdsy");
    }

    /** The given orgs whose tax main record has an enabled row of the category. */
    public static List<Long> querycwbbCategoryInfoByOrgIds(List<Long> orgIds) {
        return queryOrgIdsByCategory(orgIds, "cwbb");
    }

    public static List<Long> queryqhjtCategoryInfoByOrgIds(List<Long> orgIds) {
        return queryOrgIdsByCategory(orgIds, "qhjt");
    }

    public static List<Long> queryzdsyCategoryInfoByOrgIds(List<Long> orgIds) {
        return queryOrgIdsByCategory(orgIds, "zdsy");
    }

    /** The given orgs whose tax main record uses the accounting standard. */
    public static List<Long> filterAccountstandardByOrgIds(List<Long> orgIds, Long accountstandardId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(TCTB_TAX_MAIN, "orgid", new QFilter[] {
            new QFilter("orgid", "in", orgIds), new QFilter("accountingstandards", "=", accountstandardId)});
        return rows.stream().map(r -> r.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    /** The accounting standard id of the org's tax main record, or null. */
    public static Long getAccountstandardByOrgId(Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "accountingstandards",
            new QFilter[] {new QFilter("orgid", "=", orgId)});
        return row == null || row.getLong("accountingstandards") == 0L ? null : row.getLong("accountingstandards");
    }

    private static DynamicObject loadTaxMain(String orgId, String taxType) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(TCTB_TAX_MAIN, "orgid,taxorg," + ENTRY,
            new QFilter[] {new QFilter("orgid", "=", Long.valueOf(orgId))});
        if (main != null) {
            main.getDynamicObjectCollection(ENTRY).removeIf(r -> !taxType.equals(r.getString("taxtype")));
        }
        return main;
    }

    private static List<Long> queryOrgIdsByCategory(List<Long> orgIds, String taxType) {
        DynamicObject[] mains = BusinessDataServiceHelper.load(TCTB_TAX_MAIN, "orgid," + ENTRY,
            new QFilter[] {new QFilter("orgid", "in", orgIds)});
        return java.util.Arrays.stream(mains)
            .filter(m -> m.getDynamicObjectCollection(ENTRY).stream()
                .anyMatch(r -> taxType.equals(r.getString("taxtype")) && r.getBoolean("enable")))
            .map(m -> m.getLong("orgid")).distinct().collect(Collectors.toList());
    }
}
