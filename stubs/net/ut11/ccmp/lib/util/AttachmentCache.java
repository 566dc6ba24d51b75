/*
 * Stand-in for the push library's attachment cache: decodes an attachment's image from its uri.
 */
package net.ut11.ccmp.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class AttachmentCache {

	private final Context context;

	private AttachmentCache(Context context) {
		this.context = context.getApplicationContext();
	}

	public static AttachmentCache getInstance(Context context) {
		return context == null ? null : new AttachmentCache(context);
	}

	public Bitmap getBitmap(String uri, long attachmentId) {
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.debug("attachment " + attachmentId + " not readable: " + e);
			return null;
		}
	}
}
