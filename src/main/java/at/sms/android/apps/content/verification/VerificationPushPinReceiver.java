/*
 * Handles two library broadcasts, each doing its network call on a new thread because onReceive
 * runs on the main thread. For a pushed verification PIN, it sends the PIN to the server and
 * records the device as verified on success. For GCM registration success, it registers the stored
 * push id with the server when one exists.
 */
package at.sms.android.apps.content.verification;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import at.sms.android.apps.content.App;

import net.ut11.ccmp.lib.LibApp;
import net.ut11.ccmp.lib.net.api.endpoint.DeviceEndpoint;
import net.ut11.ccmp.lib.net.api.response.ApiException;
import net.ut11.ccmp.lib.util.Logger;

public class VerificationPushPinReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions are compared ignoring case.
		if ("net.ut11.ccmp.lib.VERIFICATION_PIN_RECEIVED".equalsIgnoreCase(intent.getAction())) {
			final String pin = intent.getStringExtra("verifyPin");

			new Thread() {
				@Override
				public void run() {
					verifyPin(pin);
				}
			}.start();
		} else if ("net.ut11.ccmp.lib.GCM_REGISTRATION_SUCCESSFUL".equalsIgnoreCase(intent.getAction())) {
			final String pushId = App.getLibPreferences().getGcmRegistrationId();
			// Without a stored registration id, nothing is sent.
			if (pushId != null) {
				new Thread() {
					@Override
					public void run() {
						try {
							DeviceEndpoint.registerDevice(pushId);
						} catch (ApiException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

	private void verifyPin(String pin) {
		// Any exception counts as not verified; a failure leaves the stored flag unchanged and
		// never sets it to false.
		boolean verified = false;

		try {
			verified = DeviceEndpoint.verifyPin(pin);
		} catch (Exception e) {
			if (Logger.DEBUG) {
				Logger.debug("Pin verification failed: " + e.toString());
			}
		}

		if (verified) {
			App.getLibPreferences().setDeviceVerified(true);
		}
	}

	/**
	 * Toggles the library's own VerificationPinReceiver component, not this class, using the
	 * library context; if no package manager is available, it does nothing.
	 */
	public static void setEnabled(boolean enabled) {
		Context context = LibApp.getContext();

		final PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, net.ut11.ccmp.lib.receiver.VerificationPinReceiver.class);

		final int setting = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		if (pm != null) {
			pm.setComponentEnabledSetting(cn, setting, PackageManager.DONT_KILL_APP);
		}
	}

}
