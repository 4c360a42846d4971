/*
 * Draws a colored frame along the left, top and right edges of the canvas and overlays a HUD image
 * picked from assets by screen orientation and smallest screen width in dp. The source HUD bitmap
 * is decoded once in the constructor. The scaled copy is built on the first draw, sized to that
 * canvas, and reused on every later draw. The frame rectangles are recomputed from the canvas size
 * on every draw, and recycle releases both bitmaps.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import yo.skyeraser.R;
import yo.skyeraser.utils.Logger;

/**
 * Class that draws the frame and the hud.
 */
public class PreviewFrameLayer extends Drawable
{

    public static final String LOG_TAG = "PreviewFrameLayer";

    private final int myCurrentOrientation;
    private final int mySmallestWidth;
    private final int myFramePadding;
    private final Rect myLeftFrame;
    private final Rect myRightFrame;
    private final Rect myTopFrame;
    private final Paint myFramePaint;
    private final LayersCoordinator myCoordinator;
    private final RectF myHudDestRect;
    private RectF myHudSrcRect;
    private Bitmap myHudBitmap;

    private Bitmap myScaledHudBitmap;
    private Canvas myScaledHudCanvas;

    private Matrix  myHudMatrix;

    public PreviewFrameLayer(final Context context,
                             final LayersCoordinator coordinator,
                             final int orientation) {
        int color = ContextCompat.getColor(context, R.color.crop_preview_frame_color);
        myFramePaint = new Paint();
        myFramePaint.setColor(color);
        // With SRC_ATOP the frame color only lands where the destination already has pixels, and
        // the destination's alpha is kept.
        myFramePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        myFramePaint.setStyle(Paint.Style.FILL);
        myFramePaint.setAntiAlias(true);

        myFramePadding = coordinator.getFramePadding();

        // These initial bounds only matter until the first draw, because configureFrames
        // overwrites every edge of all three rectangles.
        myLeftFrame = new Rect(0, 0, myFramePadding, myFramePadding);
        myTopFrame = new Rect(0, 0, myFramePadding, myFramePadding);
        myRightFrame = new Rect(myFramePadding, 0, myFramePadding, myFramePadding);

        myCoordinator = coordinator;
        myCurrentOrientation = orientation;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Dividing by density turns pixels into dp, and the smaller side is the value tested
        // against 600. For example, a 1080x1920 screen at density 3 gives 360x640 dp, so the value
        // is 360 and the phone assets are used.
        int width = (int) (metrics.widthPixels / metrics.density);
        int height = (int) (metrics.heightPixels / metrics.density);
        mySmallestWidth = Math.min(height, width);
        loadHud(context);

        myHudMatrix = new Matrix();
        myHudDestRect = new RectF();
    }

    /**
     * Loads the HUD depending on the current "smallest width of the device".
     * The "smallest width of the device" allows to differentiate our phones / tablets (sw600)
     *
     * @param context the context
     */
    private void loadHud(final Context context) {
        // On an IOException the error is logged, and myHudBitmap and myHudSrcRect keep their
        // previous values.
        InputStream is = null;
        try {
            is = context.getAssets().open(getHudImagePath());
            myHudBitmap = BitmapFactory.decodeStream(is);
            myHudSrcRect = new RectF(0, 0, myHudBitmap.getWidth(), myHudBitmap.getHeight());
        }
        catch (IOException e) {
            Logger.e(LOG_TAG, "loadHud: error %s", e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // ignore me
                }
            }
        }
    }

    /**
     * Returns the path to the HUD according to the "smallest width of the" device
     * and according to the current orientation of this device.
     *
     * @return the path to the HUD according to the "smallest width of the" device
     * and according to the current orientation of this device.
     */
    private String getHudImagePath() {
        String result;
        switch (myCurrentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                // A smallest width of 600 dp or more selects the tablet asset.
                result = mySmallestWidth >= 600 ? "hud/hud_tablet.png" : "hud/hud_phone.png";
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                result = mySmallestWidth >= 600 ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
                break;
            }
            default: {
                // Any orientation other than portrait or landscape falls back to the portrait
                // phone asset.
                result = "hud/hud_phone.png";
                break;
            }
        }
        return result;
    }

    @Override
    public void draw(final Canvas canvas) {
        configureFrames(canvas);
        canvas.drawRect(myLeftFrame, myFramePaint);
        canvas.drawRect(myTopFrame, myFramePaint);
        canvas.drawRect(myRightFrame, myFramePaint);

        // The scaled HUD is sized from the first canvas only, so a later canvas of a different
        // size still gets the same bitmap.
        if (myScaledHudBitmap == null){
            prepareScaledHud(canvas);
        }

        // The padding offset on both axes places the HUD just inside the left strip and directly
        // below the top strip.
        canvas.drawBitmap(myScaledHudBitmap, myFramePadding, myFramePadding, null);
    }

    private void prepareScaledHud(final Canvas preparedCanvas) {
        if (myScaledHudBitmap == null) {
            myHudMatrix.reset();
            myHudDestRect.left = 0;
            myHudDestRect.top = 0;
            // The width leaves out the padding on both sides, but the height is the full canvas
            // height. For example, a 1080x1920 canvas with a padding of 40 gives a 1000x1920
            // target.
            myHudDestRect.right = preparedCanvas.getWidth() - myFramePadding * 2;
            myHudDestRect.bottom = preparedCanvas.getHeight();

            myScaledHudBitmap = Bitmap.createBitmap(
                    (int) myHudDestRect.width(),
                    (int) myHudDestRect.height(),
                    Bitmap.Config.ARGB_8888);

            myScaledHudCanvas = new Canvas(myScaledHudBitmap);
            myScaledHudCanvas.drawColor(Color.TRANSPARENT);

            // START keeps the aspect ratio and aligns the image top-left. For example, a 500x1000
            // HUD placed into 1000x1920 scales by min(2, 1.92) = 1.92 to 960x1920, which leaves 40
            // transparent pixels on the right.
            myHudMatrix.setRectToRect(myHudSrcRect, myHudDestRect, Matrix.ScaleToFit.START);

            myScaledHudCanvas.setMatrix(myHudMatrix);
            myScaledHudCanvas.drawBitmap(myHudBitmap, 0, 0, null);
        }
    }

    /**
     * Configures the left, top and right frames
     *
     * @param canvas the target canvas
     */
    private void configureFrames(final Canvas canvas) {
        // The side strips run the full canvas height, and the top strip spans only the width
        // between them. For example, with a width of 1080 and a padding of 40, the left strip is x
        // 0–40, the top strip is x 40–1040 with y 0–40, and the right strip is x 1040–1080.
        myLeftFrame.left = 0;
        myLeftFrame.top = 0;
        myLeftFrame.right = myFramePadding;
        myLeftFrame.bottom = canvas.getHeight();

        myTopFrame.left = myFramePadding;
        myTopFrame.top = 0;
        myTopFrame.right = canvas.getWidth() - myFramePadding;
        myTopFrame.bottom = myFramePadding;

        myRightFrame.left = canvas.getWidth() - myFramePadding;
        myRightFrame.top = 0;
        myRightFrame.bottom = canvas.getHeight();
        myRightFrame.right = canvas.getWidth();
    }

    /**
     * Alpha changes have no effect on this drawable.
     */
    @Override
    public void setAlpha(final int alpha) {
        // ignore me
    }

    /**
     * Color filters have no effect on this drawable either.
     */
    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // ignore me
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * The fields are not cleared after recycling, so draw must not run after this call.
     */
    public void recycle() {
        if (myHudBitmap != null) {
            myHudBitmap.recycle();
        }

        if (myScaledHudBitmap != null){
            myScaledHudBitmap.recycle();
        }
    }
}
