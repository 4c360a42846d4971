/*
 * Bitmap helpers for the editor: fitting a photo into a box, turning a mask into an overlay, and
 * making a cut-out thumbnail.
 */
package yo.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import yo.skyeraser.core.PhotoData;

public class ImageProcessing {
    /**
     * The scale that fits the photo inside width x height.
     */
    public static float getScaleFactor(Bitmap bitmap, int width, int height) {
        // The smaller ratio wins, so a 4000 x 3000 photo in a 1000 x 1000 box scales by min(0.25,
        // 0.333) = 0.25.
        return Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
    }

    /**
     * A new bitmap of the same size: clear where the pixel is maskColor, fadeColor elsewhere.
     */
    public static Bitmap grayOut(Bitmap bitmap, int maskColor, int fadeColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Only exact ARGB matches are cleared, so a pixel that differs from maskColor in alpha
            // alone still gets fadeColor.
            pixels[i] = pixels[i] == maskColor ? 0 : fadeColor;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The photo with its masked sky cut out, scaled to fit inside size x size.
     */
    public static Bitmap createThumbnail(PhotoData photoData, int size) {
        Bitmap photo = photoData.photo.copy(Bitmap.Config.ARGB_8888, true);
        if (photoData.mask != null) {
            Paint paint = new Paint();
            // DST_OUT keeps the photo only where the mask is transparent, and erases it where the
            // mask is opaque.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            new Canvas(photo).drawBitmap(photoData.mask, 0, 0, paint);
        }
        float scale = getScaleFactor(photo, size, size);
        // Rounded and kept at least 1, since a side of zero is not allowed; a 1000 x 750 photo at
        // size 256 gives 256 x 192.
        Bitmap thumbnail = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
                Math.max(1, Math.round(photo.getHeight() * scale)), true);
        // createScaledBitmap can return the same bitmap when the size is unchanged, and that
        // bitmap must not be recycled.
        if (thumbnail != photo) {
            photo.recycle();
        }
        return thumbnail;
    }
}
