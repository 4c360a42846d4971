/*
 * Shows a seek bar with a text label that sits centered above the thumb and is rebuilt at the
 * current progress. The layout listens to its own SeekBar, places a fresh label on each progress
 * change once the bar has been laid out, and then passes the event on to an external listener in a
 * later message-loop pass. Label text comes from an optional list indexed by progress, or from the
 * number itself. The axis helpers turn progress values into pixel x positions, and back, from the
 * bar's width, padding and start/end margins. adjustedPaddings sets the bar's margins so the
 * widest label fits at either end.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

/**
 * Touch-enabled {@link android.widget.SeekBar} with custom progress-label and ability to request
 * dimensions of seekbar's contents we work with here (in pixels).
 */
public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public final static String LOG_TAG = Constants.LOG_TAG + "::SeekBarWithLabel";
    /**
     * Label view placed most recently in the badge section; each updateProgress replaces it, and
     * it stays null until the first one.
     */
    private TextView myLabel;
    /**
     * Text used by the next updateProgress; onProgressChanged overwrites it with the text for the
     * new progress.
     */
    private String myLabelText;
    /**
     * Optional texts indexed by progress value; a progress past the end of the list falls back to
     * its number.
     */
    private List<String> myProgressLabels;
    /**
     * False while the user drags; updateProgress reads it to create the new label hidden.
     */
    private boolean myIsLabelVisible = true;
    /**
     * Receives forwarded callbacks; it is read when each callback runs, not when the event
     * arrives.
     */
    private OnSeekBarChangeListener myExtSeekBarChangeListener;
    private SeekBar mySeekBar;
    private ViewGroup myBadgeSection;

    public SeekBarWithLabel(Context context) {
        super(context);
        init(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Returns SeekBar we work with. Add all related listeners except {@link OnSeekBarChangeListener}
     * <p/>
     * To add enclosed {@link OnSeekBarChangeListener} use {@link SeekBarWithLabel#setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener)}
     *
     * @return the enclosed SeekBar
     */
    public SeekBar getSeekBar() {
        return mySeekBar;
    }

    /**
     * Must run from every constructor before anything else, because all view fields stay null
     * until found here. Inflating with attachToRoot true makes the layout's views children of this
     * LinearLayout.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.view_seekbar_with_label, this, true);
        myLabel = (TextView) findViewById(R.id.tv_progress);
        mySeekBar = (SeekBar) findViewById(R.id.bar);
        mySeekBar.setOnSeekBarChangeListener(this);

        myBadgeSection = (ViewGroup)findViewById(R.id.badge_section);

        Drawable circle = ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle);
        // The drawable is wrapped first so that the tint set on the next line applies through the
        // compat path.
        circle = DrawableCompat.wrap(circle);
        DrawableCompat.setTint(circle, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        mySeekBar.setThumb(circle);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);

        // Until the bar, and any label already shown, have a measured width, the event is dropped
        // entirely, and the external listener is not called for it either; a zero width would put
        // the label at the wrong x.
        if (mySeekBar.getWidth() != 0 && (myLabel == null || myLabel.getWidth() != 0)) {
            myLabelText = getLabelForProgress(progress);
            updateProgress(progress);

            // call listener _after_ updating the view, so the label position is already updated
            post(new Runnable() {
                @Override
                public void run() {
                    if (myExtSeekBarChangeListener != null) {
                        myExtSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                    }
                }
            });

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only labels created after this point are hidden; the label already on screen keeps its
        // visibility until the next updateProgress replaces it.
        myIsLabelVisible = false;

        if (myExtSeekBarChangeListener != null) {
            myExtSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Shows the current label at once instead of waiting for the next progress change.
        myIsLabelVisible = true;

        if (myLabel != null) {
            myLabel.setVisibility(myIsLabelVisible ? View.VISIBLE : View.INVISIBLE);
        }

        if (myExtSeekBarChangeListener != null) {
            myExtSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Usable track length. For example, a width of 300 with padding of 16 on each side gives 268;
     * the result is not positive before layout.
     */
    public int getAxisWidth() {
        return mySeekBar.getWidth()-(ViewCompat.getPaddingStart(mySeekBar) + ViewCompat.getPaddingEnd(mySeekBar));
    }

    /**
     * Get X coordinate of first seek bar progress
     */
    public int getAxisStart() {

        // Offset of progress 0: start padding, plus start margin when the bar's layout params
        // support margins.
        ViewGroup.LayoutParams lparams = mySeekBar.getLayoutParams();
        int dx = ViewCompat.getPaddingStart(mySeekBar);
        if(lparams instanceof ViewGroup.MarginLayoutParams) {
            dx+= MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) lparams);
        }

        return dx;
    }

    /**
     * Mirror of getAxisStart for the end side: end padding plus end margin.
     */
    public int getAxisEnd() {
        ViewGroup.LayoutParams lparams = mySeekBar.getLayoutParams();
        int dx = ViewCompat.getPaddingEnd(mySeekBar);
        if(lparams instanceof ViewGroup.MarginLayoutParams) {
            dx+= MarginLayoutParamsCompat.getMarginEnd((ViewGroup.MarginLayoutParams)lparams);
        }

        return dx;
    }

    private void updateProgress(int progress) {

        Logger.v(LOG_TAG, "updateProgress: prg=%d, myIsLabelVisible=%b", progress, myIsLabelVisible);

        // Each call throws away the previous label and inflates a new one, so only one label is
        // ever in the section.
        myBadgeSection.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the view gets layout params from this layout but is added to
        // the badge section below instead.
        TextView textView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        float percent = progress / (float) mySeekBar.getMax();
        int dx = getAxisStart();
        int maxWidth = getAxisWidth();
        textView.setText(myLabelText);
        // measure(0,0) passes UNSPECIFIED in both dimensions, so the measured width is the natural
        // width of the text.
        textView.measure(0,0);
        int tvHalfWidth = textView.getMeasuredWidth()/2;

        // The end cases pass exact offsets. When max is 0 and progress is 0, the NaN percent is
        // never used. Example for a middle value: axis start 20, axis width 200, max 10, progress
        // 3 and label width 30 pass 20, 60 and -15, which the helper combines by layout direction.
        if (progress == 0) {
            dx = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), dx, -tvHalfWidth);
        } else if (progress == mySeekBar.getMax()) {
            dx =LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), dx, maxWidth, -tvHalfWidth);
        } else {
            dx =LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), dx, (int) (percent * maxWidth), -tvHalfWidth);
        }

        ViewCompat.setTranslationX(textView, dx);

        textView.setVisibility(myIsLabelVisible ? View.VISIBLE : View.INVISIBLE);

        myBadgeSection.addView(textView);
        // The new view becomes myLabel, so onStopTrackingTouch and the width check in
        // onProgressChanged act on the label that is visible now.
        myLabel = textView;

        invalidate();
    }

    /**
     * Lets callers start or end the drag state without a SeekBar reference.
     */
    public void onStartTrackingTouch() {
        onStartTrackingTouch(mySeekBar);
    }

    public void onStopTrackingTouch() {
        onStopTrackingTouch(mySeekBar);
    }

    /**
     * Set label text and progress for the SeekBar
     */
    protected void setProgress(String label, int progress) {
        // SeekBar calls onProgressChanged only when the value changes, and that callback then
        // recomputes the text from the progress.
        myLabelText = label;
        mySeekBar.setProgress(progress);
    }

    public void setMax(int i) {
        mySeekBar.setMax(i);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        myExtSeekBarChangeListener = listener;
    }

    /**
     * Result is in window coordinates (getLocationInWindow), not screen coordinates. In RTL
     * layouts the base moves to the bar's right edge before the axis offset is added.
     */
    public int getProgressPositionOnScreen(int progress) {
        int location[] = new int[2];
        mySeekBar.getLocationInWindow(location);

        if(LayoutUtils.isRtl(this)) {
            location[0] = location[0] + mySeekBar.getWidth();
        }

        float maxWidth = getAxisWidth();
        int axisStart = getAxisStart();
        float prgPercent = (float) progress / (float) mySeekBar.getMax();

        int x = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this),
                             axisStart, Math.round(maxWidth * prgPercent));

        return location[0] + x;
    }

    /**
     * Find nearest progress index based on X-coordinate of center
     *
     * @param x px
     * @return progress
     */
    public int getNearestProgress(float x) {

        // Walks the steps until the first position at or past x. It steps back one when the
        // predecessor is nearer, so the result stays in 0..max. If x lies past every step, it
        // returns 0.
        int maxWidth = getAxisWidth();
        int axisStart = getAxisStart();

        int lastX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart);

        // x is compared in the same frame as getAxisStart, without the window location that
        // getProgressPositionOnScreen adds. Example: with steps at 10, 60, 110, 160 and 210, x=95
        // stops at 110 and keeps 2 because 15 < 35; x=80 stops at 110 and steps back to 1 because
        // 30 > 20.
        for (int i = 0; i <= mySeekBar.getMax(); i++) {
            float prgPercent = (float)i/(float)mySeekBar.getMax();
            int nextX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, Math.round(prgPercent * maxWidth));
            int absX = Math.abs(nextX);
            if(absX >= x) {

                if(i != 0 && absX - x > Math.abs(x - Math.abs(lastX))) {
                    i--;
                }

                return i;
            }

            lastX = nextX;
        }

        return 0;
    }

    public void setProgress(int progress) {
        Logger.v(LOG_TAG, "setProgress: progress=%d", progress);
        // The text is taken from the label list for the new value, e.g. list ["Now","+10"] gives
        // "+10" for 1 and "5" for 5.
        String labelForNewProgress = getLabelForProgress(progress);
        int oldProgress = mySeekBar.getProgress();
        setProgress(labelForNewProgress, progress);

        // Progress value was not changed, but label may be changed.
        //
        // onProgressChanged is not called from SeekBar class, because old and
        // new progress values are equal. To workaround this issue
        // we need to redraw the label here manually.
        if (oldProgress == progress) {
            updateProgress(progress);
        }
    }

    private String getLabelForProgress(int progress) {

        if (myProgressLabels != null && progress < myProgressLabels.size()) {
            return myProgressLabels.get(progress);
        }

        return Integer.toString(progress);
    }

    /**
     * Set labels for available progresses. These labels will be displayed above the thumb when user drags it
     */
    public void setProgressLabels(List<String> progressLabels) {
        // invalidate does not rebuild the current label; the new texts show from the next
        // updateProgress.
        myProgressLabels = progressLabels;
        invalidate();
    }

    /**
     * Measures every label at its natural width and sets the bar's margins so padding plus margin
     * equals half the widest label. A label centered at progress 0 or max then stays inside. Null
     * or empty input changes nothing.
     */
    public void adjustedPaddings(List<String> allLabelText) {

        Logger.v(LOG_TAG, "adjustedPaddings");

        if(allLabelText == null || allLabelText.isEmpty()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView textView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        int maxWidth = 0;
        for(int i = 0; i < allLabelText.size(); i++) {
            textView.setText(allLabelText.get(i));
            textView.measure(0,0);
            maxWidth = Math.max(maxWidth, textView.getMeasuredWidth());
        }

        int tvHalfWidth = maxWidth/2;

        ViewGroup.LayoutParams lparams = mySeekBar.getLayoutParams();

        if(lparams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lparams;
            int padStart = ViewCompat.getPaddingStart(mySeekBar);
            int padEnd = ViewCompat.getPaddingEnd(mySeekBar);
            // Example: widest label 60 and start padding 16 give a margin of 14, so getAxisStart
            // returns 30. Padding wider than half the label gives a negative margin.
            MarginLayoutParamsCompat.setMarginStart(mlp, tvHalfWidth - padStart);
            MarginLayoutParamsCompat.setMarginEnd(mlp, tvHalfWidth - padEnd);
            mySeekBar.setLayoutParams(mlp);
        }

        postInvalidate();
    }
}
