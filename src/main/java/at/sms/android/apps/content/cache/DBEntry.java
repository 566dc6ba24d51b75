package at.sms.android.apps.content.cache;

/**
 * Wraps a cached value with a deleted flag and an updated flag. setData sets the updated flag, and
 * checkMissing reads it to find stale rows and then clears it for the next update.
 */
public class DBEntry<T> {
	
	private boolean deleted = false;
	private boolean updated = false;
	
	private T data;
	
	public DBEntry(T data, boolean deleted) {
		this.data = data;
		this.deleted = deleted;
	}
	
	public DBEntry(T data) {
		this(data, false);
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	/**
	 * Marks the entry as refreshed, even when the same object is set again.
	 */
	public void setData(T data) {
		this.data = data;
		updated = true;
	}
	
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	
	public boolean isDeleted() {
		return this.deleted;
	}
	
	public boolean isUpdated() {
		return this.updated;
	}
	
	public T getData() {
		return this.data;
	}
}
