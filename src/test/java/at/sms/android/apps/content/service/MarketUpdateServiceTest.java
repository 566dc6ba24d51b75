/*
 * Checks the store version check that MarketUpdateService runs from its alarm, for a downloaded
 * game and for this app itself. Each test publishes versions into a MarketSession catalogue that
 * is cleared before every test, installs the game at version 3 through installedGame, then runs
 * the check through runStoreCheck. Results are read from the item download row, from preferences,
 * from notification 2, and from the UpdateDialog that later activity starts show. Network state
 * decides whether a check runs at all, and that is tested by keeping lastMarketUpdate at zero.
 */
package at.sms.android.apps.content.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.activity.DownloadsActivityTest;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.dialog.UpdateDialog;
import at.sms.android.apps.content.util.MarketUpdateUtil;

import com.gc.android.market.api.MarketSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The store check for downloaded apps and for this app. */
public class MarketUpdateServiceTest extends TestSupport {

	/**
	 * This app's own package, which the store check compares against the installed app.
	 */
	private static final String SELF = "at.sms.android.apps.content";
	private static final String GAME = "at.example.game";

	@Before
	public void emptyStore() {
		MarketSession.clearCatalogue();
	}

	/** Content, the game downloaded and installed at version 3. */
	private void installedGame() throws Exception {
		homeWithContent();
		// The game is downloaded as item 301 and then installed at versionCode 3, so a published
		// version above 3 counts as an update.
		DownloadsActivity activity = DownloadsActivityTest.download("game1.apk", 301);
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		info.versionCode = 3;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** The store-check alarm goes off; the service runs from its intent until it is done. */
	private static void runStoreCheck() {
		MarketUpdateUtil.startUpdateAlarm();
		Intent intent = null;
		// The loop keeps the last alarm that names an explicit component; that intent is the one
		// MarketUpdateService is started with.
		for (Intent alarm : alarms()) {
			intent = alarm.getComponent() != null ? alarm : intent;
		}
		long before = App.getPreferences().getLastMarketUpdate();
		Robolectric.buildService(MarketUpdateService.class, intent).create().startCommand(0, 1);
		// The service's work ends when lastMarketUpdate changes, so the loop polls for that for up
		// to ten seconds; in runs that never store a time it waits the full ten seconds.
		long end = System.currentTimeMillis() + 10000;
		do {
			settle(20);
		} while (System.currentTimeMillis() < end && App.getPreferences().getLastMarketUpdate() == before);
		// An extra 200 ms lets the notification and stored versions land after the time stamp
		// changes.
		settle(200);
	}

	private static Notification updateNotification() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	@Test
	public void storeCheckStoresVersionsNotifiesAndOffersTheUpdate() throws Exception {
		installedGame();
		// The third argument is zero here and nonzero in the paid test; with it at zero, version 5
		// of the game and version 80 of this app are both free updates.
		MarketSession.publish(GAME, 5, 0);
		MarketSession.publish(SELF, 80, 0);
		runStoreCheck();

		assertEquals(5, ItemDownload.queryItem(context(), 301).getMarketVersion());
		assertEquals(80, App.getPreferences().getAvailableMarketVersionCode());
		Notification notification = updateNotification();
		// The count covers the game and this app, so two updates give the plural text.
		assertEquals("2 updates are available.", shadowOf(notification).getContentText().toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DownloadsActivity.INTENT_SHOW_UPDATES, tap.getAction());

		Robolectric.buildActivity(HomeActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateDialog);
		dialog.findViewById(R.id.next).performClick();
		assertEquals("market://details?id=" + SELF,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
		// The recorded dialog is reset, so the check after it only passes if DownloadsActivity's
		// start shows an UpdateDialog of its own.
		ShadowDialog.reset();
		Robolectric.buildActivity(DownloadsActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
	}

	@Test
	public void paidAppsAndUnknownPackagesAreNotCounted() throws Exception {
		installedGame();
		// A paid listing is not counted: the item keeps market version -1, and with no listing for
		// this app its available version stays 0.
		MarketSession.publish(GAME, 5, 990000);
		runStoreCheck();
		assertEquals(-1, ItemDownload.queryItem(context(), 301).getMarketVersion());
		assertEquals(0, App.getPreferences().getAvailableMarketVersionCode());
		assertNull(updateNotification());

		// A free version 4 is above the installed 3, so one update gives the singular text.
		MarketSession.publish(GAME, 4, 0);
		runStoreCheck();
		assertEquals("An update is available.", shadowOf(updateNotification()).getContentText().toString());
	}

	@Test
	public void malformedStoreLoginChecksNothing() throws Exception {
		installedGame();
		MarketSession.publish(GAME, 5, 0);
		// With a malformed store login the check still finishes and stores its time, but it
		// records no version and posts no notification.
		App.getPreferences().setMarket("z3");
		runStoreCheck();
		assertTrue(App.getPreferences().getLastMarketUpdate() > 0);
		assertEquals(-1, ItemDownload.queryItem(context(), 301).getMarketVersion());
		assertNull(updateNotification());
	}

	@Test
	public void offlineRetriesRoamingWaitsForWlan() throws Exception {
		installedGame();
		MarketSession.publish(GAME, 5, 0);
		// Offline, the check stores no time and arms an alarm with the retry extra set.
		setConnection(-1, false);
		runStoreCheck();
		assertEquals(0, App.getPreferences().getLastMarketUpdate());
		boolean retry = false;
		for (Intent alarm : alarms()) {
			retry |= alarm.getBooleanExtra("retry", false);
		}
		assertTrue(retry);

		// A mobile connection with the roaming argument set still does not run the check, while
		// Wi-Fi with the same argument does.
		setConnection(ConnectivityManager.TYPE_MOBILE, true);
		runStoreCheck();
		assertEquals(0, App.getPreferences().getLastMarketUpdate());

		setConnection(ConnectivityManager.TYPE_WIFI, true);
		runStoreCheck();
		assertEquals(5, ItemDownload.queryItem(context(), 301).getMarketVersion());
	}
}
