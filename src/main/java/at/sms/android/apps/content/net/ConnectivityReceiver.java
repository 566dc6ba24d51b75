package at.sms.android.apps.content.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.util.ContentNotificationUtil;
import at.sms.android.apps.content.util.Preferences;

/**
 * <p>Reacts on changes to the network connectivity.</p>
 * <p>If a non-roaming data connection is active and notifications are enabled or the initial update hasn't succeeded yet, it starts the update alarm.</p>
 * <p>Otherwise it stops the update alarm.</p>
 */

public class ConnectivityReceiver extends BroadcastReceiver {
	
	/** <p>Returns if roaming is active.</p> */
	public static boolean isRoaming(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.isNetworkRoaming();
	}
	
	/** <p>Returns if a data connection is active.</p> */
	public static boolean isDataConnectionActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as inactive.
        return (info != null && info.isConnected());
	}
	
	/** <p>Returns if a data connection via WLAN is active.</p> */
	public static boolean isDataConnectionWLAN(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
        // Checks only the type, not isConnected, so a Wi-Fi network that is still connecting
        // returns true.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Broadcasts without network info are ignored, and the alarm stays as it was.
			if (!intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO))
				return;
			
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean connected = info != null && info.isConnected();
			// Roaming is read from the broadcast's network, not from TelephonyManager as isRoaming
			// does.
			boolean roaming = info != null && info.isRoaming();
			
			Preferences prefs = App.getPreferences();
			
			if(connected && !roaming) {
				// When connected without roaming but notifications are off and the first update
				// has succeeded, the alarm is left as it is.
				if(prefs.showNotifications() || !prefs.isInitialUpdateSuccessful()) {
					ContentNotificationUtil.startAlarmManager();
				}
			} else {
				// Losing the connection or starting to roam always stops the alarm.
				ContentNotificationUtil.stopAlarmManager();
			}
		}
	}
}
