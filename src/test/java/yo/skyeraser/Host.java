/*
 * Test helpers that run the sky eraser editor under Robolectric. start builds the activity on the
 * Uri of a photo file and pumps the main looper until the photo is loaded, and eraser then presses
 * forward twice. Each gesture helper (forward, click, drag, pinch) ends with waitUntil and an
 * always-true condition, so the main looper is idled once before the test asserts. eraserPoint
 * turns photo pixels into view coordinates, so that stroke and the tests can aim at photo pixels.
 * event builds the finger MotionEvents that touch, drag and pinch dispatch, and photo and write
 * make PNG test photos in the app's cache directory.
 */
package yo.skyeraser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.cv.ImageProcessing;

/**
 * Robolectric's part as the host of the editor: starts it on a photo, lets its threads and the UI
 * thread run, and draws its screen.
 */
public class Host {
    public static SkyEraserActivity start(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)
                .setData(Uri.fromFile(photo));
        SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
        // Returns only once getPhotoData().photo is set, with the main looper pumped meanwhile; a
        // photo that never loads fails the test after 20 seconds.
        waitUntil(() -> activity.getPhotoData().photo != null);
        return activity;
    }

    /**
     * Runs the UI thread until the condition holds, while the editor's own threads work.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is checked right after each idle, so a
        // condition that already holds costs one idle and no sleep.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs the main-looper tasks that are due now; work that other threads post later
            // is picked up on a later pass, which is why the loop sleeps and tries again.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            // The deadline is checked after the condition, so a condition that turns true on the
            // last pass still counts.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of quietly ending the wait.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the editor and walks it to the sky eraser.
     */
    public static SkyEraserActivity eraser(File photo) {
        // Each forward idles the looper, so the next screen is in place before the next press.
        SkyEraserActivity activity = start(photo);
        forward(activity);
        forward(activity);
        return activity;
    }

    /**
     * The view point of a photo pixel in the sky eraser, which fits the photo to the display.
     */
    public static float[] eraserPoint(SkyEraserActivity activity, DrawingView view, float px, float py) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        float scale = ImageProcessing.getScaleFactor(view.getPhoto(), width, height);
        // The photo's offset plus the pixel is scaled about the display's centre; e.g. width 480,
        // getPhotoX 90, px 150, scale 2 gives (90 + 150 − 240) × 2 + 240 = 240, the centre. Both
        // axes use the display's size, not the view's.
        return new float[]{(view.getPhotoX() + px - width / 2f) * scale + width / 2f,
                (view.getPhotoY() + py - height / 2f) * scale + height / 2f};
    }

    /**
     * A one-finger stroke in the sky eraser between two photo pixels.
     */
    public static void stroke(SkyEraserActivity activity, float px0, float py0, float px1, float py1) {
        DrawingView view = activity.findViewById(R.id.drawing);
        float[] from = eraserPoint(activity, view, px0, py0);
        float[] to = eraserPoint(activity, view, px1, py1);
        drag(view, from[0], from[1], to[0], to[1]);
    }

    public static Fragment shown(SkyEraserActivity activity) {
        // Looks only in android.R.id.content; a fragment in another container gives null.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public static void forward(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.forward);
        waitUntil(() -> true);
    }

    /**
     * Clicks the view that shows the text, as a user would.
     */
    public static void click(Activity activity, String text) {
        // get(0) throws IndexOutOfBoundsException when no view shows the text; with several, the
        // first one found in the view tree is clicked.
        views(activity, text).get(0).performClick();
        waitUntil(() -> true);
    }

    public static ArrayList<View> views(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // A TextView matches when its text contains the given text, ignoring case, so a short text
        // can match more views than intended.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    /**
     * A touch event of pointers with the given ids at the given x, y pairs.
     */
    public static MotionEvent event(int action, int[] ids, float... xy) {
        // xy holds one x, y pair per id, in the order of ids, and needs at least 2 × ids.length
        // values, or the loop throws ArrayIndexOutOfBoundsException.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so every event gets its own down time, even
        // inside one gesture.
        return MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    public static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(event(action, new int[]{0}, x, y));
    }

    public static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten equal steps, the last at the end point; e.g. x0 0 and x1 100 moves to 10, 20, … 100,
        // and then UP repeats 100.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        waitUntil(() -> true);
    }

    /**
     * Two fingers on a horizontal line through (x, y), moving from span0 apart to span1 apart.
     */
    public static void pinch(View view, float x, float y, float span0, float span1) {
        int[] both = {0, 1};
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new int[]{0}, x - span0 / 2, y));
        // The shifted 1 puts pointer index 1 into the action, so this is the second finger going
        // down while the first stays.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                both, x - span0 / 2, y, x + span0 / 2, y));
        float span = span0;
        for (int i = 1; i <= 10; i++) {
            // e.g. span0 180 and span1 300 about x 160: the fingers start at 70 and 250 and widen
            // by 12 per step to 10 and 310.
            span = span0 + (span1 - span0) * i / 10;
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, both, x - span / 2, y, x + span / 2, y));
        }
        // Index 1, the second finger, lifts first, and then the first finger lifts alone at the
        // final span, which the loop leaves in span.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                both, x - span / 2, y, x + span / 2, y));
        touch(view, MotionEvent.ACTION_UP, x - span / 2, y);
        waitUntil(() -> true);
    }

    public static Bitmap screen(Activity activity) {
        // Runs the main-looper work already queued, so the picture shows its effects.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // A decor view that is not laid out yet has a zero size, and createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A photo file whose pixel (x, y) has the colour colorAt gives, without an alpha channel as
     * a camera's photo.
     */
    public static File photo(int width, int height, IntBinaryOperator colorAt) throws IOException {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are in row order: index i is x = i % width and y = i / width, e.g. with width
            // 300, index 301 is (1, 1).
            pixels[i] = colorAt.applyAsInt(i % width, i / width);
        }
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(false);
        write(bitmap, file, Bitmap.CompressFormat.PNG);
        return file;
    }

    public static void write(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100. The boolean that compress returns is
            // not checked.
            bitmap.compress(format, 100, stream);
        }
    }
}
