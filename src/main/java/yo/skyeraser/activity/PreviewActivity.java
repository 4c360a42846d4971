/*
 * Shows a bitmap that another screen kept in the cache, full-screen over a fixed background
 * colour. The tag in newIntent's intent must match the one given to PhotoManager.keepBitmap,
 * because onCreate reads the kept file by that tag.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import yo.skyeraser.model.PhotoManager;

/**
 * Shows the photo with its sky cut out over a plain sky colour. The app's sky renderer is not part
 * of the editor.
 */
public class PreviewActivity extends Activity {
    private static final String EXTRA_HORIZON = "horizon";
    private static final String EXTRA_TAG = "tag";
    private static final int SKY_COLOR = 0xFF87CEEB;

    public static Intent newIntent(Context context, int horizon, String tag) {
        return new Intent(context, PreviewActivity.class)
                .putExtra(EXTRA_HORIZON, horizon)
                .putExtra(EXTRA_TAG, tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView view = new ImageView(this);
        // Drawn behind the image, so it shows wherever the kept bitmap is transparent.
        view.setBackgroundColor(SKY_COLOR);
        String tag = getIntent().getStringExtra(EXTRA_TAG);
        // If no file was kept under the tag, decodeFile gives null and only the background shows.
        view.setImageBitmap(BitmapFactory.decodeFile(PhotoManager.getKeptBitmapFile(this, tag).getPath()));
        setContentView(view);
    }
}
