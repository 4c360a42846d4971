/*
 * Builds a compound control: a horizontal row, inflated from a layout, that holds a seek bar and a
 * text label, tinted with the bottom bar icon color and ranging from 0 to 50. The label always
 * shows the current progress. The registered listener hears only changes made by the user, so
 * setValue updates the label without notifying the listener.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import yo.skyeraser.R;

public class ThresholdSeekBar extends LinearLayout {

    private SeekBar myThresholdBar;

    private boolean myIsSelfChange;

    /**
     * Callback for threshold changes made by the user; it receives the new progress in 0..50.
     */
    public interface OnThresholdChangeListener {
        void onThresholdChanged(int newValue);
    }

    private OnThresholdChangeListener myThresholdChangeListener;

    public ThresholdSeekBar(Context context) {
        super(context);
        init();
    }

    public ThresholdSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThresholdSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All constructors share this setup; the inflated layout must contain views with the ids
     * seek_bar and seek_bar_value, or the lookups return null.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.magic_wand_theshold_seekbar, this, true);
        myThresholdBar = (SeekBar) findViewById(R.id.seek_bar);
        final int color = ContextCompat.getColor(getContext(), R.color.sky_eraser_bottom_bar_icon_tint);
        myThresholdBar.getIndeterminateDrawable()
                .setColorFilter(color, PorterDuff.Mode.SRC_IN);
        myThresholdBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        final Drawable thumbDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_threshold_thumb_circle));
        DrawableCompat.setTint(thumbDrawable, ContextCompat
                .getColor(getContext(), R.color.sky_eraser_bottom_bar_icon_tint));
        myThresholdBar.setThumb(thumbDrawable);

        // The bar runs from 0 to 50, and SeekBar clamps any progress set outside that range.
        myThresholdBar.setMax(50);
        myThresholdBar.setIndeterminate(false);
        final TextView tvSeekBarValue = (TextView) findViewById(R.id.seek_bar_value);
        myThresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSeekBarValue.setText(Integer.toString(progress));
                // Changes made through setValue arrive with fromUser false, so only the label
                // changes for them.
                if (fromUser && myThresholdChangeListener != null) {
                    myThresholdChangeListener.onThresholdChanged(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
    }

    /**
     * Passing null stops notifications; the field is read again on every progress change.
     */
    public void setThresholdChangeListener(OnThresholdChangeListener thresholdChangeListener) {
        myThresholdChangeListener = thresholdChangeListener;
    }

    public void setValue(int value) {
        myThresholdBar.setProgress(value);
    }
}
