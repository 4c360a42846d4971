/*
 * Maps a text key to display text by returning the key itself.
 */
package rs.lib.locale;

public class RsLocale {
    /**
     * The text to show for a key. Keys are English texts, shown as they are.
     */
    public static String get(String key) {
        return key;
    }
}
