/*
 * Trims a string and returns null for null or all-blank input: " a " gives "a" and "  " gives
 * null.
 */
package org.zenritec.sdk.toolkit.util.lang;

public final class StrUtil {

    private StrUtil() {
    }

    public static String trimToNull(String str) {
        if (null == str) {
            return null;
        }

        String trimmed = str.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
