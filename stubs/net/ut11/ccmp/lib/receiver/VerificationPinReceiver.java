/*
 * Stand-in for the push library's pin receiver component. The app only switches its enabled
 * state; the pin itself reaches the app through the library's local broadcast.
 */
package net.ut11.ccmp.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VerificationPinReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
