/*
 * Helps with right-to-left layouts: it reads a view's layout direction and sums offsets with the
 * sign that direction needs.
 */
package yo.lib.radar.utils;

import android.view.View;

public class LayoutUtils {
    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The sum of the values, negated in RTL, where positions are measured from the right edge.
     */
    public static int performRtlDependantAddition(boolean isRtl, int... values) {
        // For example, the values 10 and 5 give 15, or -15 in RTL; no values at all give 0.
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return isRtl ? -sum : sum;
    }
}
