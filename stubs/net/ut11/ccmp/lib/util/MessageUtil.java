/*
 * Stand-in for the push library's message store access. receiveMessage is the one entry through
 * which a pushed message (and its attachment) arrives, as the library would store it from a push.
 */
package net.ut11.ccmp.lib.util;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import net.ut11.ccmp.lib.LibApp;
import net.ut11.ccmp.lib.db.AttachmentsDb;
import net.ut11.ccmp.lib.db.LibDatabase;
import net.ut11.ccmp.lib.db.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageUtil {

	private static final String[] COLUMNS = { "_id", "message", "push_parameter", "attachment_id", "read" };

	public static long receiveMessage(String text, String pushParameter, String attachmentUri, String attachmentMimeType) {
		long attachmentId = attachmentUri == null ? 0 : AttachmentsDb.insertAttachment(attachmentUri, attachmentMimeType);
		ContentValues values = new ContentValues();
		values.put("message", text);
		values.put("push_parameter", pushParameter);
		values.put("attachment_id", attachmentId);
		long id = LibDatabase.get().insert("messages", null, values);
		if (attachmentId > 0) {
			Intent intent = new Intent("net.ut11.ccmp.lib.INTENT_ACTION_ATTACHMENT_INSERTED");
			intent.putExtra("attachment_id", attachmentId);
			LibApp.getContext().sendBroadcast(intent);
		}
		return id;
	}

	public static List<Message> getMessages() {
		return query(null, null);
	}

	public static Message getMessage(long id) {
		List<Message> messages = query("_id = ?", new String[] { String.valueOf(id) });
		return messages.isEmpty() ? null : messages.get(0);
	}

	public static void readMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		LibDatabase.get().update("messages", values, "_id = ?", new String[] { String.valueOf(message.getId()) });
	}

	public static void deleteMessage(Message message) {
		LibDatabase.get().delete("messages", "_id = ?", new String[] { String.valueOf(message.getId()) });
	}

	private static List<Message> query(String selection, String[] args) {
		List<Message> messages = new ArrayList<Message>();
		Cursor c = LibDatabase.get().query("messages", COLUMNS, selection, args, null, null, "_id");
		try {
			while (c.moveToNext()) {
				messages.add(new Message(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4) == 1));
			}
		} finally {
			c.close();
		}
		return messages;
	}
}
