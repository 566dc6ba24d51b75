/*
 * Stand-in for Google's push registration (GCM), which can't be had here: it gives the device a
 * registration id and reports success through the library's broadcast.
 */
package net.ut11.ccmp.lib.net.gcm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.ut11.ccmp.lib.LibApp;

import java.util.UUID;

public class GcmRegistration {

	public static void checkRegistration() {
		if (LibApp.getLibPreferences().getGcmRegistrationId() == null) {
			LibApp.getLibPreferences().setGcmRegistrationId("gcm-" + UUID.randomUUID());
		}
		LocalBroadcastManager.getInstance(LibApp.getContext())
				.sendBroadcast(new Intent("net.ut11.ccmp.lib.GCM_REGISTRATION_SUCCESSFUL"));
	}
}
