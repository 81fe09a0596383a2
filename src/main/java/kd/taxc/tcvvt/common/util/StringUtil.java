/*
 * Null-safe string checks that delegate to commons-lang StringUtils. Empty means null or "", while
 * blank also covers whitespace-only strings.
 */
package kd.taxc.tcvvt.common.util;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具（空值安全）
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return StringUtils.equalsIgnoreCase(str1, str2);
    }

    public static String defaultString(String str) {
        return StringUtils.defaultString(str);
    }

    /**
     * 非空且全部为数字
     */
    public static boolean isOnlyNumber(String str) {
        // The isNotEmpty guard is needed because commons-lang's isNumeric returns true for "".
        // Signs and decimal points fail, so "-1" and "1.5" are not numbers here.
        return StringUtils.isNotEmpty(str) && StringUtils.isNumeric(str);
    }
}
