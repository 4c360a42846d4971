/*
 * One mutable record shared by all editing steps. The source uri and the landscape info are fixed,
 * while the bitmaps and the crop are filled in as the steps run.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The photo being edited and what the steps make of it.
 */
public class PhotoData {
    public final Uri uri;
    public final LandscapeInfo landscapeInfo;
    /**
     * Degrees, a multiple of 90, that the photo is turned by when it is loaded.
     */
    public int rotation;
    public Bitmap photo;
    /**
     * Null until a mask exists; PhotoIO and createThumbnail then skip it.
     */
    public Bitmap mask;
    public Rect crop;
    public Bitmap preview;

    public PhotoData(Uri uri, LandscapeInfo landscapeInfo) {
        this.uri = uri;
        this.landscapeInfo = landscapeInfo;
    }
}
