/*
 * Runs as a single Robolectric test method, so the editor opens in a simulated activity and the
 * view it renders is saved to disk.
 */
package yo.skyeraser;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the editor on the photo file named by -Dphoto and writes the screen it shows
 * to -Dscreen (target/screen.png by default). Run it as the README says; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorStart {
    @Test
    public void show() throws Exception {
        File photo = new File(System.getProperty("photo"));
        File screen = new File(System.getProperty("screen", "target/screen.png"));
        // The photo path is made absolute before the editor starts, while a relative screen path
        // resolves against the working directory.
        Host.write(Host.screen(Host.start(photo.getAbsoluteFile())), screen, Bitmap.CompressFormat.PNG);
        System.out.println("Screen written to " + screen.getAbsolutePath());
    }
}
