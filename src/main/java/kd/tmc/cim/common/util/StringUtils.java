/*
 * Passes case-sensitive string checks to Apache Commons Lang: equality, whether a value matches
 * any candidate, and non-emptiness, where both null and "" count as empty.
 */
package kd.tmc.cim.common.util;

import org.apache.commons.lang3.Strings;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return Strings.CS.equals(a, b);
    }

    public static boolean equalsAny(String value, String... candidates) {
        return Strings.CS.equalsAny(value, candidates);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }
}
