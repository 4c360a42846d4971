/*
 * Shows a photo for cropping inside a padded frame. setup builds a PhotoLayer and a
 * PreviewFrameLayer over one LayersCoordinator. onDraw paints a filled frame rectangle, then the
 * photo layer, then the preview layer on top. Touches reach the photo layer only after setup has
 * run and while the coordinator is not locked by an animation. onSizeChanged pushes the new size
 * into the coordinator and, if a photo is already held, runs setup again so the layers and frame
 * are rebuilt for that size.
 */
package yo.skyeraser.core.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.cv.ColorKillerUtils;
import yo.skyeraser.utils.Logger;

public class CropImageView extends View {

    private static final String LOG_TAG = "CropImageView";

    private Bitmap myPhoto;
    private Rect myLandscapeFrame;
    private Paint myLandscapeFramePaint;

    private PhotoLayer myPhotoLayer;
    private PreviewFrameLayer myPreviewFrameLayer;

    /**
     * Created during field initialization so it exists before onSizeChanged or setup can run; its
     * constructor reads display metrics through this view's context.
     */
    private LayersCoordinator myLayersCoordinator = new LayersCoordinator(this);

    /**
     * Set at the end of setup and never cleared; until then onTouchEvent returns false without
     * dereferencing myPhotoLayer, which is still null.
     */
    private boolean isSetupDone = false;

    /**
     * Stays portrait until setCurrentOrientation or setup supplies another value; onSizeChanged passes it
     * back into setup.
     */
    private int myCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Fill color of the frame rectangle; stays white until setup replaces it with the color
     * computed from the photo.
     */
    private int myDominantColor = Color.WHITE;

    @SuppressWarnings("UnusedDeclaration")
    public CropImageView(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    @SuppressWarnings("UnusedDeclaration")
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        myLandscapeFramePaint = new Paint();
        // White is used here because no photo exists yet when init runs; setup recolors this
        // paint.
        myLandscapeFramePaint.setColor(myDominantColor);
        myLandscapeFramePaint.setStyle(Paint.Style.FILL);
        myLandscapeFramePaint.setAntiAlias(true);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setCurrentOrientation(int newOrientation) {
        myCurrentOrientation = newOrientation;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.v(LOG_TAG, "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);

        // The coordinator learns the new size before setup is repeated, so the rebuilt layers and
        // frame padding match this size.
        myLayersCoordinator.setViewSize(w, h);
        if (myPhoto != null) {
            // Replays setup with the last known orientation. If no photo has been set yet, setup
            // runs later and reads the size already stored in the coordinator.
            setup(myPhoto, myCurrentOrientation);
        } else {
            Logger.v(LOG_TAG, "onSizeChanged: photo NOT set yet");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (myPreviewFrameLayer != null) {
            // setup also recycles the previous preview layer before replacing it, so only the
            // current one is left to release here.
            myPreviewFrameLayer.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // myLandscapeFrame is assigned only in setup, before myPhoto, so a non-null photo means
        // the rectangle exists.
        if (myPhoto != null && myLandscapeFramePaint != null) {
            canvas.drawRect(myLandscapeFrame, myLandscapeFramePaint);
        }

        if (myPhotoLayer != null) {
            myPhotoLayer.onDraw(canvas);
        }

        if (myPreviewFrameLayer != null) {
            myPreviewFrameLayer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Order matters: isSetupDone is tested before myPhotoLayer is dereferenced, and while an
        // animation holds the coordinator lock every event is refused.
        return !myLayersCoordinator.isLocked() &&
                isSetupDone &&
                myPhotoLayer.onTouchEvent(event);
    }


    public void setup(Bitmap photo, int orientation) {
        Logger.v(LOG_TAG, "setup: orientation=%d", orientation);


        myCurrentOrientation = orientation;


        // The frame rectangle behind the photo is filled with the color that
        // ColorKillerUtils.getDominantColor returns for this photo.
        myDominantColor = ColorKillerUtils.getDominantColor(photo);
        myLandscapeFramePaint.setColor(myDominantColor);

        // Bitmap size is stored before the layers are created, so they share a coordinator that
        // already knows this photo's dimensions.
        myLayersCoordinator.setBitmapSize(photo.getWidth(), photo.getHeight());


        myPhotoLayer = new PhotoLayer(getContext(), myLayersCoordinator, photo);
        if (myPreviewFrameLayer != null) {
            myPreviewFrameLayer.recycle();
        }
        myPreviewFrameLayer = new PreviewFrameLayer(getContext(), myLayersCoordinator, orientation);
        // Inset by the coordinator padding on top, left and right but reaching the view's bottom
        // edge, like getStartFrameRect; a 1080x1920 view with 15px padding gives
        // (15,15,1065,1920).
        myLandscapeFrame = new Rect();
        myLandscapeFrame.top = myLayersCoordinator.getFramePadding();
        myLandscapeFrame.left = myLayersCoordinator.getFramePadding();
        myLandscapeFrame.right = getWidth() - myLayersCoordinator.getFramePadding();
        myLandscapeFrame.bottom = getHeight();

        isSetupDone = true;

        // Assigned last, so onDraw never sees a photo without its frame rectangle.
        myPhoto = photo;
        invalidate();
    }

    public Rect getCrop() {
        return myLayersCoordinator.getCrop();
    }

    public Point getPhotoPivot() {
        return myLayersCoordinator.getPhotoPivot();
    }

    public float getPhotoScale() {
        return myLayersCoordinator.getPhotoScale();
    }

    /**
     * Only stores the params in the coordinator; they take effect the next time
     * getStartPhotoMatrix is called.
     */
    public void setPivotAndScale(LandscapeInfo.DisplayModeParams displayParams) {
        Logger.v(LOG_TAG, "setStartPivotAndScale: params=%s", displayParams);

        myLayersCoordinator.setStartPivotAndScale(displayParams);
    }

    /**
     * The coordinator uses this factor to convert pivot and scale between this bitmap's pixels and
     * the real photo's pixels.
     */
    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.v(LOG_TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);

        myLayersCoordinator.setRealPhotoSampleSize(realPhotoSampleSize);
    }

}
