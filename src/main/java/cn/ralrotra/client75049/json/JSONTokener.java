package cn.ralrotra.client75049.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Holds the JSON text to parse, read whole from a string or a reader.
 */
public class JSONTokener {
	final String text;

	public JSONTokener(String text) {
		this.text = text;
	}

	/**
	 * Reads the reader to its end in 4096-char chunks. The reader is not closed here.
	 */
	public JSONTokener(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		this.text = sb.toString();
	}
}
