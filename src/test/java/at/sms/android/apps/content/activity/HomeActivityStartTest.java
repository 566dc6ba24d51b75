/*
 * Launches HomeActivity as the launcher does under set connections and checks what follows the
 * start banner: the home content, the welcome dialog only once, and a roaming warning only for
 * roaming on mobile data.
 */
package at.sms.android.apps.content.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.dialog.RoamingDialog;
import at.sms.android.apps.content.dialog.WelcomeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The launch from the launcher, the banner, the welcome and roaming dialogs. */
public class HomeActivityStartTest extends TestSupport {

	private HomeActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	private void passBanner() {
		// Advances the main looper by the banner timeout from resources, so work delayed until the
		// banner's end runs.
		idle(context().getResources().getInteger(R.integer.start_banner_timeout));
	}

	@Test
	public void launchShowsBannerThenHomeAndWelcomeOnlyOnce() {
		setConnection(ConnectivityManager.TYPE_MOBILE, false);
		HomeActivity activity = launch();
		// During the banner the home layout with its group list is not yet set.
		assertNull(activity.findViewById(R.id.groupList));

		passBanner();
		assertNotNull(activity.findViewById(R.id.groupList));
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome instanceof WelcomeDialog);
		assertTrue(welcome.isShowing());
		welcome.findViewById(R.id.next).performClick();
		assertFalse(welcome.isShowing());
		assertTrue(App.getPreferences().isWelcomeDialogShown());
		// Closing the welcome with next leaves notifications switched on.
		assertTrue(App.getPreferences().showNotifications());

		// Cleared so the check below sees only dialogs of the second launch.
		ShadowDialog.reset();
		launch();
		passBanner();
		assertFalse(ShadowDialog.getLatestDialog() instanceof WelcomeDialog);
	}

	@Test
	public void leavingDuringTheBannerGoesNoFurther() {
		setConnection(ConnectivityManager.TYPE_MOBILE, false);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity is destroyed before the banner ends; the later idle must neither build home
		// nor show any dialog.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().pause().stop().destroy().get();
		passBanner();
		assertNull(activity.findViewById(R.id.groupList));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void roamingOnMobileDataAsksAndOkGoesOn() {
		setConnection(ConnectivityManager.TYPE_MOBILE, true);
		HomeActivity activity = launch();
		passBanner();
		Dialog roaming = ShadowDialog.getLatestDialog();
		assertTrue(roaming instanceof RoamingDialog);
		// Home waits behind the roaming question.
		assertNull(activity.findViewById(R.id.groupList));

		roaming.findViewById(R.id.ok).performClick();
		// Runs what the ok click posted to the main looper before checking.
		idle(0);
		assertFalse(roaming.isShowing());
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findViewById(R.id.groupList));
	}

	@Test
	public void roamingQuitFinishes() {
		setConnection(ConnectivityManager.TYPE_MOBILE, true);
		HomeActivity activity = launch();
		passBanner();
		// Quit on the roaming dialog must finish the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.quit).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void roamingOnWlanSkipsTheWarning() {
		setConnection(ConnectivityManager.TYPE_WIFI, true);
		HomeActivity activity = launch();
		passBanner();
		// Roaming over WLAN must not warn; the last check counts every dialog shown, not only the
		// latest.
		assertFalse(ShadowDialog.getLatestDialog() instanceof RoamingDialog);
		assertNotNull(activity.findViewById(R.id.groupList));
		assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RoamingDialog).count());
	}
}
