package at.sms.android.apps.content;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * The app as Robolectric hosts it. Robolectric builds the manifest's receivers before
 * Application.onCreate, where a device builds them on their first broadcast; several of them read
 * App.getContext() when their class loads, so the host hands App its context when it attaches.
 */
public class HostApp extends App {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			// The static field is private to App, hence reflection; the null target is the static
			// form. A failure stops the app from being created.
			Field field = App.class.getDeclaredField("context");
			field.setAccessible(true);
			field.set(null, this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
