/*
 * Receives the photo data once its photo bitmap has been loaded.
 */
package yo.skyeraser.model;

import yo.skyeraser.core.PhotoData;

public interface PhotoDataConsumer {
    void onPhotoDataLoaded(PhotoData photoData);
}
