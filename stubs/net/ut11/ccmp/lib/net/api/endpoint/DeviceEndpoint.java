/*
 * Stand-in for the push server's device endpoint, which can't be had here. registerDevice gives
 * the device its token and sends a verification pin the way a push would deliver it;
 * verifyPin accepts only that pin.
 */
package net.ut11.ccmp.lib.net.api.endpoint;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.ut11.ccmp.lib.LibApp;
import net.ut11.ccmp.lib.net.api.response.ApiException;
import net.ut11.ccmp.lib.util.LibPreferences;

import java.security.SecureRandom;
import java.util.UUID;

public class DeviceEndpoint {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void registerDevice(String pushId) throws ApiException {
		if (pushId == null || pushId.length() == 0) {
			throw new ApiException("no push id");
		}
		LibPreferences prefs = LibApp.getLibPreferences();
		prefs.setDeviceToken(UUID.randomUUID().toString());
		prefs.setRegistered(true);

		String pin = String.valueOf(100000 + RANDOM.nextInt(900000));
		prefs.setPendingPin(pin);
		Intent intent = new Intent("net.ut11.ccmp.lib.VERIFICATION_PIN_RECEIVED");
		intent.putExtra("verifyPin", pin);
		LocalBroadcastManager.getInstance(LibApp.getContext()).sendBroadcast(intent);
	}

	public static boolean verifyPin(String pin) throws ApiException {
		String pending = LibApp.getLibPreferences().getPendingPin();
		if (pending == null) {
			throw new ApiException("no pin sent");
		}
		return pending.equals(pin);
	}
}
