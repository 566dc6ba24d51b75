/*
 * Drives the settings activity through Robolectric after homeWithContent and checks the starting
 * values of the two check boxes and the screen's four entries, including the help and terms
 * entries. It also checks the alarms that leaving the screen arms or cancels, and the options
 * menu. Each test builds its activity with setup(), so create, start and resume have run before
 * any preference is read.
 */
package at.sms.android.apps.content.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.service.MarketUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen. */
public class PreferencesActivityTest extends TestSupport {

	/**
	 * Action that hasAlarm looks for when checking the notification alarm; the update alarm is
	 * looked up by service class instead.
	 */
	private static final String SHOW_NOTIFICATION = "at.sms.android.apps.content.SHOW_NOTIFICATION";

	@Test
	public void settingsShowStoredValuesFooterLinksAndArmAlarmsOnLeaving() throws Exception {
		homeWithContent();
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity activity = controller.get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		CheckBoxPreference notifications = (CheckBoxPreference) activity.findPreference("notifications_enabled");
		CheckBoxPreference updates = (CheckBoxPreference) activity.findPreference("updates_enabled");
		assertFalse(notifications.isChecked());
		assertTrue(updates.isChecked());

		// Help and terms sit at indexes 2 and 3 of the four entries, so adding a preference ahead
		// of them shifts these lookups.
		assertEquals(4, screen.getPreferenceCount());
		Preference help = screen.getPreference(2);
		assertEquals("Help", help.getTitle());
		assertEquals("Questions and answers", help.getSummary());
		// The help entry opens its page inside WebActivity, passed as the url extra, rather than
		// in a browser.
		assertEquals("http://localhost:8631/shop/help", help.getIntent().getStringExtra("url"));
		assertEquals(WebActivity.class.getName(), help.getIntent().getComponent().getClassName());
		Preference terms = screen.getPreference(3);
		assertEquals("Terms of use", terms.getTitle());
		assertNull(terms.getSummary());

		notifications.setChecked(true);
		updates.setChecked(false);
		// The alarms are checked only after pause and stop, the point at which leaving the screen
		// has acted on the changed boxes.
		controller.pause().stop();
		assertTrue(hasAlarm(SHOW_NOTIFICATION, null));
		assertFalse(hasAlarm(null, MarketUpdateService.class));

		// A second activity flips both boxes back, so the same exit path has to cancel the
		// notification alarm and arm the update service alarm again.
		controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		((CheckBoxPreference) controller.get().findPreference("notifications_enabled")).setChecked(false);
		((CheckBoxPreference) controller.get().findPreference("updates_enabled")).setChecked(true);
		controller.pause().stop();
		assertFalse(hasAlarm(SHOW_NOTIFICATION, null));
		assertTrue(hasAlarm(null, MarketUpdateService.class));
	}

	@Test
	public void menuOpensHomeAndDownloads() throws Exception {
		homeWithContent();
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.downloads).isEnabled());
		// RoboMenuItem carries only the id, so each selection is routed by id alone; each starts
		// one activity, read back in order from the shadow.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.home));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.downloads));
		assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
