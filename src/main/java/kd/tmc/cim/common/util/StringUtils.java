package kd.tmc.cim.common.util;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsAny(String value, String... candidates) {
        for (String candidate : candidates) {
            if (equals(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
