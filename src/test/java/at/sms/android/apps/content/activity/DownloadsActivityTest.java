/*
 * Drives whole downloads through DownloadsActivity against the content backend replacement, each
 * test starting from HomeActivity after a content update. The download helper opens a link, polls
 * the stored ItemDownload rows until the item ends, and returns the activity so a test can check
 * the row, the file on external storage, the tile, the notification and the update list. Tests
 * that need other items change a copy of the shipped catalogue and start the backend with it
 * before homeWithContent, which then keeps that backend.
 */
package at.sms.android.apps.content.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.dialog.DownloadDetailDialog;
import at.sms.android.apps.content.view.GroupDownloadItemView;
import at.sms.android.apps.content.view.GroupDownloadsListView;

import backend.ContentBackend;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Downloads from a download link to a completed tile. */
public class DownloadsActivityTest extends TestSupport {

	static final String DOWNLOADS = "http://localhost:8631/shop/download/";

	/** Opens the download link as SmsAtClient does and waits until the item's download ends (or, for no item, a toast). */
	public static DownloadsActivity download(String file, long itemId) {
		return download(file, itemId, Environment.MEDIA_MOUNTED);
	}

	/**
	 * Sets the storage state first, so a test can make external storage unavailable for the
	 * download.
	 */
	private static DownloadsActivity download(String file, long itemId, String storageState) {
		ShadowEnvironment.setExternalStorageState(storageState);
		Intent intent = new Intent(DownloadsActivity.INTENT_DOWNLOAD_ITEM, Uri.parse(DOWNLOADS + file));
		DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
		// Polls every 50 ms for at most 30 seconds; for an item id above 0 it waits until the row
		// exists and is completed or failed, for 0 or less until some toast was shown.
		long end = System.currentTimeMillis() + 30000;
		ItemDownload item;
		do {
			settle(50);
			item = ItemDownload.queryItem(activity, itemId);
		} while (System.currentTimeMillis() < end && (itemId > 0 ? item == null || !item.isCompleted() && !item.isFailed()
				: ShadowToast.getTextOfLatestToast() == null));
		// Lets the list and notification catch up with the final state before the caller inspects
		// them.
		settle(300);
		return activity;
	}

	public static GroupDownloadItemView tile(DownloadsActivity activity, long itemId) {
		return ((GroupDownloadsListView) activity.findViewById(R.id.groupList)).getDownloadView(itemId);
	}

	@Test
	public void downloadLinkEndsInACompletedTileFileAndNotification() throws Exception {
		homeWithContent();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(DownloadsActivity.INTENT_DOWNLOAD_ITEM, Uri.parse(DOWNLOADS + "song1.wav"));
		// A first activity from the same link is set up only to see the ProgressDialog right away,
		// before any settling; download below opens the link again in a new activity.
		Robolectric.buildActivity(DownloadsActivity.class, intent).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		DownloadsActivity activity = download("song1.wav", 101);
		ItemDownload item = ItemDownload.queryItem(activity, 101);
		assertTrue(item.isCompleted());
		assertEquals("audio/x-wav", item.getMimeType());
		File file = new File(item.getDownloadPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ContentDownloads"), file.getParentFile());
		// The saved file must be exactly as long as files/song1.wav beside the shipped catalogue.
		assertEquals(new File(ContentBackend.CATALOGUE).getParentFile().toPath().resolve("files/song1.wav").toFile().length(),
				file.length());
		assertEquals("The Examples", item.getArtist());
		assertNotNull(item.getPreviewImage());
		assertEquals(View.GONE, tile(activity, 101).findViewById(R.id.progress).getVisibility());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(101);
		// The RemoteViews are inflated into a real view to read which of the success and active
		// parts show.
		View shown = notification.contentView.apply(activity, new FrameLayout(activity));
		assertEquals(View.VISIBLE, shown.findViewById(R.id.downloadSuccess).getVisibility());
		assertEquals(View.GONE, shown.findViewById(R.id.downloadActive).getVisibility());

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(101, tap.getLongExtra(DownloadsActivity.INTENT_EXTRA_ITEM_ID, 0));
		// Opening the activity with the tap intent must show the detail dialog and cancel the
		// notification of item 101.
		Robolectric.buildActivity(DownloadsActivity.class, tap).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDetailDialog);
		assertEquals(null, shadowOf(nm).getNotification(101));
	}

	@Test
	public void unknownDownloadLinkToastsFailure() throws Exception {
		homeWithContent();
		// Item id 0 makes download wait for a toast instead of a stored row; no row may exist
		// afterwards.
		DownloadsActivity activity = download("missing.wav", 0);
		assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(ItemDownload.query(activity).isEmpty());
	}

	@Test
	public void fileTheBackendLacksFailsAndItsTileOpensTheDetailPage() throws Exception {
		JSONObject catalogue = catalogue();
		// The second item of the first group now names gone.wav as its file; the download of that
		// name is expected to store item 102 as failed.
		catalogue.getJSONObject("shop").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(1)
				.put("file", "gone.wav");
		startBackend(catalogue);
		// The backend is already set, so homeWithContent keeps it and the update loads the changed
		// catalogue.
		homeWithContent();
		DownloadsActivity activity = download("gone.wav", 102);
		ItemDownload item = ItemDownload.queryItem(activity, 102);
		assertTrue(item.isFailed());
		assertFalse(item.isCompleted());
		// A click on the failed tile must start WebActivity with the item's page in the url extra.
		tile(activity, 102).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://localhost:8631/shop/item/102", detail.getStringExtra("url"));
	}

	@Test
	public void downloadThatCannotRunFailsAndTheNextOneStillRuns() throws Exception {
		homeWithContent();
		// Item 999 is started first; with external storage unmounted, item 101 must still reach an
		// end state, failed, within download's 30-second wait.
		App.getItemDownloadHandler().startDownload(999);
		DownloadsActivity activity = download("song1.wav", 101, Environment.MEDIA_UNMOUNTED);
		ItemDownload item = ItemDownload.queryItem(activity, 101);
		assertTrue(item.isFailed());
		assertFalse(item.isCompleted());
	}

	@Test
	public void updatesOnlyShowsNewerStoreVersions() throws Exception {
		JSONObject catalogue = catalogue();
		// Adds item 302 to the third group with a null interpret and a png as its file.
		catalogue.getJSONObject("shop").getJSONArray("groups").getJSONObject(2).getJSONArray("items").put(new JSONObject()
				.put("item_id", 302).put("interpret", JSONObject.NULL).put("identifier", "Second Game").put("category_id", "g1").put("preview", "game1.png")
				.put("file", "game1.png"));
		startBackend(catalogue);
		homeWithContent();
		DownloadsActivity activity = download("game1.apk", 301);
		ItemDownload game = ItemDownload.queryItem(activity, 301);
		assertEquals("at.example.game", game.getPackageName());
		download("song1.wav", 101);
		download("game1.png", 302);
		ItemDownload notInstalled = ItemDownload.queryItem(activity, 302);
		// Item 302 gets a market version although no package of it is installed, so it must not
		// count as an update.
		notInstalled.setMarketVersion(5);
		notInstalled.save(activity);

		ToggleButton updates = (ToggleButton) activity.findViewById(R.id.update);
		// With nothing installed at a lower version, the updates toggle shows the empty note and
		// no tiles.
		updates.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noUpdates).getVisibility());
		assertEquals(0, ((GroupDownloadsListView) activity.findViewById(R.id.groupList)).getChildCount());

		// Installing at.example.game at version 2 against a market version of 5 makes item 301 an
		// update.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "at.example.game";
		installed.versionCode = 2;
		shadowOf(activity.getPackageManager()).installPackage(installed);
		game.setMarketVersion(5);
		game.save(activity);
		// The show-updates action must open the activity with the toggle already on.
		Intent show = new Intent(activity, DownloadsActivity.class).setAction(DownloadsActivity.INTENT_SHOW_UPDATES);
		DownloadsActivity shown = Robolectric.buildActivity(DownloadsActivity.class, show).setup().get();
		settle(300);
		assertTrue(((ToggleButton) shown.findViewById(R.id.update)).isChecked());
		assertEquals(View.GONE, shown.findViewById(R.id.noUpdates).getVisibility());
		GroupDownloadsListView list = (GroupDownloadsListView) shown.findViewById(R.id.groupList);
		// Only 301 qualifies; neither 302 nor the song 101 is listed.
		assertEquals(1, list.getChildCount());
		assertNotNull(list.getDownloadView(301));
		assertEquals(null, list.getDownloadView(302));
		assertEquals(null, list.getDownloadView(101));
	}
}
