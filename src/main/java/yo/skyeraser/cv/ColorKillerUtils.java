/*
 * Helpers for plain-Java colour matching: unpacking a packed colour into byte channels, a
 * threshold comparison of two channel arrays, and an average colour taken from a bitmap's top row.
 */
package yo.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorKillerUtils {
    private static int ourThreshold = 15;

    /**
     * Channels go from low byte to high, so a packed ARGB colour gives blue, green, red, alpha:
     * 0xFF102030 gives [0x30, 0x20, 0x10, 0xFF].
     */
    public static void argbToChannels(int src, int[] dest) {
        dest[0] = (src) & 0xFF;
        dest[1] = (src>>8) & 0xFF;
        dest[2] = (src>>16) & 0xFF;
        dest[3] = (src>>24) & 0xFF;
    }

    /**
     * Returns 255 when the largest per-channel difference is at most 15, and 0 otherwise. Diffs 3,
     * 20, 0, 0 give 0. Array b must be at least as long as a.
     */
    public static int pixelsCompare(int[] a, int[] b) {
        int maxVal = 0;
        for (int i = 0; i < a.length; i++) {
            int diff = Math.abs(a[i] - b[i]);
            if (diff > maxVal) {
                maxVal = diff;
            }
        }

        return (maxVal <= ourThreshold) ? 255 : 0;
    }

    /**
     * Averages only the first row of pixels; a zero-width bitmap makes the divisions throw
     * ArithmeticException. The alpha channel is averaged only when the bitmap has alpha, and 255
     * is used otherwise.
     */
    public static int getDominantColor(Bitmap bitmap) {
        boolean hasAlpha = bitmap.hasAlpha();

        int len = bitmap.getWidth();
        int[] colors = new int[len];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), 1);

        int ALL = 0;
        int R = 0;
        int G = 0;
        int B = 0;
        for (int i = 0; i < len; i++) {
            int color = colors[i];

            R += ((color) >> 16) & 0xFF;
            G += ((color) >>  8) & 0xFF;
            B += (color)          & 0xFF;

            ALL += hasAlpha ? color >>> 24 : 0;
        }

        return Color.argb(hasAlpha ? ALL / len : 255, R/len, G/len, B/len);
    }
}
