/*
 * Writes verbose Android log lines, and formats the message with String.format only when arguments
 * are given.
 */
package yo.lib.radar.utils;

import android.util.Log;

public class Logger {
    /**
     * A message without args is logged as it is.
     */
    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    protected static String format(String format, Object... args) {
        // Without args a message containing % is never parsed, so a stray format sign can't make
        // it throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
