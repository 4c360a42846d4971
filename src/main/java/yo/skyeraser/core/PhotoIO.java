/*
 * Saves a finished landscape into app storage. saveLandscape runs save on a worker thread. save
 * writes the photo as JPEG, the mask as PNG when there is one, and the info JSON into one zip,
 * then writes the preview as a PNG beside it. Success reaches the listener on the UI thread; a
 * failure is only logged.
 */
package yo.skyeraser.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.utils.Logger;

/**
 * Saves landscapes under the app's files, each a zip named after the landscape, holding the photo,
 * the mask and the info JSON, with the preview beside it.
 */
public class PhotoIO {
    private static final String LOG_TAG = "PhotoIO";
    /**
     * The name of the info entry inside the zip, built from the landscape JSON extension.
     */
    public static final String INFO_FILE_NAME = "landscape." + LandscapeInfo.JSON_FILE_EXTENTION;

    public interface OnCompleteListener {
        void onComplete();
    }

    private final File myLandscapesDir;

    public PhotoIO(Context context) {
        // The landscapes folder under the app's private files directory; it is created on the
        // first save.
        myLandscapesDir = new File(context.getFilesDir(), "landscapes");
    }

    public File getLandscapeFile(PhotoData photoData) {
        // The zip path depends only on the landscape's name.
        return new File(myLandscapesDir, photoData.landscapeInfo.getName() + "." + LandscapeInfo.ZIP_FILE_EXTENTION);
    }

    public boolean landscapeFileExists(PhotoData photoData) {
        return getLandscapeFile(photoData).exists();
    }

    /**
     * Saves off the UI thread, replacing a landscape of the same name, then calls the listener on
     * the UI thread.
     */
    public void saveLandscape(final Activity activity, final PhotoData photoData, final OnCompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    save(photoData);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "saveLandscape: %s", e);
                }
            }
        }, "PhotoIO").start();
    }

    private void save(PhotoData photoData) throws IOException {
        LandscapeInfo info = photoData.landscapeInfo;
        File file = getLandscapeFile(photoData);
        // Made before the file is opened, since FileOutputStream fails when the folder doesn't
        // exist.
        myLandscapesDir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The paths are set before the JSON is written, so the saved info names the entries
            // that follow in the zip.
            info.setPhotoPath(LandscapeInfo.PHOTO_FILE_NAME);
            zip.putNextEntry(new ZipEntry(LandscapeInfo.PHOTO_FILE_NAME));
            // Each putNextEntry closes the entry before it, so compress writes straight into the
            // current entry.
            photoData.photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
            if (photoData.mask != null) {
                // The mask path is set only together with its entry.
                info.setMaskPath(LandscapeInfo.MASK_FILE_NAME);
                zip.putNextEntry(new ZipEntry(LandscapeInfo.MASK_FILE_NAME));
                photoData.mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
            zip.putNextEntry(new ZipEntry(INFO_FILE_NAME));
            info.saveJson(zip);
        }
        if (photoData.preview != null) {
            // Written outside the zip after the zip is closed, at the zip's path plus the
            // thumbnail suffix.
            try (OutputStream stream = new FileOutputStream(file.getPath() + LandscapeInfo.THUMBNAIL_FILE_SUFFIX)) {
                photoData.preview.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
        }
    }
}
