/*
 * Adds an error-level log call that builds its message with the inherited format helper.
 */
package yo.skyeraser.utils;

import android.util.Log;

/**
 * The radar library's logger, with errors added.
 */
public class Logger extends yo.lib.radar.utils.Logger {
    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}
