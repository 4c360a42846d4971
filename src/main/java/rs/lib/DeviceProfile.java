/*
 * Reports the longer side of the whole display from the system resources, so a 1080 x 1920 screen
 * gives 1920 in either orientation.
 */
package rs.lib;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DeviceProfile {
    /**
     * The longer side of the display, in pixels.
     */
    public static int getMaxDisplayWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
