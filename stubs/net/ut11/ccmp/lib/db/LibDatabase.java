/*
 * Stand-in for the push library's message store: one SQLite database with the pushed messages and
 * their attachments.
 */
package net.ut11.ccmp.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.ut11.ccmp.lib.LibApp;

public class LibDatabase extends SQLiteOpenHelper {

	private static LibDatabase instance;
	private static Context instanceContext;

	private LibDatabase(Context context) {
		super(context, "ccmp_lib.db", null, 1);
	}

	public static synchronized SQLiteDatabase get() {
		if (instance == null || instanceContext != LibApp.getContext()) {
			instanceContext = LibApp.getContext();
			instance = new LibDatabase(instanceContext);
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, "
				+ "push_parameter TEXT, attachment_id INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, mime_type TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
