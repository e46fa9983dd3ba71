package cn.ralrotra.client75049.api;

/**
 * A file sent with a form: the form field's name, the file's name, its content type and bytes.
 */
public class FormFile {
	private final String formname;
	private final String filname;
	private final String contentType;
	private final byte[] data;

	public FormFile(String formname, String filname, String contentType, byte[] data) {
		this.formname = formname;
		this.filname = filname;
		this.contentType = contentType;
		// The array is kept and returned as passed, so later changes to it show through.
		this.data = data;
	}

	public String getFormname() {
		return formname;
	}

	public String getFilname() {
		return filname;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}
}
