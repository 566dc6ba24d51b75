/*
 * Stand-in for the push library's message row.
 */
package net.ut11.ccmp.lib.db;

public class Message {

	private long id;
	private String message;
	private String pushParameter;
	private long attachmentId;
	private boolean read;

	public Message(long id, String message, String pushParameter, long attachmentId, boolean read) {
		this.id = id;
		this.message = message;
		this.pushParameter = pushParameter;
		this.attachmentId = attachmentId;
		this.read = read;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getPushParameter() {
		return pushParameter;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public boolean isRead() {
		return read;
	}
}
