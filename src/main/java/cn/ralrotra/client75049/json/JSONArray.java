/*
 * Wraps an org.json array; optJSONObject returns null for a missing index or a non-object element.
 */
package cn.ralrotra.client75049.json;

/**
 * A JSON array over the platform's org.json.
 */
public class JSONArray {
	final org.json.JSONArray a;

	JSONArray(org.json.JSONArray a) {
		this.a = a;
	}

	public int length() {
		return a.length();
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject v = a.optJSONObject(index);
		return v == null ? null : new JSONObject(v);
	}
}
