/*
 * Holds one landscape's metadata, such as id, type, name, photo and mask paths relative to a
 * directory, levels, sizes, ranges and pivot/scale per orientation, and converts it to and from
 * JSON through JsonUtil. Setters that count as changes add to one shared pending
 * LandscapeInfoDelta and invalidate a DeferredAction. When that action runs, validate dispatches
 * one "change" DeltaEvent with the gathered delta on onChange and clears it. Most accessors and
 * the validate runnable lock the same instance monitor, so creating the delta and dispatching it
 * never interleave.
 */
package yo.lib.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonData;
import rs.lib.json.JsonUtil;
import rs.lib.thread.DeferredAction;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

/**
 * Landscape information gathered in one place
 */
public class LandscapeInfo {
	static public final String JSON_FILE_EXTENTION = "ywlj";
	static public final String MASK_FILE_NAME = "mask.png";
	static public final String PHOTO_FILE_NAME = "photo.jpg";
	static public final String ZIP_FILE_EXTENTION = "yla";
	static public final String NATIVE_ID_PREFIX = "com.yowindow.";
	static public final String PICTURE_ID_PREFIX = "picture.";
	static public final String THUMBNAIL_FILE_SUFFIX = ".thumbnail";
	static public final String TYPE_PLUGIN = "plugin";
	static public final String TYPE_PICTURE = "picture";
	private String myId = null;
	private String myType = null;
	private String myName = null;
	private String myUrl = null;
	/**
	 * Directory that photo and mask paths are resolved against, written as "url"; myUrl is a
	 * separate value that is never serialized.
	 */
	private String myDirUrl = null;
	private String myPhotoPath = null;
	private String myMaskPath  = null;
	private Class<Landscape> myClass;
	/**
	 * -1 means unset; writeJson and isHorizonLevelSet rely on that.
	 */
	private int myHorizonLevel = -1;
	private int myHudConflictLevel = -1;
	private int myWidth = -1;
	private int myHeight = -1;
	private Range mySkyLevelRange;
	private boolean myWantSky = true;
	private Range myPortraitXRange;
	private DisplayModeParams myPortraitParams;
	private DisplayModeParams myLandscapeParams;
	private boolean myIsComplete = false;
	/**
	 * Changes made since the last dispatch; null when there are none.
	 */
	private LandscapeInfoDelta myDelta = null;
	public Signal onChange = new Signal();
	/**
	 * Kept only in memory; writeJson and readJson do not touch it.
	 */
	private JsonData myOptions = new JsonData();

	public LandscapeInfo() {
	}

	public void saveJson(File file) throws IOException {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtil.save(file, json);
	}

	public void saveJson(OutputStream stream) {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtil.save(stream, json);
	}

	/**
	 * readJson never reads "url", so the directory always comes from the caller's baseUrl.
	 */
	public static LandscapeInfo loadJson(String baseUrl, InputStream stream) throws IOException, JSONException {
		JSONObject json = JsonUtil.load(stream); 
		LandscapeInfo info = new LandscapeInfo();
		info.readJson(json);
		info.myDirUrl = baseUrl;
		return info;
	}

	public static LandscapeInfo loadJson(File fromFile) {
		// If this yields null, readJson returns early and the result is an empty info that has
		// only its directory set.
		JSONObject json = JsonUtil.load(fromFile);
		LandscapeInfo info = new LandscapeInfo();
		info.readJson(json);
		// The directory URL is the path of the file's folder.
		info.myDirUrl = fromFile.getParent();
		return info;
	}

	public String serializeToString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		String value = JsonUtil.format(json);
		return value;
	}

	/**
	 * Malformed text is logged and leaves the object unchanged; a missing id or type still throws
	 * from readJson.
	 */
	public void deserialize(String value) {
		JSONObject json;
		try {
			json = new JSONObject(value);
		} catch (JSONException e) {
			D.severe(e);
			return;
		}
		readJson(json);
	}

    /**
     * Writes only id, type, name, directory, paths, portraitXRange, a set horizon level and the
     * display params. hudConflictLevel, width, height and skyLevelRange are not written, so a save
     * and reload returns them as -1 or null.
     */
    public synchronized void writeJson(JSONObject to) {
        JsonUtil.setAttribute(to, "id", myId);
        JsonUtil.setAttribute(to, "type", myType);
        JsonUtil.setAttribute(to, "name", myName);
        JsonUtil.setAttribute(to, "url", myDirUrl);

        JsonUtil.setAttribute(to, "photo", myPhotoPath);
        JsonUtil.setAttribute(to, "mask", myMaskPath);

        if (myPortraitXRange != null) {
            JSONObject rangeJson = JsonUtil.requestEmptyNode(to, "portraitXRange");
            JsonUtil.setAttribute(rangeJson, "min", myPortraitXRange.getStart());
            JsonUtil.setAttribute(rangeJson, "max", myPortraitXRange.getEnd());
        }

        if (myHorizonLevel != -1) {
            JsonUtil.setAttribute(to, "horizonLevel", myHorizonLevel);
        }

        writePortraitAndLandscapeJson(to);
    }

	public synchronized void readJson(JSONObject json) {
		if(json == null) return;
		myIsComplete = true;
        
		String id = JsonUtil.getAttribute(json, "id");
		// Both required checks throw before any field is assigned, so a rejected object keeps its
		// earlier values except for myIsComplete.
		if (id == null) throw new LandscapeFormatException("no_id");
		
		String type = JsonUtil.getAttribute(json, "type");
		if (type == null) throw new LandscapeFormatException("no_type");
		
		String name = JsonUtil.getAttribute(json, "name");
        
		myName = name;
		myId = id;
		myType = type;

		myPhotoPath = JsonUtil.getAttribute(json, "photo");
		myMaskPath = JsonUtil.getAttribute(json,  "mask");
		
		// Missing numbers default to -1, the same unset marker the setters use.
		myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
		myHudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
		myWidth = JsonUtil.getInt(json, "width", -1);
		myHeight = JsonUtil.getInt(json, "height", -1);
		
		JSONObject node = JsonUtil.getJson(json, "skyLevelRange");
		mySkyLevelRange = parseRange(node);
		node = JsonUtil.getJson(json, "portraitXRange");
		myPortraitXRange = parseRange(node);
        
		myIsComplete = true;

        // Display params are assigned only when their nodes exist, so params from an earlier read
        // or setter survive input that lacks them.
        parseLandscapeAndPortrait(json);
		// Queues one change notification for the whole load.
		requestDelta();
	}

	public synchronized String getId() {
		return myId;
	}
	
	public synchronized void setId(String value) {
		// An equal value, including two nulls compared through RsUtil.equal, queues no change;
		// setLandscapeClass has no such check.
		if(RsUtil.equal(myId, value)) return;
		myId = value;
		requestDelta();
	}

	public synchronized String getType() {
		return myType;
	}
	
	public synchronized void setType(String value) {
		if(RsUtil.equal(myType, value)) return;
		myType = value;
		requestDelta();
	}

	public synchronized String getName() {
		return myName;
	}
	
	public synchronized void setName(String value) {
		if(RsUtil.equal(myName, value)) return;
		myName = value;
		requestDelta();
	}
	
	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}
	
	public synchronized void setLandscapeClass(Class<Landscape> v) {
		myClass = v;
		requestDelta();
	}
	
	public synchronized void setWantSky(boolean value) {
		myWantSky = value;
	}
	
	public synchronized boolean wantSky() {
		return myWantSky;
	}
	
	public synchronized int getWidth() {
		return myWidth;
	}
	
	public synchronized void setWidth(int value) {
		if(myWidth == value) return;
		myWidth = value;
		requestDelta();
	}

	public synchronized int getHeight() {
		return myHeight;
	}
	
	public synchronized void setHeight(int value) {
		if(myHeight == value) return;
		myHeight = value;
		requestDelta();
	}
	
	public synchronized Range getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	/**
	 * Like setWantSky, the path setters and setDirUrl, this changes state without queuing a delta,
	 * so onChange listeners are not told.
	 */
	public synchronized void setPortraitXRange(Range range) {
		myPortraitXRange = range;
	}

	public synchronized Range getPortraitXRange() {
		return myPortraitXRange;
	}

	public synchronized JsonData getOptions() {
		return myOptions;
	}
	
	public synchronized void setPhotoPath(String path) {
		myPhotoPath = path;
	}
	
	public synchronized void setMaskPath(String path) {
		myMaskPath = path;
	}

	public void setUrl(String value) {
		myUrl = value;
	}
	
	public String getUrl() {
		return myUrl;
	}
	
	public synchronized void setDirUrl(String dirUrl) {
		myDirUrl = dirUrl;
	}
	
	public synchronized String getDirUrl() {
		return myDirUrl;
	}
	
	public synchronized String getPhotoUrl() {
		// Plain concatenation: directory "/data/ls" and photo "photo.jpg" give
		// "/data/ls/photo.jpg", and a null directory becomes "null/photo.jpg".
		return myPhotoPath == null ? null : myDirUrl + "/" + myPhotoPath;
	}

	public synchronized String getMaskUrl() {
		return myMaskPath == null ? null : myDirUrl + "/" + myMaskPath;
	}
	
	public synchronized void setHorizonLevel(int level) {
		myHorizonLevel = level;
		// There is no equality check, so every call queues a change and sets the delta's
		// horizonLevel flag.
		requestDelta().horizonLevel = true;
	}
	
	public synchronized int getHorizonLevel() {
		return myHorizonLevel;
	}
	
	public synchronized int getHudConflictLevel() {
		return myHudConflictLevel;
	}
	
	private synchronized Range parseRange(JSONObject json) {
		Range out = null;
		if(json != null) {
			float min = JsonUtil.getFloat(json, "min");
			float max = JsonUtil.getFloat(json, "max");
			// A range is built only when both bounds are present and not NaN; otherwise the result
			// is null.
			if(!Float.isNaN(min) && !Float.isNaN(max)) out = new Range(min, max);
		}
		return out;
	}

	public synchronized void apply() {
		// Takes this lock, and validate takes it again; Java monitors are reentrant, so this does
		// not deadlock.
		myValidateAction.apply();
	}
	
	public boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}

	private Runnable validate = new Runnable() {
		
		@Override
		public void run() {
			synchronized(LandscapeInfo.this) {
				if(myDelta != null) {
					// The delta is detached before dispatch, so setters called by listeners start
					// a fresh delta. Listeners run while this instance's lock is held.
					LandscapeInfoDelta delta = myDelta;
					myDelta = null;
					DeltaEvent e = new DeltaEvent("change", delta);
					onChange.dispatch(e);
				}
			}
		}
	};
	
	private DeferredAction myValidateAction = new DeferredAction(validate, "Landscape.validate()");

	public synchronized String toString() {
		String s = "id: " + myId + "\n";
		s += "name: " + myName + "\n";
		s += "type: " + myType;
		return s;
	}

	public static class LandscapeFormatException extends RuntimeException {
		public LandscapeFormatException(String message) {
			super(message);
		}
	}
	
	public static String generateUid() {
		// Hex of the current millisecond time; two calls within the same millisecond return the
		// same id.
		return StringUtil.hex(new Date().getTime()); 
	}
	
	/**
	 * Returns the shared delta so callers can set flags on it; calls made before the next dispatch
	 * merge into one event.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
		if(myDelta == null) myDelta = new LandscapeInfoDelta();
		myValidateAction.invalidate();
		return myDelta;
	}
	
	/**
	 * Not synchronized and queues no change.
	 */
	public void resetDisplayModeParams() {
		myLandscapeParams = null;
		myPortraitParams = null;
	}

	/**
	 * @param orientation 0 for portrait, anything else for landscape
	 */
	public void setDisplayModeParams(int orientation, int pivotX, int pivotY, float scale) {
		// Each call replaces that orientation's params with a new object and queues no change.
		DisplayModeParams params = new DisplayModeParams();
		if(orientation == 0) {
			myPortraitParams = params;
		}
		else {
			myLandscapeParams = params;
		}
		params.myPivot = new DisplayModeParams.Pivot(pivotX, pivotY);
		params.myScale = scale;
	}
	
	/**
	 * Writes {"scale":…, "pivot":{"x":…, "y":…}}, the shape parseLandscapeAndPortrait reads back.
	 */
	private void writePortraitAndLandscapeJson(JSONObject to) {
        DisplayModeParams params = getLandscapeParams();
        if (params != null) {
            JSONObject node = JsonUtil.requestEmptyNode(to, "landscape");
            JsonUtil.setAttribute(node, "scale", params.getScale());
            JSONObject pivot = JsonUtil.requestEmptyNode(node, "pivot");
            JsonUtil.setAttribute(pivot, "x", params.getPivotX());
            JsonUtil.setAttribute(pivot, "y", params.getPivotY());
        }
        params = getPortraitParams();
        if (params != null) {
            JSONObject node = JsonUtil.requestEmptyNode(to, "portrait");
            JsonUtil.setAttribute(node, "scale", params.getScale());
            JSONObject pivot = JsonUtil.requestEmptyNode(node, "pivot");
            JsonUtil.setAttribute(pivot, "x", params.getPivotX());
            JsonUtil.setAttribute(pivot, "y", params.getPivotY());
        }
	}
	
	private void parseLandscapeAndPortrait(JSONObject json) {
		JSONObject node = JsonUtil.getJson(json, "portrait");
		if(node != null) {
			JSONObject pivotNode = JsonUtil.getJson(node, "pivot");
			myPortraitParams = new DisplayModeParams();
			myPortraitParams.myScale = JsonUtil.getFloat(node, "scale");
			myPortraitParams.myPivot = new DisplayModeParams.Pivot(JsonUtil.getInt(pivotNode, "x"), JsonUtil.getInt(pivotNode, "y"));
		}
		
		node = JsonUtil.getJson(json, "landscape");
		if(node != null) {
			JSONObject pivotNode = JsonUtil.getJson(node, "pivot");
			myLandscapeParams = new DisplayModeParams();
			myLandscapeParams.myScale = JsonUtil.getFloat(node, "scale");
			myLandscapeParams.myPivot = new DisplayModeParams.Pivot(JsonUtil.getInt(pivotNode, "x"), JsonUtil.getInt(pivotNode, "y"));
		}
	}
	
	public DisplayModeParams getPortraitParams() {
		return myPortraitParams;
	}
	
	public DisplayModeParams getLandscapeParams() {
		return myLandscapeParams;
	}
	
	/**
	 * Every instance the shown code creates gets its pivot right after construction, and the pivot
	 * getters read it without a null check.
	 */
	public static class DisplayModeParams {
		private Pivot myPivot;
		private float myScale;
		
		public float getScale() {
			return myScale;
		}

		public int getPivotX() {
			return myPivot.myX;
		}

		public int getPivotY() {
			return myPivot.myY;
		}
		
		public String toString() {
			return String.format("pivotX=%d, pivotY=%d, scale=%f", myPivot.myX, myPivot.myY, myScale);
		}
		
		static public class Pivot {
			private int myX;
			private int myY;
			public Pivot(int x, int y) {
				myX = x;
				myY = y;
			}
		}
	}
}
