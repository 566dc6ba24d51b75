/*
 * Covers the weekly content alarm and the receivers that arm or cancel it. ContentNotificationUtil
 * arms the alarm, and firing it sends its PendingIntent and runs the update it starts. The update
 * posts notification 1 and re-arms or cancels the alarm depending on the show-notifications
 * preference. Boot re-arms both alarms and invalidates the session. Connectivity broadcasts with
 * built NetworkInfo extras start or stop the alarm depending on connection, roaming and preference
 * state.
 */
package at.sms.android.apps.content.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.service.MarketUpdateService;
import at.sms.android.apps.content.verification.VerificationPinReceiver;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The content alarm, and the receivers that re-arm or stop it. */
public class ScheduledContentTest extends TestSupport {

	/**
	 * The action the content alarm's intent carries.
	 */
	private static final String SHOW_NOTIFICATION = "at.sms.android.apps.content.SHOW_NOTIFICATION";

	private static ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	private static Notification contentNotification() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/** The content alarm goes off: its pending intent is sent and the update it starts runs. */
	private boolean fireContentAlarm() throws Exception {
		// The soonest scheduled alarm is fired directly through its PendingIntent, then the
		// started update is run to its end.
		alarmManager().getNextScheduledAlarm().operation.send();
		settle(100);
		return runContentUpdate();
	}

	@Test
	public void alarmUpdatesContentNotifiesAndRearms() throws Exception {
		startBackend(null);
		App.getPreferences().setShowNotifications(true);
		ContentNotificationUtil.startAlarmManager();
		assertTrue(hasAlarm(SHOW_NOTIFICATION, null));

		assertTrue(fireContentAlarm());
		Notification notification = contentNotification();
		assertNotNull(notification);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
		long last = App.getPreferences().getLastNotificationTime();
		assertTrue(last > 0);
		ShadowAlarmManager.ScheduledAlarm next = alarmManager().getNextScheduledAlarm();
		assertEquals(SHOW_NOTIFICATION, shadowOf(next.operation).getSavedIntent().getAction());
		// The next alarm is set seven days after the stored notification time; for a last time of
		// t the trigger is t + 604800000 ms.
		assertEquals(last + TimeUnit.DAYS.toMillis(7), next.triggerAtTime);
	}

	@Test
	public void alarmWithNotificationsOffCancelsItself() throws Exception {
		startBackend(null);
		ContentNotificationUtil.startAlarmManager();
		// With notifications off, the fired alarm still runs the update but posts nothing and
		// cancels itself.
		assertTrue(fireContentAlarm());
		assertNull(contentNotification());
		assertFalse(hasAlarm(SHOW_NOTIFICATION, null));
	}

	@Test
	public void bootRearmsAlarmsAndInvalidatesTheSession() {
		App.getPreferences().setSessionToken("token");
		App.getPreferences().setSessionExpiry(System.currentTimeMillis() + 60000);
		PackageManager pm = context().getPackageManager();
		ComponentName pinReceiver = new ComponentName(context(), VerificationPinReceiver.class);
		// The pin receiver is switched on first, so the disabled state at the end shows that the
		// boot broadcast turned it off.
		pm.setComponentEnabledSetting(pinReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle(100);
		assertTrue(hasAlarm(SHOW_NOTIFICATION, null));
		assertTrue(hasAlarm(null, MarketUpdateService.class));
		assertFalse(App.getSessionManager().isAuthenticated());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(pinReceiver));
	}

	private static void connectivityChange(NetworkInfo info) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		context().sendBroadcast(intent);
		settle(100);
	}

	private static NetworkInfo network(boolean connected, boolean roaming) {
		// The network is always of mobile type with subtype 0 and marked available; only the
		// connected state and the roaming flag vary.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		info.setRoaming(roaming);
		return info;
	}

	@Test
	public void connectivityStartsTheAlarmAtHomeAndStopsItOtherwise() {
		// Before the initial update has succeeded, a connection at home arms the alarm even though
		// notifications were never switched on, and roaming cancels it.
		connectivityChange(network(true, false));
		assertTrue(hasAlarm(SHOW_NOTIFICATION, null));
		connectivityChange(network(true, true));
		assertFalse(hasAlarm(SHOW_NOTIFICATION, null));

		// Once the initial update has succeeded, the alarm is armed only if notifications are on.
		App.getPreferences().setInitialUpdateSuccessful(true);
		connectivityChange(network(true, false));
		assertFalse(hasAlarm(SHOW_NOTIFICATION, null));
		App.getPreferences().setShowNotifications(true);
		connectivityChange(network(true, false));
		assertTrue(hasAlarm(SHOW_NOTIFICATION, null));
		// A connectivity broadcast with no network info extra leaves the armed alarm as it is,
		// while a disconnected network cancels it.
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(100);
		assertTrue(hasAlarm(SHOW_NOTIFICATION, null));
		connectivityChange(network(false, false));
		assertFalse(hasAlarm(SHOW_NOTIFICATION, null));
	}
}
