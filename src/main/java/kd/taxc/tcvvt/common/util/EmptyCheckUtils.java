/*
 * Null-safe emptiness checks that delegate to commons-lang3 ObjectUtils.isEmpty. A whitespace-only
 * string does not count as empty.
 */
package kd.taxc.tcvvt.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 判空工具：null、空字符串、空集合、空Map、空数组为空
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
