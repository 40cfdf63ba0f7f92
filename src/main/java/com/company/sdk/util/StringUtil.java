/*
 * Null-tolerant string emptiness checks; isNotEmpty is the exact negation of isEmpty.
 */
package com.company.sdk.util;

public class StringUtil {

    /**
     * null 或 "" 时返回 true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
