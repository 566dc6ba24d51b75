/*
 * Stand-in for the push library's own preferences: GCM registration id, device token and the
 * registration and verification state, kept in the library's own SharedPreferences file.
 */
package net.ut11.ccmp.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LibPreferences {

	private final SharedPreferences preferences;

	public LibPreferences(Context context) {
		preferences = context.getSharedPreferences("ccmp_lib", Context.MODE_PRIVATE);
	}

	public String getGcmRegistrationId() {
		return preferences.getString("gcm_registration_id", null);
	}

	public void setGcmRegistrationId(String id) {
		preferences.edit().putString("gcm_registration_id", id).commit();
	}

	public String getDeviceToken() {
		return preferences.getString("device_token", null);
	}

	public void setDeviceToken(String token) {
		preferences.edit().putString("device_token", token).commit();
	}

	public boolean isRegistered() {
		return preferences.getBoolean("registered", false);
	}

	public void setRegistered(boolean registered) {
		preferences.edit().putBoolean("registered", registered).commit();
	}

	public boolean isDeviceVerified() {
		return preferences.getBoolean("device_verified", false);
	}

	public void setDeviceVerified(boolean verified) {
		preferences.edit().putBoolean("device_verified", verified).commit();
	}

	public String getPendingPin() {
		return preferences.getString("pending_pin", null);
	}

	public void setPendingPin(String pin) {
		preferences.edit().putString("pending_pin", pin).commit();
	}
}
