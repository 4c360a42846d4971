package yo.skyeraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.ui.view.HorizonView;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    static final int SKY = 0xFF3070E0;
    static final int LAND = 0xFF30A040;

    static File photo() throws IOException {
        return Host.photo(300, 200, (x, y) -> y < 120 ? SKY : LAND);
    }

    @Test
    public void startWithoutPhotoSaysSoAndFinishes() {
        SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("No photo to edit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void journeyFromPhotoToSavedLandscape() throws Exception {
        SkyEraserActivity activity = Host.start(photo());
        assertEquals("Crop", activity.getActionBar().getTitle());
        CropImageView crop = activity.findViewById(R.id.editor_view);
        Point pivot = crop.getPhotoPivot();
        float scale = crop.getPhotoScale();
        Host.forward(activity);

        assertEquals("Horizon level", activity.getActionBar().getTitle());
        HorizonView horizon = activity.findViewById(R.id.horizon_image_view);
        Host.screen(activity);
        Host.drag(horizon, 100, horizon.getHeight() / 2f, 100, horizon.getHeight() / 2f + 20);
        int level = activity.getPhotoData().landscapeInfo.getHorizonLevel();
        assertTrue("" + level, level > 100 && level < 200);
        Host.forward(activity);

        assertEquals("Remove the sky", activity.getActionBar().getTitle());
        Host.stroke(activity, 20, 20, 200, 20);
        Host.forward(activity);

        assertEquals("Save", activity.getActionBar().getTitle());
        assertNotNull(((ImageView) activity.findViewById(R.id.thumb_preview)).getDrawable());
        ((EditText) activity.findViewById(R.id.landscape_title)).setText("Hills");
        Host.forward(activity);
        Host.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        try (ZipFile zip = new ZipFile(activity.getPhotoIo().getLandscapeFile(activity.getPhotoData()))) {
            Bitmap photo = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry(LandscapeInfo.PHOTO_FILE_NAME)));
            assertEquals(300, photo.getWidth());
            Bitmap mask = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry(LandscapeInfo.MASK_FILE_NAME)));
            assertEquals(0xFFFF0000, mask.getPixel(100, 20));
            assertEquals(0, mask.getPixel(100, 150));
            LandscapeInfo info = LandscapeInfo.loadJson("", zip.getInputStream(zip.getEntry(PhotoIO.INFO_FILE_NAME)));
            assertEquals("Hills", info.getName());
            assertEquals(LandscapeInfo.TYPE_PICTURE, info.getType());
            assertTrue(info.getId().startsWith(LandscapeInfo.PICTURE_ID_PREFIX));
            assertEquals(level, info.getHorizonLevel());
            assertEquals(pivot.x, info.getPortraitParams().getPivotX());
            assertEquals(pivot.y, info.getPortraitParams().getPivotY());
            assertEquals(scale, info.getPortraitParams().getScale(), 1e-6);
        }
        Bitmap thumbnail = BitmapFactory.decodeFile(activity.getPhotoIo().getLandscapeFile(activity.getPhotoData())
                + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
        assertEquals(0, thumbnail.getPixel(thumbnail.getWidth() / 2, 0) >>> 24);
    }

    @Test
    public void cropDragAndPinchKeepThePhotoOverTheFrame() throws Exception {
        SkyEraserActivity activity = Host.start(photo());
        CropImageView crop = activity.findViewById(R.id.editor_view);
        float scale = crop.getPhotoScale();
        int pivotX = crop.getPhotoPivot().x;
        float y = crop.getHeight() / 2f;
        Host.drag(crop, 100, y, 140, y);
        assertEquals(pivotX - 40 / scale, crop.getPhotoPivot().x, 1);

        Host.drag(crop, 10, y, 300, y);
        assertEquals(0, crop.getCrop().left, 1);

        Host.pinch(crop, 160, y, 180, 300);
        assertTrue(crop.getPhotoScale() > 1.3 * scale);

        float zoomed = crop.getPhotoScale();
        Host.pinch(crop, 160, y, 300, 170);
        assertTrue(crop.getPhotoScale() < zoomed);
        Rect rect = crop.getCrop();
        assertTrue(rect.toString(), rect.left >= 0 && rect.right <= 300 && rect.bottom == 200);
    }

    @Test
    public void rotateReloadsTheTurnedPhoto() throws Exception {
        SkyEraserActivity activity = Host.start(photo());
        activity.findViewById(R.id.rotate_right).performClick();
        Host.waitUntil(() -> activity.getPhotoData().photo.getWidth() == 200);
        assertEquals(300, activity.getPhotoData().photo.getHeight());
        activity.findViewById(R.id.rotate_left).performClick();
        Host.waitUntil(() -> activity.getPhotoData().photo.getWidth() == 300);
        assertEquals(0, activity.getPhotoData().rotation);
    }

    @Test
    public void orientationChangeStoresTheOldParamsAndAppliesTheNew() throws Exception {
        ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class,
                new android.content.Intent().setData(android.net.Uri.fromFile(photo()))).setup();
        SkyEraserActivity activity = controller.get();
        Host.waitUntil(() -> activity.getPhotoData().photo != null);
        CropImageView crop = activity.findViewById(R.id.editor_view);
        Host.drag(crop, 100, 100, 130, 100);
        Point portraitPivot = crop.getPhotoPivot();
        float portraitScale = crop.getPhotoScale();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Host.waitUntil(() -> true);
        LandscapeInfo info = activity.getPhotoData().landscapeInfo;
        assertEquals(portraitPivot.x, info.getPortraitParams().getPivotX());
        assertEquals(portraitScale, info.getPortraitParams().getScale(), 1e-6);
        assertNull(info.getLandscapeParams());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        Host.waitUntil(() -> true);
        assertNotNull(info.getLandscapeParams());
        assertEquals(portraitPivot.x, crop.getPhotoPivot().x, 1);
        assertEquals(portraitPivot.y, crop.getPhotoPivot().y, 1);
        assertEquals(portraitScale, crop.getPhotoScale(), 1e-3);
    }

    @Test
    public void horizonDragSetsTheClampedLevel() throws Exception {
        SkyEraserActivity activity = Host.start(photo());
        Host.forward(activity);
        HorizonView horizon = activity.findViewById(R.id.horizon_image_view);
        Host.screen(activity);
        LandscapeInfo info = activity.getPhotoData().landscapeInfo;
        float middle = horizon.getHeight() / 2f;
        Host.drag(horizon, 100, middle + 5, 100, middle);
        assertEquals(100, info.getHorizonLevel(), 1);
        Host.drag(horizon, 100, middle, 100, horizon.getHeight() + 50);
        assertEquals(200, info.getHorizonLevel());
        Host.drag(horizon, 100, middle, 100, -50);
        assertEquals(0, info.getHorizonLevel());
    }

    @Test
    public void saveNeedsATitleAndAsksBeforeReplacing() throws Exception {
        File photo = photo();
        SkyEraserActivity first = Host.eraser(photo);
        Host.forward(first);
        EditText title = first.findViewById(R.id.landscape_title);
        Host.forward(first);
        assertEquals("Title", title.getError().toString());
        assertFalse(first.isFinishing());
        assertFalse(new File(first.getFilesDir(), "landscapes").exists());
        title.setText("Lake");
        Host.forward(first);
        Host.waitUntil(first::isFinishing);
        File file = first.getPhotoIo().getLandscapeFile(first.getPhotoData());
        assertTrue(file.exists());

        SkyEraserActivity second = Host.eraser(photo);
        Host.forward(second);
        ((EditText) second.findViewById(R.id.landscape_title)).setText("Lake");
        Host.forward(second);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("File already exists. Replace?", shadowOf(dialog).getMessage());
        assertFalse(second.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(second::isFinishing);
        try (ZipFile zip = new ZipFile(file)) {
            LandscapeInfo info = LandscapeInfo.loadJson("", zip.getInputStream(zip.getEntry(PhotoIO.INFO_FILE_NAME)));
            assertEquals(second.getPhotoData().landscapeInfo.getId(), info.getId());
        }
    }
}
