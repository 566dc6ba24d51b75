/*
 * Holds a titled text entry with a link, persisted through the link-preferences content provider.
 * setLink passes the value through LinkUtil.format, so links set directly and links loaded by
 * query are both stored in that form. save inserts or updates by id, clear removes every row, and
 * query returns all rows with no sort order given.
 */
package at.sms.android.apps.content.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import at.sms.android.apps.content.provider.LinkPreferencesProvider;
import at.sms.android.apps.content.util.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class LinkPreference {

	private long id;
	private String title;
	private String text;
	private String link;

	public LinkPreference() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = LinkUtil.format(link);
	}

	/**
	 * Example: a new instance with id 0 is inserted and its id taken from the returned URI, so a
	 * second save updates that row instead of adding another.
	 */
	public long save(Context context) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("text", text);
		values.put("link", link);

		if (id > 0) {
			Uri updateUri = ContentUris.withAppendedId(
					LinkPreferencesProvider.LinkPreferenceColumns.getContentUri(), id);
			context.getContentResolver().update(updateUri, values, null, null);
		} else {
			Uri uri = context.getContentResolver().insert(
					LinkPreferencesProvider.LinkPreferenceColumns.getContentUri(), values);
			this.id = ContentUris.parseId(uri);
		}
		return id;
	}

	/**
	 * Returns the number of rows deleted, as ContentResolver.delete reports it.
	 */
	public static int clear(Context context) {
		return context.getContentResolver().delete(
				LinkPreferencesProvider.LinkPreferenceColumns.getContentUri(), null, null);
	}

	public static List<LinkPreference> query(Context context) {
		List<LinkPreference> result = new ArrayList<LinkPreference>();
		Cursor c = context.getContentResolver().query(
				LinkPreferencesProvider.LinkPreferenceColumns.getContentUri(), null, null, null, null);
		while (c.moveToNext()) {
			LinkPreference link = new LinkPreference();
			link.setId(c.getLong(c
					.getColumnIndexOrThrow("_id")));
			link.setTitle(c.getString(c
					.getColumnIndexOrThrow("title")));
			link.setText(c.getString(c
					.getColumnIndexOrThrow("text")));
			// The stored link goes through setLink on load, so LinkUtil.format runs on it again.
			link.setLink(c.getString(c
					.getColumnIndexOrThrow("link")));
			result.add(link);
		}
		c.close();
		return result;
	}

}
