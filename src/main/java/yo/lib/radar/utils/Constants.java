/*
 * Holds a shared Android log tag as a compile-time constant.
 */
package yo.lib.radar.utils;

public class Constants {
    public static final String LOG_TAG = "Radar";
}
