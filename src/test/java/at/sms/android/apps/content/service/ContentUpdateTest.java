/*
 * Runs the content update end to end: HomeActivity starts ContentUpdateService against the local
 * test backend, and the tests then check preferences, content providers and the home list.
 * startBackend takes either null or an edited copy of catalogue(), so each test chooses what the
 * backend serves. home gives a Wi-Fi connection and a welcome already shown before the start,
 * runContentUpdate lets the started update finish, and updateAgain triggers a second update
 * through the button. Session, client-id and newsflash-id renewal is provoked through backend
 * calls that forget or expire state. Failure, offline and empty-catalogue cases check which dialog
 * is shown last and whether the no-content view and the downloads screen are enabled.
 */
package at.sms.android.apps.content.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.Link;
import at.sms.android.apps.content.data.LinkPreference;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.dialog.ConnectivityDialog;
import at.sms.android.apps.content.dialog.ContentUpdateErrorDialog;
import at.sms.android.apps.content.dialog.NoContentDialog;
import at.sms.android.apps.content.util.Preferences;
import at.sms.android.apps.content.view.GroupListItemView;
import at.sms.android.apps.content.view.GroupListView;

import backend.ContentBackend;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The content update from HomeActivity's start through ContentUpdateService. */
public class ContentUpdateTest extends TestSupport {

	private HomeActivity home() {
		setConnection(ConnectivityManager.TYPE_WIFI, false);
		// Set before the activity is built, so HomeActivity's start treats the welcome as already
		// shown.
		App.getPreferences().setWelcomeDialogShown(true);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The update button, once the next update is due. */
	private static void updateAgain(HomeActivity activity) {
		// Zeroing the last update time makes the next update due at once, so the click below
		// starts a new update rather than being skipped.
		App.getPreferences().setLastContentUpdate(0);
		activity.findViewById(R.id.download).performClick();
	}

	private static List<String> rows(HomeActivity activity) {
		GroupListView list = (GroupListView) activity.findViewById(R.id.groupList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			GroupListItemView row = (GroupListItemView) list.getChildAt(i);
			// Each row holds either a product group or a link; a row without a group is read as a
			// link row and reports the link text.
			rows.add(row.getGroup() != null ? row.getGroup().getName() : row.getLink().getText());
		}
		return rows;
	}

	@Test
	public void updateFillsProvidersAndHomeList() throws Exception {
		startBackend(null);
		HomeActivity activity = home();
		assertTrue(runContentUpdate());
		// The update's result has arrived, but the home list refreshes after that, so the test
		// waits before reading rows.
		settle(1000);

		Preferences pref = App.getPreferences();
		assertNotNull(pref.getSessionToken());
		assertTrue(pref.getSessionExpiry() > System.currentTimeMillis());
		assertNotNull(pref.getClientId());
		assertEquals("s", pref.getPreferenceSearchParamNewsflash());
		assertEquals("http://localhost:8631/newsflash/", pref.getPreferenceRedirectUrlNewsflash());
		// The newsflash search parameter, redirect URL and product places all come from the
		// default catalogue served when startBackend gets null.
		assertEquals("[2]", pref.getProductPlacesNewsflash());
		assertFalse(pref.getMarket().isEmpty());
		assertTrue(DownloadsActivity.isEnabled(activity));

		List<ProductGroup> groups = ProductGroup.query(activity);
		assertEquals(5, groups.size());
		ProductGroup music = ProductGroup.query(activity, 1, 1);
		assertEquals(3, GroupCategory.query(activity, music.getId()).size());
		assertEquals(1, ProductGroup.query(activity, 9, 1).getType());
		assertEquals(2, Link.query(activity).size());
		assertEquals(2, LinkPreference.query(activity).size());

		// The home list shows six rows in this order, while the providers above hold five groups
		// and two links.
		assertEquals(List.of("Music", "Newsflash", "Tones", "Games", "Our website", "Charts"), rows(activity));
		GroupListItemView first = (GroupListItemView) ((GroupListView) activity.findViewById(R.id.groupList)).getChildAt(0);
		// The first row, Music, shows its horizontal scroller with two child views in its content
		// area.
		assertEquals(View.VISIBLE, first.findViewById(R.id.hsv).getVisibility());
		assertEquals(2, ((android.view.ViewGroup) first.findViewById(R.id.contentView)).getChildCount());
	}

	@Test
	public void invalidOrExpiredTokenLogsInOnceAndRetries() throws Exception {
		startBackend(null);
		HomeActivity activity = home();
		assertTrue(runContentUpdate());
		String clientId = App.getPreferences().getClientId();

		// A token the backend does not know makes the update log in again and retry, so the stored
		// token changes.
		App.getPreferences().setSessionToken("unknown-token");
		updateAgain(activity);
		assertTrue(runContentUpdate());
		assertNotEquals("unknown-token", App.getPreferences().getSessionToken());

		String token = App.getPreferences().getSessionToken();
		// Expired sessions also end in a new token, yet the client id stays the same, so only the
		// session is renewed and not the client.
		backend.expireSessions();
		updateAgain(activity);
		assertTrue(runContentUpdate());
		assertNotEquals(token, App.getPreferences().getSessionToken());
		assertEquals(clientId, App.getPreferences().getClientId());
	}

	@Test
	public void unknownNewsflashClientRenewsOnlyTheNewsflashId() throws Exception {
		startBackend(null);
		HomeActivity activity = home();
		assertTrue(runContentUpdate());
		String clientId = App.getPreferences().getClientId();
		String newsflashId = App.getPreferences().getNewsflashClientId();
		assertNotNull(newsflashId);

		// Once the backend forgets newsflash clients, the update gets a new newsflash id and keeps
		// the main client id.
		backend.forgetClients("newsflash");
		updateAgain(activity);
		assertTrue(runContentUpdate());
		assertEquals(clientId, App.getPreferences().getClientId());
		assertNotNull(App.getPreferences().getNewsflashClientId());
		assertNotEquals(newsflashId, App.getPreferences().getNewsflashClientId());
	}

	@Test
	public void backendDownShowsErrorDialogAndRetryUpdates() throws Exception {
		HomeActivity activity = home();
		// The time of the last content error notification is set to now just before this update
		// runs.
		App.getPreferences().setLastContentErrorNotification(System.currentTimeMillis());
		// The backend takes the connection and goes down once the update has started.
		ServerSocket dying = new ServerSocket(ContentBackend.PORT, 50, InetAddress.getLoopbackAddress());
		// The handled results are taken before the service runs, so awaitHandled waits for a new
		// STARTED result and not an older one.
		List<Object> before = pendingResults(ContentUpdateService.INTENT_CONTENT_UPDATE_STARTED);
		runStartedServices();
		assertTrue(awaitHandled(ContentUpdateService.INTENT_CONTENT_UPDATE_STARTED, before));
		before = pendingResults(ContentUpdateService.INTENT_CONTENT_UPDATED);
		// Closing the socket fails the connection the update is still waiting on, which ends the
		// update with an error.
		dying.close();
		assertTrue(awaitHandled(ContentUpdateService.INTENT_CONTENT_UPDATED, before));
		// The error dialog is not shown as soon as the update fails; it appears only after the
		// main looper idles for content_update_error_delay.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ContentUpdateErrorDialog);
		idle(activity.getResources().getInteger(R.integer.content_update_error_delay));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ContentUpdateErrorDialog);
		assertTrue(dialog.isShowing());

		// With the backend up again, the dialog's retry button starts a new update that fills the
		// list with the usual six rows.
		startBackend(null);
		dialog.findViewById(R.id.retry).performClick();
		assertTrue(runContentUpdate());
		settle(500);
		assertEquals(6, rows(activity).size());
	}

	@Test
	public void offlineShowsConnectivityDialogAndNoContentView() {
		App.getPreferences().setWelcomeDialogShown(true);
		// Connection type -1 means no network, so the start shows the connectivity dialog and
		// starts no service at all.
		setConnection(-1, false);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConnectivityDialog);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noContentView).getVisibility());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void emptyNewsflashListKeepsTheDownloadsScreen() throws Exception {
		JSONObject catalogue = catalogue();
		// Only the newsflash list is empty; with shop groups still present, the downloads screen
		// stays enabled.
		catalogue.getJSONObject("newsflash").put("groups", new JSONArray());
		startBackend(catalogue);

		HomeActivity activity = home();
		assertTrue(runContentUpdate());
		assertTrue(DownloadsActivity.isEnabled(activity));
	}

	@Test
	public void emptyProductListsShowNoContent() throws Exception {
		JSONObject catalogue = catalogue();
		// With both lists empty there is nothing to show: the start shows NoContentDialog and the
		// no-content view, and disables the downloads screen.
		catalogue.getJSONObject("shop").put("groups", new JSONArray());
		catalogue.getJSONObject("newsflash").put("groups", new JSONArray());
		startBackend(catalogue);

		HomeActivity activity = home();
		assertTrue(runContentUpdate());
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoContentDialog);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noContentView).getVisibility());
		assertFalse(DownloadsActivity.isEnabled(activity));
	}
}
