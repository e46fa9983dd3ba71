/*
 * Wraps an org.json object. It turns org.json's checked parse exception into this package's
 * JSONException and put failures into IllegalArgumentException. Nested objects and arrays come
 * back wrapped, or null when absent or of another type.
 */
package cn.ralrotra.client75049.json;

/**
 * A JSON object over the platform's org.json, with the members the app reads and writes.
 */
public class JSONObject {
	final org.json.JSONObject o;

	JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String text) throws JSONException {
		try {
			o = new org.json.JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject(JSONTokener tokener) throws JSONException {
		// Parses the tokener's whole stored text as one object.
		this(tokener.text);
	}

	public String optString(String key) {
		// isNull is true for both a missing key and a JSON null, so either case reads as an empty
		// string, not org.json's text for null.
		return o.isNull(key) ? "" : o.optString(key);
	}

	public int optInt(String key) {
		return o.optInt(key);
	}

	public boolean optBoolean(String key) {
		return o.optBoolean(key);
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject v = o.optJSONObject(key);
		return v == null ? null : new JSONObject(v);
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray v = o.optJSONArray(key);
		return v == null ? null : new JSONArray(v);
	}

	public JSONObject put(String key, Object value) {
		try {
			o.put(key, value);
		} catch (org.json.JSONException e) {
			// Wrapping the failure in an unchecked exception lets callers chain put calls without
			// a try block.
			throw new IllegalArgumentException(e.getMessage());
		}
		return this;
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
