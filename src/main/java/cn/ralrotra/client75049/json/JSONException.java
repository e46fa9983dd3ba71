package cn.ralrotra.client75049.json;

/**
 * Thrown when text cannot be read as JSON.
 */
public class JSONException extends Exception {
	/**
	 * Only the message is carried; the cause and its stack trace are not kept.
	 */
	public JSONException(String message) {
		super(message);
	}
}
