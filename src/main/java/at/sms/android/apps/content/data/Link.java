/*
 * Stores a labelled URL with a flag for opening it in a browser, persisted through the links
 * content provider. save inserts when no id is set and updates otherwise; clear deletes every row,
 * and query reads them all back with no sort order given. Unlike the sibling models, setUrl stores
 * the URL exactly as given.
 */
package at.sms.android.apps.content.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import at.sms.android.apps.content.provider.LinksProvider;

import java.util.ArrayList;
import java.util.List;

public class Link {

	private long id;
	private String text;
	private String url;
	private boolean browser;

	public Link() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Stored as 1 or 0 and read back as true only for 1.
	 */
	public boolean useBrowser() {
		return browser;
	}

	public void setBrowser(boolean browser) {
		this.browser = browser;
	}

	public long save(Context context) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		values.put("url", url);
		values.put("browser", browser ? 1 : 0);

		// A positive id means the row already exists, so it is updated; otherwise the object is
		// inserted and the new id is taken from the returned URI's last segment.
		if (id > 0) {
			Uri updateUri = ContentUris.withAppendedId(
					LinksProvider.LinkColumns.getContentUri(), id);
			context.getContentResolver().update(updateUri, values, null, null);
		} else {
			Uri uri = context.getContentResolver().insert(
					LinksProvider.LinkColumns.getContentUri(), values);
			this.id = ContentUris.parseId(uri);
		}
		return id;
	}

	/**
	 * Deletes all links and returns the number of rows removed, as ContentResolver.delete reports
	 * it.
	 */
	public static int clear(Context context) {
		return context.getContentResolver().delete(
				LinksProvider.LinkColumns.getContentUri(), null, null);
	}

	public static List<Link> query(Context context) {
		List<Link> result = new ArrayList<Link>();
		Cursor c = context.getContentResolver().query(
				LinksProvider.LinkColumns.getContentUri(), null, null, null, null);
		// A null cursor yields an empty list instead of an exception.
		if (c != null) {
			while (c.moveToNext()) {
				Link link = new Link();
				link.setId(c.getLong(c
						.getColumnIndexOrThrow("_id")));
				link.setText(c.getString(c
						.getColumnIndexOrThrow("text")));
				link.setUrl(c.getString(c
						.getColumnIndexOrThrow("url")));
				link.setBrowser(c.getInt(c
						.getColumnIndexOrThrow("browser")) == 1);
				result.add(link);
			}
			c.close();
		}
		return result;
	}

}
