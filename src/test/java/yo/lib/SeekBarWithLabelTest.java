/*
 * Checks how SeekBarWithLabel places its floating label over the thumb, maps touch positions back
 * to the nearest step and reports a step's window x. It also checks that right-to-left layout
 * mirrors all of this. Each bar is 300 pixels wide inside a real activity, with max 4 and five
 * labels, one per step, so step p sits p/4 of the axis width past the axis start.
 */
package yo.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.lib.radar.tile.view.SeekBarWithLabel;

@RunWith(RobolectricTestRunner.class)
public class SeekBarWithLabelTest {
    static final List<String> LABELS = Arrays.asList("now", "1h", "2h", "3h", "4h");

    static SeekBarWithLabel bar(int layoutDirection) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SeekBarWithLabel bar = new SeekBarWithLabel(activity);
        bar.setLayoutDirection(layoutDirection);
        FrameLayout root = new FrameLayout(activity);
        root.addView(bar, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        bar.setMax(4);
        bar.setProgressLabels(LABELS);
        // Idling the main looper runs its queued tasks, so layout and posted label updates land
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return bar;
    }

    static void progress(SeekBarWithLabel bar, int progress) {
        bar.setProgress(progress);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView label(SeekBarWithLabel bar) {
        // The label is read as the first child of the badge_section group.
        return (TextView) ((ViewGroup) bar.findViewById(R.id.badge_section)).getChildAt(0);
    }

    @Test
    public void labelRidesAboveTheThumb() {
        SeekBarWithLabel bar = bar(View.LAYOUT_DIRECTION_LTR);
        progress(bar, 1);
        TextView label = label(bar);
        assertEquals("1h", label.getText().toString());
        int half = label.getMeasuredWidth() / 2;
        int start = bar.getAxisStart();
        int width = bar.getAxisWidth();
        // Step 1 is a quarter of the axis. The label's left edge is the axis start plus (int)
        // (0.25 * width), less half the label width, so the label's center rides the thumb.
        assertEquals(start + (int) (0.25f * width) - half, label.getTranslationX(), 0);
        progress(bar, 4);
        // At the last step the label is centered over the axis end.
        assertEquals(start + width - label(bar).getMeasuredWidth() / 2, label(bar).getTranslationX(), 0);

        assertEquals(2, bar.getNearestProgress(start + 0.5f * width));
        // Positions round to the nearest step: 0.4 * 4 = 1.6 gives 2, 0.3 * 4 = 1.2 gives 1, and
        // 0.8 * 4 = 3.2 gives 3.
        assertEquals(2, bar.getNearestProgress(start + 0.4f * width));
        assertEquals(1, bar.getNearestProgress(start + 0.3f * width));
        assertEquals(3, bar.getNearestProgress(start + 0.8f * width));
        assertEquals(0, bar.getNearestProgress(start + 2 * width));

        int[] location = new int[2];
        bar.getSeekBar().getLocationInWindow(location);
        // Window x adds the seek bar's window position to the rounded axis offset, so step 3 is
        // round(0.75 * width) past the axis start.
        assertEquals(location[0] + start + Math.round(0.75f * width), bar.getProgressPositionOnScreen(3));
    }

    @Test
    public void rtlMeasuresFromTheRightEdge() {
        SeekBarWithLabel bar = bar(View.LAYOUT_DIRECTION_RTL);
        progress(bar, 1);
        TextView label = label(bar);
        int half = label.getMeasuredWidth() / 2;
        int start = bar.getAxisStart();
        int width = bar.getAxisWidth();
        // Right-to-left negates the whole translation, while getNearestProgress still counts from
        // the axis start: 0.7 * 4 = 2.8 gives 3.
        assertEquals(-(start + (int) (0.25f * width) - half), label.getTranslationX(), 0);
        assertEquals(3, bar.getNearestProgress(start + 0.7f * width));

        SeekBar seekBar = bar.getSeekBar();
        int[] location = new int[2];
        seekBar.getLocationInWindow(location);
        // On screen, step 3 is measured leftward from the seek bar's right edge.
        assertEquals(location[0] + seekBar.getWidth() - start - Math.round(0.75f * width),
                bar.getProgressPositionOnScreen(3));
    }

    @Test
    public void paddingsMakeRoomForTheWidestLabel() {
        SeekBarWithLabel bar = bar(View.LAYOUT_DIRECTION_LTR);
        bar.adjustedPaddings(LABELS);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bar.getSeekBar().getLayoutParams();
        progress(bar, 0);
        int widest = 0;
        for (String text : LABELS) {
            label(bar).setText(text);
            // measure(0, 0) uses an unspecified spec, so each label reports its natural width.
            label(bar).measure(0, 0);
            widest = Math.max(widest, label(bar).getMeasuredWidth());
        }
        // Each side margin is half the widest label less the seek bar's own padding on that side.
        // Margin plus padding therefore leaves half the widest label of room beyond each end of
        // the axis.
        assertEquals(widest / 2 - bar.getSeekBar().getPaddingStart(), params.getMarginStart());
        assertEquals(widest / 2 - bar.getSeekBar().getPaddingEnd(), params.getMarginEnd());
    }
}
