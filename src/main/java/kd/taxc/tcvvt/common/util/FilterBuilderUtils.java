/*
 * Builds one QFilter from a JSON array of condition rows, checking each field against the entity's
 * metadata. Rows are read in order: the first row seeds the result, and each later row is joined
 * with "or" if its logic says so, otherwise with "and".
 */
package kd.taxc.tcvvt.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;

/**
 * 取数规则条件（conditionjson）转换为实体上的 QFilter。
 * conditionjson 为条件行数组：[{"field":"account.number","cp":"=","value":"6001"},{"logic":"or",...}]，
 * 各行按顺序以 and（默认）或 or 连接。
 */
public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionJson, String entityName) {
        // A null or empty condition string gives null, so callers must handle a null filter.
        if (StringUtil.isEmpty(conditionJson)) {
            return null;
        }
        JSONArray rows = JSON.parseArray(conditionJson);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String field = row.getString("field");
            Object value = row.get("value");
            // The property is looked up only to detect date fields. An unknown field returns no
            // DateTimeProp, and its value is used as it is.
            DynamicProperty property = entityType.getProperty(field);
            // 日期字段的条件值按日期比较
            if (property instanceof DateTimeProp && value instanceof String) {
                // Date values are parsed as "yyyy-MM-dd". A blank string becomes null, and a badly
                // formatted one throws IllegalArgumentException.
                value = DateUtils.stringToDate((String) value);
            }
            QFilter filter = new QFilter(field, row.getString("cp"), value);
            // The first row's logic is never read, because that row only seeds the result.
            if (result == null) {
                result = filter;
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                result.or(filter);
            } else {
                result.and(filter);
            }
        }
        return result;
    }
}
