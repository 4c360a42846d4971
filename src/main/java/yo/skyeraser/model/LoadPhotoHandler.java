/*
 * Receives the bitmap that PhotoManager.loadPhotoData decoded as msg.obj on the main looper. It
 * stores the bitmap in the holder's PhotoData and passes that PhotoData on to the consumer.
 */
package yo.skyeraser.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import yo.skyeraser.core.PhotoData;

/**
 * Takes the photo that PhotoManager loaded on to the UI thread, into the holder's photo data and
 * to the consumer, unless the activity is gone.
 */
public class LoadPhotoHandler extends Handler {
    private final Activity myActivity;
    private final SkyEraserDataHolder myHolder;
    private final PhotoDataConsumer myConsumer;

    public LoadPhotoHandler(Activity activity, SkyEraserDataHolder holder, PhotoDataConsumer consumer) {
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
        myActivity = activity;
        myHolder = holder;
        myConsumer = consumer;
    }

    @Override
    public void handleMessage(Message msg) {
        if (myActivity.isFinishing() || myActivity.isDestroyed()) {
            // A late result is dropped without being stored, so a closed screen gets no callback.
            return;
        }
        PhotoData photoData = myHolder.getPhotoData();
        photoData.photo = (Bitmap) msg.obj;
        myConsumer.onPhotoDataLoaded(photoData);
    }
}
