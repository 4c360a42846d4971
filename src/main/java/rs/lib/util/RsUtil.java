/*
 * Compares two objects with equals, treating two nulls as equal and a single null as unequal.
 */
package rs.lib.util;

public class RsUtil {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
