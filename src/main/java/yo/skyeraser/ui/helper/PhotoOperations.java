/*
 * Turns the shared photo data by quarter turns, changing only its rotation field.
 */
package yo.skyeraser.ui.helper;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.model.SkyEraserDataHolder;

/**
 * Turns the photo; it takes effect when the photo is loaded again.
 */
public class PhotoOperations {
    public static void rotateLeft(SkyEraserDataHolder holder) {
        rotate(holder.getPhotoData(), -90);
    }

    public static void rotateRight(SkyEraserDataHolder holder) {
        rotate(holder.getPhotoData(), 90);
    }

    private static void rotate(PhotoData photoData, int degrees) {
        // Adding 360 keeps the sum positive before the modulo. From 0, rotateLeft gives (0 - 90 +
        // 360) % 360 = 270, not -90.
        photoData.rotation = (photoData.rotation + degrees + 360) % 360;
    }
}
