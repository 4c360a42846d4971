/*
 * Drives SkyEraserActivity end to end under Robolectric. It covers starting with and without a
 * photo, cropping by drag and pinch, rotating, changing orientation, setting the horizon, erasing
 * sky and saving. The test photo is 300 x 200 with opaque sky above row 120 and land below, so
 * mask and thumbnail pixels can be checked by row. Each forward moves the action bar title through
 * Crop, Horizon level, Remove the sky and Save. Saving writes a zip holding photo, mask and info
 * JSON, with a thumbnail beside it.
 */
package yo.skyeraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowDialog;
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
        // Rows 0 to 119 are sky and rows 120 to 199 are land.
        return Host.photo(300, 200, (x, y) -> y < 120 ? SKY : LAND);
    }

    @Test
    public void startWithoutPhotoSaysSoAndFinishes() {
        // With no intent data the activity finishes at once and shows a toast.
        SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("No photo to edit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyWhileLoadingDismissesTheProgress() throws Exception {
        File empty = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class,
                new android.content.Intent().setData(android.net.Uri.fromFile(empty))).setup();
        // The progress dialog shown once setup starts loading the empty file must not outlive the
        // destroyed activity.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void journeyFromPhotoToSavedLandscape() throws Exception {
        SkyEraserActivity activity = Host.start(photo());
        assertEquals("Crop", activity.getActionBar().getTitle());
        CropImageView crop = activity.findViewById(R.id.editor_view);
        // The crop pivot and scale are kept to compare with the portrait params saved at the end.
        Point pivot = crop.getPhotoPivot();
        float scale = crop.getPhotoScale();
        Host.forward(activity);

        assertEquals("Horizon level", activity.getActionBar().getTitle());
        HorizonView horizon = activity.findViewById(R.id.horizon_image_view);
        Host.screen(activity);
        // Dragging the horizon 20 view pixels down from mid-view must set a level strictly between
        // rows 100 and 200.
        Host.drag(horizon, 100, horizon.getHeight() / 2f, 100, horizon.getHeight() / 2f + 20);
        int level = activity.getPhotoData().landscapeInfo.getHorizonLevel();
        assertTrue("" + level, level > 100 && level < 200);
        Host.forward(activity);

        assertEquals("Remove the sky", activity.getActionBar().getTitle());
        // The saved mask later holds opaque red at photo pixel (100, 20) along this stroke and is
        // transparent at (100, 150) in the land.
        Host.stroke(activity, 20, 20, 200, 20);
        Host.forward(activity);

        assertEquals("Save", activity.getActionBar().getTitle());
        assertNotNull(((ImageView) activity.findViewById(R.id.thumb_preview)).getDrawable());
        ((EditText) activity.findViewById(R.id.landscape_title)).setText("Hills");
        Host.forward(activity);
        Host.waitUntil(activity::isFinishing);
        // A finished save returns RESULT_OK.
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
            // The id gets PICTURE_ID_PREFIX, the horizon level is the dragged one, and the
            // portrait params are the crop step's pivot and scale.
            assertTrue(info.getId().startsWith(LandscapeInfo.PICTURE_ID_PREFIX));
            assertEquals(level, info.getHorizonLevel());
            assertEquals(pivot.x, info.getPortraitParams().getPivotX());
            assertEquals(pivot.y, info.getPortraitParams().getPivotY());
            assertEquals(scale, info.getPortraitParams().getScale(), 1e-6);
        }
        Bitmap thumbnail = BitmapFactory.decodeFile(activity.getPhotoIo().getLandscapeFile(activity.getPhotoData())
                + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
        // Shifting right by 24 keeps only the alpha byte. The top middle of the thumbnail is
        // erased sky, so it must be fully transparent.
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
        // A drag of 40 screen pixels to the right moves the pivot 40 / scale photo pixels to the
        // left.
        assertEquals(pivotX - 40 / scale, crop.getPhotoPivot().x, 1);

        // Fingers 0, 1 and 2 touch; 1 and 0 lift, so 2 leads; 0 and 1 touch again; 0 lifts, then 2.
        Host.touch(crop, MotionEvent.ACTION_DOWN, 100, y);
        fingers(crop, MotionEvent.ACTION_POINTER_DOWN, 1, y, 0, 1);
        fingers(crop, MotionEvent.ACTION_POINTER_DOWN, 2, y, 0, 1, 2);
        fingers(crop, MotionEvent.ACTION_POINTER_UP, 1, y, 0, 1, 2);
        fingers(crop, MotionEvent.ACTION_POINTER_UP, 0, y, 0, 2);
        fingers(crop, MotionEvent.ACTION_POINTER_DOWN, 0, y, 0, 2);
        fingers(crop, MotionEvent.ACTION_POINTER_DOWN, 1, y, 0, 1, 2);
        fingers(crop, MotionEvent.ACTION_POINTER_UP, 0, y, 0, 1, 2);
        fingers(crop, MotionEvent.ACTION_POINTER_UP, 1, y, 1, 2);
        // Only finger 1 remains, and its move from 120 to 90 is the only shift counted, so no lift
        // or hand-off may make the photo jump. The net move is -40 + 30 = -10 pixels.
        crop.dispatchTouchEvent(Host.event(MotionEvent.ACTION_MOVE, new int[]{1}, 90, y));
        Host.touch(crop, MotionEvent.ACTION_UP, 90, y);
        assertEquals(pivotX - 10 / scale, crop.getPhotoPivot().x, 1);

        // Dragging 290 to the right stops where the crop reaches the photo's left edge.
        Host.drag(crop, 10, y, 300, y);
        assertEquals(0, crop.getCrop().left, 1);

        Host.pinch(crop, 160, y, 180, 300);
        assertTrue(crop.getPhotoScale() > 1.3 * scale);

        float zoomed = crop.getPhotoScale();
        Host.pinch(crop, 160, y, 300, 170);
        assertTrue(crop.getPhotoScale() < zoomed);
        Rect rect = crop.getCrop();
        // After zooming out, the crop must stay within the 300-pixel width with its bottom on the
        // photo bottom, row 200.
        assertTrue(rect.toString(), rect.left >= 0 && rect.right <= 300 && rect.bottom == 200);
    }

    /** A pointer action at the given index; finger id i touches at x = 100 + 20 * i. */
    static void fingers(CropImageView crop, int action, int index, float y, int... ids) {
        float[] xy = new float[2 * ids.length];
        for (int i = 0; i < ids.length; i++) {
            // x depends on the finger id, not the index, so a finger keeps its x across events.
            xy[2 * i] = 100 + 20 * ids[i];
            xy[2 * i + 1] = y;
        }
        // The pointer index is placed in the action bits above ACTION_POINTER_INDEX_SHIFT.
        crop.dispatchTouchEvent(Host.event(action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, xy));
    }

    @Test
    public void rotateReloadsTheTurnedPhoto() throws Exception {
        SkyEraserActivity activity = Host.start(photo());
        activity.findViewById(R.id.rotate_right).performClick();
        // Rotating right turns 300 x 200 into 200 x 300 once the reload ends, and rotating left
        // brings the rotation back to 0.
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
        // Going to landscape stores the portrait crop as the portrait params, while the landscape
        // params stay null until landscape is left.
        controller.configurationChange();
        Host.waitUntil(() -> true);
        LandscapeInfo info = activity.getPhotoData().landscapeInfo;
        assertEquals(portraitPivot.x, info.getPortraitParams().getPivotX());
        assertEquals(portraitScale, info.getPortraitParams().getScale(), 1e-6);
        assertNull(info.getLandscapeParams());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        Host.waitUntil(() -> true);
        // Back in portrait the landscape params now exist, and the crop returns to the stored
        // portrait pivot and scale.
        assertNotNull(info.getLandscapeParams());
        assertEquals(portraitPivot.x, crop.getPhotoPivot().x, 1);
        assertEquals(portraitPivot.y, crop.getPhotoPivot().y, 1);
        assertEquals(portraitScale, crop.getPhotoScale(), 1e-3);
    }

    @Test
    public void horizonDragSetsTheClampedLevel() throws Exception {
        SkyEraserActivity activity = Host.start(Host.photo(450, 300, (x, y) -> y < 180 ? SKY : LAND));
        Host.forward(activity);
        HorizonView horizon = activity.findViewById(R.id.horizon_image_view);
        Host.screen(activity);
        LandscapeInfo info = activity.getPhotoData().landscapeInfo;
        float middle = horizon.getHeight() / 2f;
        // The level follows where the finger ends, not how far it moved, so ending at mid-view
        // gives row 150, half the photo height.
        Host.drag(horizon, 100, middle + 5, 100, middle);
        assertEquals(150, info.getHorizonLevel(), 1);
        // The view fits the photo by the smaller of the two ratios, so 32 view pixels span 32 /
        // scale rows.
        float scale = Math.min(horizon.getWidth() / 450f, horizon.getHeight() / 300f);
        Host.drag(horizon, 100, middle, 100, middle + 32);
        assertEquals(150 + 32 / scale, info.getHorizonLevel(), 2);
        Host.drag(horizon, 100, middle, 100, horizon.getHeight() + 50);
        // Past either end of the view the level clamps to the photo height, 300, or to 0.
        assertEquals(300, info.getHorizonLevel());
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
        // Without a title, Save only marks the field with the error Title, and nothing is written.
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
        // Saving the same photo under the same title asks before replacing. On yes, the file path
        // computed for the first save holds the second session's id.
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
