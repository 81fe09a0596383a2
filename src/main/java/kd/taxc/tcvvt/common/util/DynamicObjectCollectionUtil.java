/*
 * Collects the distinct values found at a property path across the rows of a
 * DynamicObjectCollection, dropping empty ones.
 */
package kd.taxc.tcvvt.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分录集合工具
 */
public class DynamicObjectCollectionUtil {

    /**
     * 取各行指定路径（如 org.id）的主键值，空值（null、0、空串）不计入
     */
    public static Set<Object> getPkValueSet(DynamicObjectCollection rows, String path) {
        // LinkedHashSet removes duplicates and keeps the order in which values were first seen. A
        // null collection gives an empty set.
        Set<Object> values = new LinkedHashSet<>();
        if (rows == null) {
            return values;
        }
        for (DynamicObject row : rows) {
            Object value = row.get(path);
            // Any Number whose long value is 0 is treated as empty. This covers 0L and also a
            // decimal such as 0.5, which truncates to 0.
            if (value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
                continue;
            }
            values.add(value);
        }
        return values;
    }
}
