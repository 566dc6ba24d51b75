/*
 * Stand-in for the push library's attachment table.
 */
package net.ut11.ccmp.lib.db;

import android.content.ContentValues;
import android.database.Cursor;

public class AttachmentsDb {

	public static long insertAttachment(String uri, String mimeType) {
		ContentValues values = new ContentValues();
		values.put("uri", uri);
		values.put("mime_type", mimeType);
		return LibDatabase.get().insert("attachments", null, values);
	}

	public static Attachment getAttachment(long id) {
		Cursor c = LibDatabase.get().query("attachments", new String[] { "_id", "uri", "mime_type" },
				"_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			return c.moveToFirst() ? new Attachment(c.getLong(0), c.getString(1), c.getString(2)) : null;
		} finally {
			c.close();
		}
	}
}
