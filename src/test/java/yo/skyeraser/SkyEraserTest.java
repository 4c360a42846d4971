/*
 * End-to-end Robolectric tests of the sky eraser screen, run through Host. Each test makes a 300 ×
 * 200 photo, blue sky above row 120 and land below, walks to the eraser and acts as a user does
 * with buttons, strokes, pinches, dialogs and menu items. Assertions read the mask from
 * getReleaseMask, counting RED per band of rows with red, and the colours on screen through
 * screenColor. The tests keep the mask bitmap across undo clicks, so it must change in place.
 */
package yo.skyeraser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import yo.skyeraser.activity.PreviewActivity;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;

@RunWith(RobolectricTestRunner.class)
public class SkyEraserTest {
    static final int RED = 0xFFFF0000;
    static final int LAND = 0xFF30A040;

    static File photo() throws IOException {
        // Rows 0–119 are sky and rows 120–199 are land, so red(mask, 0, 120) counts the sky alone,
        // 300 × 120 = 36000 pixels when all of it is marked.
        return Host.photo(300, 200, (x, y) -> y < 120 ? 0xFF3070E0 : LAND);
    }

    static int red(Bitmap mask, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                // Only exact opaque RED counts; the half-transparent red of the SKY brush does
                // not.
                count += mask.getPixel(x, y) == RED ? 1 : 0;
            }
        }
        return count;
    }

    static void click(SkyEraserActivity activity, int id) {
        activity.findViewById(id).performClick();
        Host.waitUntil(() -> true);
    }

    /** The colour the screen shows at a photo pixel. */
    static int screenColor(SkyEraserActivity activity, float px, float py) {
        DrawingView drawing = activity.findViewById(R.id.drawing);
        float[] point = Host.eraserPoint(activity, drawing, px, py);
        int[] location = new int[2];
        drawing.getLocationInWindow(location);
        // The view-relative point is moved by the view's place in the window to index the decor
        // bitmap, and the int casts drop the fractions.
        return Host.screen(activity).getPixel(location[0] + (int) point[0], location[1] + (int) point[1]);
    }

    @Test
    public void penAndEraserStrokesWithUndo() throws Exception {
        SkyEraserActivity activity = Host.eraser(photo());
        DrawingView drawing = activity.findViewById(R.id.drawing);
        Host.stroke(activity, 20, 40, 280, 40);
        Bitmap mask = drawing.getReleaseMask();
        // The stroke runs along photo row 40 from x 20 to 280, so (150, 40) is on it and (150,
        // 150) in the land is not.
        assertEquals(RED, mask.getPixel(150, 40));
        assertEquals(0, mask.getPixel(150, 150));

        click(activity, R.id.eraserButton);
        assertTrue(activity.findViewById(R.id.eraserButton).isSelected());
        Host.stroke(activity, 100, 40, 200, 40);
        // The eraser clears 100–200 of the pen line and leaves x 30 red.
        assertEquals(0, mask.getPixel(150, 40));
        assertEquals(RED, mask.getPixel(30, 40));

        click(activity, R.id.undoButton);
        assertEquals(RED, mask.getPixel(150, 40));
        // The second undo drops the pen stroke, and the third, with nothing left, changes nothing
        // and throws nothing.
        click(activity, R.id.undoButton);
        assertEquals(0, red(mask, 0, 200));
        click(activity, R.id.undoButton);
        assertEquals(0, red(mask, 0, 200));

        Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(LAND);
        drawing.setPhoto(wide);
        // x 350 is past the old photo's 300 width, so this holds only when the view draws the new
        // photo at the scale eraserPoint works out for it.
        assertEquals(LAND, screenColor(activity, 350, 50));
    }

    @Test
    public void smartEraserMarksSimilarColoursInsideTheBrush() throws Exception {
        SkyEraserActivity activity = Host.eraser(photo());
        DrawingView drawing = activity.findViewById(R.id.drawing);
        click(activity, R.id.smartEraserButton);
        float[] point = Host.eraserPoint(activity, drawing, 150, 110);
        Host.touch(drawing, MotionEvent.ACTION_DOWN, point[0], point[1]);
        Host.touch(drawing, MotionEvent.ACTION_UP, point[0], point[1]);
        Bitmap mask = drawing.getReleaseMask();
        // The brush radius is 2.5 mm in pixels, xdpi / 25.4 pixels per mm; e.g. at 160 dpi, 160 /
        // 25.4 × 2.5 ≈ 15.7, rounded to 16.
        int radius = Math.round(2.5f * activity.getResources().getDisplayMetrics().xdpi / 25.4f);
        int marked = red(mask, 0, 120);
        // A full disc, πr² ≈ 3.14r², lies between the bounds; none of the marked pixels may be
        // land, though the brush reaches past row 120.
        assertTrue(marked > 2 * radius * radius && marked < 4 * radius * radius);
        assertEquals(0, red(mask, 120, 200));
        assertEquals(RED, mask.getPixel(150, 110));
        // Two pixels past the radius is outside the brush.
        assertEquals(0, mask.getPixel(150 + radius + 2, 110));

        click(activity, R.id.undoButton);
        assertEquals(0, red(mask, 0, 200));

        drawing.setBrushType(DrawingView.BrushType.SKY);
        Host.stroke(activity, 20, 160, 280, 160);
        // The SKY brush paints at alpha 0x80, so red() would not count it.
        assertEquals(0x80, mask.getPixel(150, 160) >>> 24);
    }

    @Test
    public void magicWandKillsTheSkyColours() throws Exception {
        SkyEraserActivity activity = Host.eraser(photo());
        DrawingView drawing = activity.findViewById(R.id.drawing);
        click(activity, R.id.colorKillerButton);
        assertFalse(Host.views(activity, "Select the sky area").isEmpty());
        Host.stroke(activity, 20, 30, 250, 30);
        // The kill runs before the area state is reached, so the test waits on the state instead
        // of idling once.
        Host.waitUntil(drawing::isInColorKillerAreaState);
        assertFalse(Host.views(activity, "Erase the sky now").isEmpty());
        int land = screenColor(activity, 150, 160);
        // The land pixel must show far less green than LAND's own 0xA0; the hex string is the
        // failure message.
        assertTrue(Integer.toHexString(land), (land & 0xFF00) < 0x2000);
        // Every sky pixel and no land pixel is marked after the wand stroke.
        assertEquals(300 * 120, red(drawing.getReleaseMask(), 0, 120));
        assertEquals(0, red(drawing.getReleaseMask(), 120, 200));

        Host.click(activity, "Accept");
        assertEquals("А теперь проведите пальцем по небу", ShadowToast.getTextOfLatestToast());
        // The first Accept keeps the area state and asks for a stroke over the sky.
        assertTrue(drawing.isInColorKillerAreaState());

        Host.stroke(activity, 100, 60, 200, 60);
        assertTrue(drawing.isSkySelected());
        click(activity, R.id.undoButton);
        // Undo here clears the sky selection only.
        assertFalse(drawing.isSkySelected());
        Host.stroke(activity, 100, 60, 200, 60);
        Host.click(activity, "Accept");
        assertFalse(drawing.isInColorKillerAreaState());
        // The second Accept leaves the area state and the title returns, with the full sky kept in
        // the mask.
        assertEquals("Remove the sky", activity.getActionBar().getTitle());
        Bitmap mask = drawing.getReleaseMask();
        assertEquals(300 * 120, red(mask, 0, 120));
        assertEquals(0, red(mask, 120, 200));

        click(activity, R.id.undoButton);
        // A single undo drops the whole kill.
        assertEquals(0, red(mask, 0, 200));
    }

    @Test
    public void thresholdBarWidensTheKill() throws Exception {
        // Sky blue is 100 + y for rows below 120 (at most 219, so no carry); the stroke on row 60
        // seeds blue 160.
        SkyEraserActivity activity = Host.eraser(Host.photo(300, 200, (x, y) -> y < 120 ? 0xFF306000 + 100 + y : LAND));
        DrawingView drawing = activity.findViewById(R.id.drawing);
        click(activity, R.id.colorKillerButton);
        Host.stroke(activity, 20, 60, 250, 60);
        Host.waitUntil(drawing::isInColorKillerAreaState);
        // Host.screen idles the main looper and runs a draw pass before the mask is counted.
        Host.screen(activity);
        // 31 rows, y 45 to 75, have blue within 15 of 160.
        assertEquals(300 * 31, red(drawing.getReleaseMask(), 0, 200));

        SeekBar bar = activity.findViewById(R.id.seek_bar);
        int[] location = new int[2];
        bar.getLocationInWindow(location);
        // 80% along the bar's track, inside its padding, in the bar's own coordinates.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        Host.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        Host.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        assertEquals(40, bar.getProgress());
        Host.waitUntil(drawing::isInColorKillerAreaState);
        Host.screen(activity);
        // 81 rows, y 20 to 100, have blue within 40 of 160, so the kill's threshold follows the
        // bar's progress.
        assertEquals(300 * 81, red(drawing.getReleaseMask(), 0, 200));
    }

    @Test
    public void pinchZoomsAndPansWithoutDrawing() throws Exception {
        SkyEraserActivity activity = Host.eraser(photo());
        DrawingView drawing = activity.findViewById(R.id.drawing);
        float height = drawing.getPhotoHeight();
        // Two fingers on row 100 widen from 180 to 300 apart.
        Host.pinch(drawing, 160, 100, 180, 300);
        assertTrue(drawing.getPhotoHeight() > height + 30);
        float zoomed = drawing.getPhotoWidth();
        int[] both = {0, 1};
        drawing.dispatchTouchEvent(Host.event(MotionEvent.ACTION_DOWN, new int[]{0}, 100, 200));
        drawing.dispatchTouchEvent(Host.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), both, 100, 200, 200, 200));
        for (int i = 1; i <= 4; i++) {
            // The fingers stay 100 apart and move 40 to the right together, so the span does not
            // change.
            drawing.dispatchTouchEvent(Host.event(MotionEvent.ACTION_MOVE, both, 100 + 10 * i, 200, 200 + 10 * i, 200));
        }
        // The test expects getPhotoWidth to grow by exactly the 40 that the fingers moved, within
        // 1.
        assertEquals(zoomed + 40, drawing.getPhotoWidth(), 1);
        // No two-finger move may mark the mask.
        assertEquals(0, red(drawing.getReleaseMask(), 0, 200));

        drawing.adjustPhoto();
        // adjustPhoto moves the value away from what the pan left.
        assertNotEquals(zoomed + 40, drawing.getPhotoWidth(), 1);
    }

    @Test
    public void previewShowsThePhotoWithoutItsSky() throws Exception {
        SkyEraserActivity activity = Host.eraser(photo());
        Host.stroke(activity, 20, 40, 280, 40);
        DrawingView drawing = activity.findViewById(R.id.drawing);
        drawing.setAbmbientLight(0xFFFFFFFF);
        drawing.switchPreviewMode();
        assertEquals(LAND, screenColor(activity, 150, 150));
        // In preview mode the marked sky row shows the white ambient light and the land shows
        // LAND.
        assertEquals(0xFFFFFFFF, screenColor(activity, 150, 40));
        drawing.switchPreviewMode();
        click(activity, R.id.previewButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is built into a PreviewActivity by hand, because recording the start
        // does not launch it.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ImageView view = (ImageView) ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The previewed bitmap has the marked sky fully transparent and the land unchanged.
        assertEquals(0, shown.getPixel(150, 40) >>> 24);
        assertEquals(LAND, shown.getPixel(150, 150));
    }

    @Test
    public void backAsksBeforeDroppingTheMask() throws Exception {
        SkyEraserActivity activity = Host.eraser(photo());
        Host.stroke(activity, 20, 40, 280, 40);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Your modifications will be lost.", shadowOf(dialog).getMessage());
        // The negative button keeps the editor and the mask on the Remove the sky screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitUntil(() -> true);
        assertEquals("Remove the sky", activity.getActionBar().getTitle());
        Host.forward(activity);
        // Going forward stores the mask in the photo data.
        assertNotNull(activity.getPhotoData().mask);
        activity.onBackPressed();
        activity.onBackPressed();
        // getLatestDialog takes the last dialog shown after both presses; confirming it returns to
        // Horizon level and clears the stored mask.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> true);
        assertEquals("Horizon level", activity.getActionBar().getTitle());
        assertNull(activity.getPhotoData().mask);
    }
}
