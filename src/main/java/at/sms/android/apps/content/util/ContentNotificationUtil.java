/*
 * Schedules a broadcast with AlarmManager and, when that broadcast arrives, starts
 * ContentUpdateService in auto-update mode. The intent is created once and shared, so start and
 * stop refer to the same alarm.
 */
package at.sms.android.apps.content.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.service.ContentUpdateService;

public class ContentNotificationUtil extends BroadcastReceiver
{
	/**
	 * Built when the class loads, so App's context must already exist before any member here is
	 * first used.
	 */
	private static final String SHOW_NOTIFICATION = App.getContext().getString(R.string.base_package_name) + ".SHOW_NOTIFICATION";
	private static final Intent wakeIntent = new Intent(SHOW_NOTIFICATION);
	private static final PendingIntent wakePendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, wakeIntent, 0);

	public static void startAlarmManager()
	{
		Preferences pref = App.getPreferences();
		long triggerTime;
		// A last notification time of 0 means none has happened yet, so the alarm fires at once;
		// otherwise it fires at the stored next time.
		if (pref.getLastNotificationTime() == 0) triggerTime = System.currentTimeMillis();
		else triggerTime = pref.getNextNotificationTime();
		AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, triggerTime, wakePendingIntent);
	}

	public static void stopAlarmManager()
	{
		AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
		// Cancels the alarm set above because it passes the same PendingIntent.
		am.cancel(wakePendingIntent);
	}

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (SHOW_NOTIFICATION.equals(action))
		{
			Intent i = new Intent(context, ContentUpdateService.class);
			i.putExtra(ContentUpdateService.SERVICE_INTENT_EXTRA_AUTO_UPDATE, true);
			// The extra marks the service start as an automatic update rather than one the user
			// asked for.
			context.startService(i);
		}
	}
}
