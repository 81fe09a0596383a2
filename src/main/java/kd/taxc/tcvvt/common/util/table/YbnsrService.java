/*
 * Looks up declaration headers in tcvat_nsrxx by organisation and period. The two queryYbnsr
 * overloads share periodFilters, which requires an exact start and end date plus optional extra
 * equality conditions. One overload adds a single type and returns one row, the other adds a type
 * list and returns all matches. queryDateRangeSbbId instead selects ids whose whole period lies
 * inside a date range.
 */
package kd.taxc.tcvvt.common.util.table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

/**
 * 申报主表（tcvat_nsrxx）查询
 */
public class YbnsrService {

    private static final String TCVAT_NSRXX = "tcvat_nsrxx";

    /**
     * The field list is shared by both queryYbnsr overloads, so their rows have the same columns.
     */
    private static final String FIELDS = "id,billno,billstatus,declarestatus,datatype,templateid,type,taxlimit,skssqq,skssqz";

    /**
     * 组织、类型、所属期（yyyy-MM-dd）完全相同的申报表；扩展参数为附加的等值条件
     */
    public static DynamicObject queryYbnsr(String orgId, String type, String skssqq, String skssqz, Map<String, Object> extendParams) {
        List<QFilter> filters = periodFilters(orgId, skssqq, skssqz, extendParams);
        // An equality condition on one type, combined with queryOne, yields a single object.
        filters.add(new QFilter("type", "=", type));
        return QueryServiceHelper.queryOne(TCVAT_NSRXX, FIELDS, filters.toArray(new QFilter[0]));
    }

    public static DynamicObjectCollection queryYbnsr(String orgId, List<String> types, String skssqq, String skssqz, Map<String, Object> extendParams) {
        List<QFilter> filters = periodFilters(orgId, skssqq, skssqz, extendParams);
        // An "in" condition accepts several types and returns every matching row.
        filters.add(new QFilter("type", "in", types));
        return QueryServiceHelper.query(TCVAT_NSRXX, FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * 所属期落在 [from, to] 内的申报表 id；types 为空时不按类型过滤
     */
    public static DynamicObjectCollection queryDateRangeSbbId(String orgId, List<String> types, String taxLimit, Date from, Date to) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        // The tax period kind is always required, so ranges from different period kinds are never
        // mixed.
        filters.add(new QFilter("taxlimit", "=", taxLimit));
        // Both bounds are inclusive and the whole period must fit inside them. For example, from
        // 2024-01-01 to 2024-06-30 matches the first and second quarters but not a period ending
        // 2024-07-31.
        filters.add(new QFilter("skssqq", ">=", from));
        filters.add(new QFilter("skssqz", "<=", to));
        // Only a null list skips the type condition. A non-null list, even an empty one, is still
        // applied.
        if (types != null) {
            filters.add(new QFilter("type", "in", types));
        }
        return QueryServiceHelper.query(TCVAT_NSRXX, "id", filters.toArray(new QFilter[0]));
    }

    private static List<QFilter> periodFilters(String orgId, String skssqq, String skssqz, Map<String, Object> extendParams) {
        List<QFilter> filters = new ArrayList<>();
        // orgId must be numeric or Long.valueOf throws. The dates are parsed as yyyy-MM-dd, and a
        // blank string becomes a null value in the filter.
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        if (extendParams != null) {
            // Each entry adds an equality condition keyed by field name, in the map's iteration
            // order.
            for (Map.Entry<String, Object> entry : extendParams.entrySet()) {
                filters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
            }
        }
        return filters;
    }
}
