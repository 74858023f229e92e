// Stand-in for the host platform API (kd.bos): string helpers.
package kd.bos.dataentity.utils;

import org.apache.commons.lang3.Strings;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return Strings.CS.equals(a, b);
    }
}
