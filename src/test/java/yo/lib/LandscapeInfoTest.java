/*
 * Checks that LandscapeInfo round-trips through files, streams and strings, that its change events
 * are batched, and which rules readJson enforces. One builder fills every field with a distinct
 * value and one checker asserts them all, so each save path is tested by building, saving, loading
 * and checking. Loaded photo and mask urls are the directory joined to the stored file names. That
 * is why each path sets the directory to "dir" before checking.
 */
package yo.lib;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoDelta;

@RunWith(RobolectricTestRunner.class)
public class LandscapeInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Display mode 0 carries pivot (10, 20) and scale 1.5, and mode 1 carries (30, 40) and 0.5.
     * assertLoaded expects them back as the portrait and landscape params respectively.
     */
    static LandscapeInfo info() {
        LandscapeInfo info = new LandscapeInfo();
        info.setId("picture.1");
        info.setType(LandscapeInfo.TYPE_PICTURE);
        info.setName("Lake");
        info.setPhotoPath(LandscapeInfo.PHOTO_FILE_NAME);
        info.setMaskPath(LandscapeInfo.MASK_FILE_NAME);
        info.setHorizonLevel(120);
        info.setPortraitXRange(new Range(0.25f, 0.75f));
        info.setDisplayModeParams(0, 10, 20, 1.5f);
        info.setDisplayModeParams(1, 30, 40, 0.5f);
        return info;
    }

    static void assertLoaded(LandscapeInfo info) {
        assertEquals("picture.1", info.getId());
        assertEquals(LandscapeInfo.TYPE_PICTURE, info.getType());
        assertEquals("Lake", info.getName());
        assertEquals("dir/" + LandscapeInfo.PHOTO_FILE_NAME, info.getPhotoUrl());
        assertEquals("dir/" + LandscapeInfo.MASK_FILE_NAME, info.getMaskUrl());
        assertEquals(120, info.getHorizonLevel());
        assertEquals(0.25f, info.getPortraitXRange().getStart(), 0);
        assertEquals(0.75f, info.getPortraitXRange().getEnd(), 0);
        assertEquals(10, info.getPortraitParams().getPivotX());
        assertEquals(20, info.getPortraitParams().getPivotY());
        assertEquals(1.5f, info.getPortraitParams().getScale(), 0);
        assertEquals(30, info.getLandscapeParams().getPivotX());
        assertEquals(40, info.getLandscapeParams().getPivotY());
        assertEquals(0.5f, info.getLandscapeParams().getScale(), 0);
    }

    @Test
    public void savesAndLoadsThroughFilesStreamsAndStrings() throws Exception {
        File file = new File(folder.newFolder("dir"), "landscape.ywlj");
        info().saveJson(file);
        LandscapeInfo fromFile = LandscapeInfo.loadJson(file);
        // Loading from a file takes the file's parent folder as the directory, so the url is that
        // folder, a slash and the photo name. The next line swaps in "dir".
        assertEquals(file.getParent() + "/" + LandscapeInfo.PHOTO_FILE_NAME, fromFile.getPhotoUrl());
        fromFile.setDirUrl("dir");
        assertLoaded(fromFile);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        info().saveJson(stream);
        // The stream overload takes the directory directly as its first argument.
        assertLoaded(LandscapeInfo.loadJson("dir", new ByteArrayInputStream(stream.toByteArray())));

        LandscapeInfo copy = new LandscapeInfo();
        copy.deserialize(info().serializeToString());
        copy.setDirUrl("dir");
        assertLoaded(copy);
        // Malformed text leaves the earlier values untouched: the same assertLoaded still passes,
        // and no exception reaches the test.
        copy.deserialize("{not json");
        assertLoaded(copy);
    }

    @Test
    public void settersThenApplyDispatchOneChange() {
        LandscapeInfo info = new LandscapeInfo();
        List<DeltaEvent> events = new ArrayList<>();
        info.onChange.add(event -> events.add((DeltaEvent) event));
        // apply with nothing set dispatches nothing.
        info.apply();
        assertTrue(events.isEmpty());

        info.setName("Lake");
        info.setHorizonLevel(50);
        info.setWidth(300);
        info.apply();
        assertEquals(1, events.size());
        assertEquals("change", events.get(0).type);
        // Three setter calls followed by one apply produce a single change event, and its delta
        // flags the horizon level.
        assertTrue(((LandscapeInfoDelta) events.get(0).delta).horizonLevel);
        info.apply();
        assertEquals(1, events.size());

        // Setting the name to the value it already holds counts as no change.
        info.setName("Lake");
        info.apply();
        assertEquals(1, events.size());
    }

    @Test
    public void readJsonNeedsIdAndTypeAndWholeRanges() throws Exception {
        LandscapeInfo info = new LandscapeInfo();
        LandscapeInfo.LandscapeFormatException e = assertThrows(LandscapeInfo.LandscapeFormatException.class,
                () -> info.readJson(new JSONObject("{\"type\":\"picture\"}")));
        // An object with only a type fails with message no_id, and one with only an id fails with
        // no_type.
        assertEquals("no_id", e.getMessage());
        e = assertThrows(LandscapeInfo.LandscapeFormatException.class,
                () -> info.readJson(new JSONObject("{\"id\":\"a\"}")));
        assertEquals("no_type", e.getMessage());

        info.readJson(new JSONObject("{\"id\":\"a\",\"type\":\"picture\",\"portraitXRange\":{\"min\":0.5},"
                + "\"skyLevelRange\":{\"min\":0.1,\"max\":0.9}}"));
        // A range with a min but no max is dropped, leaving the field null, while a range with
        // both ends is read.
        assertNull(info.getPortraitXRange());
        assertEquals(0.9f, info.getSkyLevelRange().getEnd(), 1e-6);
        // Without a horizonLevel key the level reads -1 and isHorizonLevelSet is false.
        assertEquals(-1, info.getHorizonLevel());
        assertFalse(info.isHorizonLevelSet());

        // Loading a file that does not exist returns an info without an id rather than throwing.
        LandscapeInfo unreadable = LandscapeInfo.loadJson(new File(folder.getRoot(), "missing.ywlj"));
        assertNull(unreadable.getId());
    }
}
