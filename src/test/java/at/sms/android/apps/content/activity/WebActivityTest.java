/*
 * Drives WebActivity against the pages under the SHOP base and checks the shown html, the session
 * cookie, and the header's group name and category text. It also covers search, the order in which
 * back closes things, the error view with retry, download links and the options menu. Page loads
 * finish asynchronously, so each navigation goes through awaitLoad, which polls until the shown
 * html changes or the error view appears. open builds the activity from an ACTION_VIEW intent and
 * keeps its controller, so tests can later hand the same activity new intents. follow feeds a URL
 * to the web view client as if a link were tapped.
 */
package at.sms.android.apps.content.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The web screen against the content backend replacement's site. */
public class WebActivityTest extends TestSupport {

	/**
	 * Base of the shop pages; tests append paths such as music, tones, item/101 and
	 * download/unknown.
	 */
	private static final String SHOP = "http://localhost:8631/shop/";

	/**
	 * Set by open and used by the search test to deliver new intents to the running activity.
	 */
	private ActivityController<WebActivity> controller;

	private WebActivity open(String url) {
		// The url extra is the first page to load; ACTION_VIEW sets this intent apart from the
		// ACTION_SEARCH intents sent later through the controller.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).setAction(Intent.ACTION_VIEW);
		intent.putExtra("url", url);
		controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
		// Passing null as the previous page means the first html shown ends the wait.
		awaitLoad(controller.get(), null);
		return controller.get();
	}

	private static WebView webView(WebActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** The html that the web view shows, or null. */
	private static String page(WebActivity activity) {
		// Reads the data of the last loadDataWithBaseURL call, so a page here is the html the
		// activity handed to the web view, not a URL; it is null until the first such call.
		return shadowOf(webView(activity)).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
	}

	/** Settles until a new page or the error view shows. */
	private static void awaitLoad(WebActivity activity, String before) {
		// Waits at most ten seconds, calling settle(20) each round, then calls settle(100) once
		// more so views updated after the load catch up.
		long end = System.currentTimeMillis() + 10000;
		// The loop compares page objects with ==, so it ends once page returns a different String
		// instance than before, even if the text is equal.
		do {
			settle(20);
		} while (System.currentTimeMillis() < end && page(activity) == before
				&& activity.findViewById(R.id.errorView).getVisibility() != View.VISIBLE);
		settle(100);
	}

	private static void follow(WebActivity activity, String url) {
		String before = page(activity);
		// Calls the hook the web view uses for a tapped link, so the activity's own routing
		// decides whether to load the URL, start a download or show an error.
		shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
		awaitLoad(activity, before);
	}

	private static String text(WebActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String headerText(WebActivity activity) {
		return ((TextView) activity.findViewById(R.id.headerInflated).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void pageCarriesSessionAndItsHeadersNameGroupAndCategory() throws Exception {
		homeWithContent();
		WebActivity activity = open(SHOP + "music");
		assertTrue(page(activity).contains("The Examples - First Song"));
		assertTrue(page(activity).contains("signed in"));
		// The cookie for the shop must be exactly SCL= followed by the session token stored in the
		// app preferences, with no other cookie alongside.
		assertEquals("SCL=" + App.getPreferences().getSessionToken(), CookieManager.getInstance().getCookie(SHOP));
		assertEquals("Music", text(activity, R.id.groupName));
		assertEquals("Top songs", headerText(activity));

		// music/m2 stays in the Music group but changes the header to another category; tones then
		// changes both the group name and the header.
		follow(activity, SHOP + "music/m2");
		assertEquals("New songs", headerText(activity));
		follow(activity, SHOP + "tones");
		assertEquals("Tones", text(activity, R.id.groupName));
		assertEquals("All tones", headerText(activity));
	}

	@Test
	public void searchUsesTheGroupsSearchPathOrTheTypes() throws Exception {
		homeWithContent();
		WebActivity activity = open(SHOP + "music");
		String before = page(activity);
		// Searches reach the running activity as new intents rather than as new activities, which
		// is why open keeps the controller.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "first");
		controller.newIntent(search);
		awaitLoad(activity, before);
		// Searching from Music for first finds only the first song, and the group label switches
		// to Search.
		assertTrue(page(activity).contains("First Song"));
		assertFalse(page(activity).contains("Second Song"));
		assertEquals("Search", text(activity, R.id.groupName));
		assertEquals("Results for \"first\"", headerText(activity));

		before = page(activity);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tone"));
		awaitLoad(activity, before);
		// The second query runs from the search results rather than from Music and finds a tone,
		// so that search is not confined to the Music group.
		assertTrue(page(activity).contains("Beeper - Short Tone"));

		before = page(activity);
		// On search results, clicking the group name loads nothing: after settle(500) the very
		// same html object is still shown.
		activity.findViewById(R.id.groupName).performClick();
		settle(500);
		assertTrue(page(activity) == before);
	}

	@Test
	public void groupNameReloadsTheGroup() throws Exception {
		homeWithContent();
		WebActivity activity = open(SHOP + "music");
		// item/102 is an item page reached from Music; clicking the group name brings back the
		// Music list.
		follow(activity, SHOP + "item/102");
		assertTrue(page(activity).contains("Download"));
		String before = page(activity);
		activity.findViewById(R.id.groupName).performClick();
		awaitLoad(activity, before);
		assertTrue(page(activity).contains("The Examples - First Song"));
	}

	@Test
	public void backClosesSideBarThenErrorThenHistoryThenLeaves() throws Exception {
		homeWithContent();
		WebActivity activity = open(SHOP + "music");
		follow(activity, SHOP + "item/101");

		// After the header tap, the first back is consumed without loading a page; idle(1000) lets
		// it finish before the page is captured, so the second back can be shown to go back in
		// history to the list with Second Song.
		activity.findViewById(R.id.headerInflated).performClick();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle(1000);
		String before = page(activity);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		awaitLoad(activity, before);
		assertTrue(page(activity).contains("Second Song"));

		// nothing is a path that does not load, so the error view shows; retry fails the same way
		// and the view stays visible.
		follow(activity, SHOP + "nothing");
		View error = activity.findViewById(R.id.errorView);
		assertEquals(View.VISIBLE, error.getVisibility());
		activity.findViewById(R.id.retry).performClick();
		// The error view is already visible here, so awaitLoad leaves its loop after the first
		// round and only the visibility check decides the outcome.
		awaitLoad(activity, page(activity));
		assertEquals(View.VISIBLE, error.getVisibility());

		// Back first hides the error view and returns true; the next back, dispatched as a full
		// down and up pair, finishes the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, error.getVisibility());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadLinkStartsTheDownloadAndAnUnknownFileLoads() throws Exception {
		homeWithContent();
		WebActivity activity = open(SHOP + "item/101");
		// A link under download/ is not loaded into the page; instead the download-item intent is
		// started with the link as its data.
		shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), SHOP + "download/song1.wav");
		settle(500);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DownloadsActivity.INTENT_DOWNLOAD_ITEM, download.getAction());
		assertEquals(SHOP + "download/song1.wav", download.getDataString());

		// download/unknown starts no download and ends in the error view instead.
		follow(activity, SHOP + "download/unknown");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
	}

	@Test
	public void optionsMenuOpensHomeDownloadsAndSettings() throws Exception {
		homeWithContent();
		WebActivity activity = open(SHOP + "music");
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.downloads).isEnabled());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.home));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP brings back an existing HomeActivity in the task and clears the activities
		// above it, instead of stacking a new home screen.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.downloads));
		assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(menu.findItem(R.id.home));
	}
}
