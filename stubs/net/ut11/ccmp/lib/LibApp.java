/*
 * Stand-in for the push library's Application base class (net.ut11.ccmp.lib), which no registry
 * serves: it keeps the context and the library's preferences. Only the members the app calls.
 */
package net.ut11.ccmp.lib;

import android.app.Application;
import android.content.Context;

import net.ut11.ccmp.lib.util.LibPreferences;

public class LibApp extends Application {

	private static Context libContext;
	private static LibPreferences libPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		libContext = getApplicationContext();
		libPreferences = new LibPreferences(libContext);
	}

	public static Context getContext() {
		return libContext;
	}

	public static LibPreferences getLibPreferences() {
		return libPreferences;
	}
}
