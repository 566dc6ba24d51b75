/*
 * After boot completes, re-arms scheduled work from stored preferences: the content alarm (after
 * invalidating the session token), the market update alarm, and a call to
 * VerificationPinReceiver.disable().
 */
package at.sms.android.apps.content.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.verification.VerificationPinReceiver;

public class PhoneBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Preferences prefs = App.getPreferences();

        // Any other broadcast action falls through without effect.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            // The content alarm is also started while the initial update is not yet recorded as
            // successful, even with notifications switched off.
            if (prefs.showNotifications() || !prefs.isInitialUpdateSuccessful()) {
                App.getSessionManager().invalidateSessionToken();
                ContentNotificationUtil.startAlarmManager();
            }

            if (prefs.checkUpdates()) {
                MarketUpdateUtil.startUpdateAlarm();
            }

            VerificationPinReceiver.disable();
        }
    }
}
