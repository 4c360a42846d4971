/*
 * Formats a long as lowercase hex, so 255 gives "ff" and -1 gives sixteen f digits.
 */
package rs.lib.util;

public class StringUtil {
    public static String hex(long value) {
        return Long.toHexString(value);
    }
}
