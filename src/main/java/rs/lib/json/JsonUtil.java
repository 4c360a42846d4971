/*
 * Turns org.json objects into UTF-8 text on files or streams, and back again. Every save goes
 * through write, so the output is always the compact toString form. Loads read the whole input
 * before parsing it. The attribute helpers hide JSONException: setters rethrow it unchecked, and
 * getters fall back to null, zero or NaN.
 */
package rs.lib.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import rs.lib.D;

/**
 * Reads and writes JSON through org.json.
 */
public class JsonUtil {

    public static void save(File file, JSONObject json) throws IOException {
        // The file is truncated, and the stream is closed here even when writing fails.
        try (OutputStream stream = new FileOutputStream(file)) {
            write(stream, json);
        }
    }

    /**
     * Writes to the stream and flushes it; the caller closes it.
     */
    public static void save(OutputStream stream, JSONObject json) {
        try {
            write(stream, json);
        } catch (IOException e) {
            // Rethrown unchecked, so callers of this overload need not catch IOException.
            throw new RuntimeException(e);
        }
    }

    private static void write(OutputStream stream, JSONObject json) throws IOException {
        stream.write(format(json).getBytes(StandardCharsets.UTF_8));
        stream.flush();
    }

    public static JSONObject load(InputStream stream) throws IOException, JSONException {
        return new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A file that can't be read or parsed gives null.
     */
    public static JSONObject load(File file) {
        try (InputStream stream = new FileInputStream(file)) {
            return load(stream);
        } catch (IOException | JSONException e) {
            // The failure is logged through D before null is returned.
            D.severe(e);
            return null;
        }
    }

    public static String format(JSONObject json) {
        return json.toString();
    }

    /**
     * A null value leaves the key out.
     */
    public static void setAttribute(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void setAttribute(JSONObject json, String key, int value) {
        put(json, key, value);
    }

    public static void setAttribute(JSONObject json, String key, float value) {
        // Widened to double, so 0.1f is stored as 0.10000000149011612 rather than 0.1.
        put(json, key, (double) value);
    }

    public static JSONObject requestEmptyNode(JSONObject json, String key) {
        JSONObject node = new JSONObject();
        // Replaces whatever the key held with the new empty object, which the caller then fills in
        // place.
        put(json, key, node);
        return node;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // JSONObject rejects a null key and non-finite numbers, so a NaN float set through
            // setAttribute ends up here.
            throw new IllegalArgumentException(e);
        }
    }

    public static String getAttribute(JSONObject json, String key) {
        // Gives null when the key is absent or holds JSON null; a number comes back as its text.
        return json.isNull(key) ? null : json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        // Gives 0 when the key is absent or its value can't be read as a number.
        return json.optInt(key);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    /**
     * NaN when the key is absent.
     */
    public static float getFloat(JSONObject json, String key) {
        return (float) json.optDouble(key, Double.NaN);
    }

    public static JSONObject getJson(JSONObject json, String key) {
        return json.optJSONObject(key);
    }
}
