/*
 * Decodes the editor's photo on a worker thread, and keeps bitmaps as PNG files in the cache for
 * other screens. loadPhotoData casts the holder to a Context and reads its PhotoData on the
 * calling thread. It then posts the decoded bitmap to the handler as message what 0. Kept bitmaps
 * are found again by their tag through getKeptBitmapFile.
 */
package yo.skyeraser.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.DeviceProfile;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.utils.Logger;

/**
 * Loads the photo to edit and keeps bitmaps for other screens.
 */
public class PhotoManager {
    private static final String LOG_TAG = "PhotoManager";

    /**
     * Decodes the photo off the UI thread, scaled down to fit the display and turned by the photo
     * data's rotation, and hands it to the handler. The holder is the hosting activity.
     */
    public static void loadPhotoData(SkyEraserDataHolder holder, final Handler handler) {
        // Throws ClassCastException unless the holder is a Context.
        final Context context = (Context) holder;
        final PhotoData photoData = holder.getPhotoData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, decode(context, photoData)).sendToTarget();
                } catch (IOException e) {
                    // On failure the error is only logged, and the handler receives no message.
                    Logger.e(LOG_TAG, "loadPhotoData: %s", e);
                }
            }
        }, "PhotoManager").start();
    }

    private static Bitmap decode(Context context, PhotoData photoData) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(photoData.uri)) {
            // This pass reads only the size and uses up the stream, so a second stream is opened
            // for the real decode.
            BitmapFactory.decodeStream(stream, null, options);
        }
        int maxSide = DeviceProfile.getMaxDisplayWidth();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits the display: a 4000 x 3000 photo on a
        // 1920 screen goes 4000, 2000, 1000, so it decodes at inSampleSize 4 to about 1000 x 750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap photo;
        try (InputStream stream = context.getContentResolver().openInputStream(photoData.uri)) {
            photo = BitmapFactory.decodeStream(stream, null, options);
        }
        // decodeStream gives null for data it can't decode, and that null becomes an IOException
        // here.
        if (photo == null) {
            throw new IOException("Not a photo: " + photoData.uri);
        }
        if (photoData.rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(photoData.rotation);
            // Rotates with filtering into a new bitmap; a 90 degree turn swaps the width and the
            // height.
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        }
        // A JPEG decodes without alpha; its copies with the sky cut out would then save it opaque black.
        photo.setHasAlpha(true);
        return photo;
    }

    public static File getKeptBitmapFile(Context context, String tag) {
        // One PNG per tag in the cache directory, so the same tag overwrites the earlier file.
        return new File(context.getCacheDir(), tag + ".png");
    }

    /**
     * Writes the bitmap to the app's cache under the tag, for another screen to read back.
     */
    public static void keepBitmap(Context context, Bitmap bitmap, String tag) throws IOException {
        try (OutputStream stream = new FileOutputStream(getKeptBitmapFile(context, tag))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
