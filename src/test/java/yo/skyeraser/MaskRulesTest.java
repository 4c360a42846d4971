/*
 * Unit tests of the mask rules beneath the UI: the undo holder of the red mask, the channel
 * helpers of ColorKillerUtils, and the colour and hue thresholds of ColorKiller. Each test builds
 * small ARGB_8888 bitmaps with bitmap and reads them back with row, so each expected array lists
 * pixels left to right, then top to bottom.
 */
package yo.skyeraser;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.skyeraser.core.UndoStatus;
import yo.skyeraser.core.model.UndoHolderImplNew;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.cv.ColorKillerUtils;

@RunWith(RobolectricTestRunner.class)
public class MaskRulesTest {
    static final int RED = 0xFFFF0000;

    static Bitmap bitmap(int width, int height, int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With no pixels the bitmap stays all zero, fully transparent; otherwise setPixels needs
        // width × height values.
        if (pixels.length > 0) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    @Test
    public void undoHolderKeepsItsBaseConfirmsAutoCutsAndCachesTheMask() {
        UndoHolderImplNew holder = new UndoHolderImplNew();
        holder.initRedBitmap(bitmap(10, 10));
        assertEquals(UndoStatus.NOTHING, holder.undo());
        Bitmap base = holder.drawRedBitmap();
        // The same object on a second call shows that the mask is cached, not redrawn.
        assertSame(base, holder.drawRedBitmap());

        Bitmap cut = bitmap(10, 10);
        cut.eraseColor(RED);
        holder.commitCutout(bitmap(10, 10), cut, null);
        // Committing the cutout recycles the old cached mask, so a caller must not keep using a
        // bitmap drawRedBitmap gave earlier.
        assertTrue(base.isRecycled());
        assertEquals(RED, holder.drawRedBitmap().getPixel(5, 5));
        // After an auto cut, a plain undo only warns and leaves the mask red; undoAutoCut is what
        // drops it.
        assertEquals(UndoStatus.WARNING_UNDO_AUTO, holder.undo());
        assertEquals(RED, holder.drawRedBitmap().getPixel(5, 5));
        assertEquals(UndoStatus.OK, holder.undoAutoCut());
        assertEquals(0, holder.drawRedBitmap().getPixel(5, 5));

        Paint paint = new Paint();
        paint.setColor(RED);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Path path = new Path();
        path.moveTo(3 + 5, 2 + 5);
        path.lineTo(3 + 8, 2 + 5);
        holder.savePath(path, paint, paint, 2, 3);
        // The path is reset before the mask is read, so the red that is checked shows that the
        // stroke was already applied when savePath returned.
        path.reset();
        // A copy, because the holder's own bitmap may change in place on later commits and undos,
        // and stroked must keep this state for the sameAs checks.
        Bitmap stroked = holder.drawRedBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(RED, stroked.getPixel(6, 5));
        assertEquals(0, stroked.getPixel(6, 8));

        holder.commitColorKill(cut);
        assertEquals(RED, holder.drawRedBitmap().getPixel(0, 0));
        assertEquals(UndoStatus.OK, holder.undo());
        // Undo of the colour kill gives back exactly the stroked mask, pixel for pixel.
        assertTrue(stroked.sameAs(holder.drawRedBitmap()));

        Bitmap recycled = bitmap(10, 10);
        recycled.recycle();
        assertThrows(IllegalArgumentException.class, () -> holder.commitColorKill(recycled));
        // A recycled bitmap is rejected with IllegalArgumentException, and the mask is left as it
        // was.
        assertTrue(stroked.sameAs(holder.drawRedBitmap()));
    }

    @Test
    public void colorKillerUtilsComparesChannelsWithinFifteen() {
        int[] channels = new int[4];
        ColorKillerUtils.argbToChannels(0x80FF2010, channels);
        // Channels come out as blue, green, red, alpha: 0x80FF2010 gives 0x10, 0x20, 0xFF, 0x80.
        assertArrayEquals(new int[]{0x10, 0x20, 0xFF, 0x80}, channels);
        assertEquals(255, ColorKillerUtils.pixelsCompare(new int[]{13, 35, 2, 9}, new int[]{10, 20, 0, 9}));
        // The second channels differ by 15 (35 vs 20), which still matches, and by 16 (36 vs 20),
        // which does not.
        assertEquals(0, ColorKillerUtils.pixelsCompare(new int[]{10, 36, 0, 9}, new int[]{10, 20, 0, 9}));

        Bitmap bitmap = bitmap(2, 2, 0xC8C80000, 0xC8000000, 0xFFFFFFFF, 0xFFFFFFFF);
        // The expected value is the mean of the two alpha-200 pixels, red (200 + 0) / 2 = 100,
        // with the two opaque white pixels left out.
        assertEquals(Color.argb(200, 100, 0, 0), ColorKillerUtils.getDominantColor(bitmap));
        bitmap.setHasAlpha(false);
        assertEquals(255, Color.alpha(ColorKillerUtils.getDominantColor(bitmap)));
    }

    @Test
    public void nativeColorKillerKeepsToItsThresholds() {
        ColorKiller killer = new ColorKiller(RED);
        int base = 0xFF204060;
        // Only blue differs: base + 15 is blue 0x6F and base + 16 is blue 0x70, one step past the
        // default threshold.
        killer.setPhoto(bitmap(3, 1, base, base + 15, base + 16));
        killer.setMask(bitmap(3, 1));
        assertTrue(killer.cutPixels(new int[]{base}));
        Bitmap mask = killer.getMask();
        assertArrayEquals(new int[]{RED, RED, 0}, row(mask));
        killer.setMask(bitmap(3, 1));
        killer.setCompositeThreshold(16);
        killer.cutPixels(new int[]{base});
        assertArrayEquals(new int[]{RED, RED, RED}, row(killer.getMask()));
        // A fresh killer is back at the default threshold, so setCompositeThreshold held only for
        // the earlier instance.
        killer = new ColorKiller(RED);
        killer.setPhoto(bitmap(3, 1, base, base + 15, base + 16));
        killer.setMask(bitmap(3, 1));
        killer.cutPixels(new int[]{base});
        assertArrayEquals(new int[]{RED, RED, 0}, row(killer.getMask()));

        // Hues 200 (seed), 260, 290 and 10 against 350; a darker and a paler seed hue.
        int[] hsv = {hsv(200, 0.5f, 0.8f), hsv(260, 0.5f, 0.8f), hsv(290, 0.5f, 0.8f), hsv(200, 0.5f, 0.4f),
                hsv(200, 0.2f, 0.8f), hsv(10, 0.5f, 0.8f), hsv(350, 0.5f, 0.8f), hsv(200, 0.5f, 0.6f)};
        killer.setPhoto(bitmap(4, 2, hsv));
        killer.setMask(bitmap(4, 2));
        assertTrue(killer.cutPixels(0, 0));
        // Seed hue 200 takes in 260, 60 away, and the same hue at value 0.6, but not hue 290,
        // value 0.4 or saturation 0.2.
        assertArrayEquals(new int[]{RED, RED, 0, 0, 0, 0, 0, RED}, row(killer.getMask()));
        killer.setMask(bitmap(4, 2));
        killer.setHue(50);
        killer.cutPixels(0, 0);
        // With setHue(50), hue 260, 60 away from the seed, now falls outside.
        assertArrayEquals(new int[]{RED, 0, 0, 0, 0, 0, 0, RED}, row(killer.getMask()));
        killer.setMask(bitmap(4, 2));
        killer.cutPixels(3, 1);
        // The seed (3, 1), value 0.6, is closer to value 0.4, so the darker pixel now joins.
        assertArrayEquals(new int[]{RED, 0, 0, RED, 0, 0, 0, RED}, row(killer.getMask()));

        killer.setMask(bitmap(4, 2));
        assertTrue(killer.cutPixels(new int[]{1, 1}, new int[]{0, 1}));
        // The expected mask marks 260 and 290, 30 apart, and 10 and 350, 20 apart across 0/360,
        // with hue still at 50; hue 200 stays clear.
        assertArrayEquals(new int[]{0, RED, RED, 0, 0, RED, RED, 0}, row(killer.getMask()));

        Bitmap untouched = bitmap(4, 2);
        killer.setMask(untouched);
        // x 4 lies outside the 4-wide photo: the cut reports false and the mask object is kept as
        // it is.
        assertFalse(killer.cutPixels(4, 0));
        assertSame(untouched, killer.getMask());
    }

    static int hsv(float h, float s, float v) {
        return Color.HSVToColor(new float[]{h, s, v});
    }

    static int[] row(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
