/*
 * Gives every editor step one shared PhotoData and its matching PhotoIO.
 */
package yo.skyeraser.model;

import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;

/**
 * The host activity, which keeps the edited photo for all steps.
 */
public interface SkyEraserDataHolder {
    PhotoData getPhotoData();

    PhotoIO getPhotoIo();
}
