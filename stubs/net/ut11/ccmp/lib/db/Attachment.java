/*
 * Stand-in for the push library's attachment row: where the file lies and its type.
 */
package net.ut11.ccmp.lib.db;

public class Attachment {

	private long id;
	private String uri;
	private String mimeType;

	public Attachment(long id, String uri, String mimeType) {
		this.id = id;
		this.uri = uri;
		this.mimeType = mimeType;
	}

	public long getId() {
		return id;
	}

	public String getUri() {
		return uri;
	}

	public String getMimeType() {
		return mimeType;
	}
}
