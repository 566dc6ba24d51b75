/*
 * Keeps entries unique by equals(): adding an equal value replaces the cached entry's data,
 * marking it updated and leaving its deleted flag; any other value is appended as a new entry.
 * Lookups are linear scans, and getEntries() returns the backing list itself, so callers lock
 * around its use.
 */
package at.sms.android.apps.content.cache;

import java.util.ArrayList;
import java.util.List;

public class DBList<T> {
	
	private List<DBEntry<T>> entries = new ArrayList<DBEntry<T>>();
	
	public DBList() {
		
	}
	
	public DBList(List<T> data) {
		addAll(data);
	}
	
	public void addAll(List<T> data) {
		for (T d : data) {
			add(d);
		}
	}
	
	public void add(T data) {
		add(data, false);
	}
	
	public void add(T data, boolean deleted) {
		for (DBEntry<T> entry : this.entries) {
			if (entry.getData().equals(data)) {
				entry.setData(data);
				return;
			}
		}
		this.entries.add(new DBEntry<T>(data, deleted));
	}
	
	public DBEntry<T> get(T data) {
		for (DBEntry<T> entry : this.entries) {
			if (entry.getData().equals(data)) {
				return entry;
			}
		}
		return null;
	}
	
	public List<DBEntry<T>> getEntries() {
		return this.entries;
	}
	
	public void clear() {
		this.entries.clear();
	}
}
