/*
 * Tests the detail dialog that opens from a download tile on DownloadsActivity for two kinds of
 * download. For an audio file, the panel plays it and sets it as ringtone, notification or alarm
 * tone. For an app package, the buttons install, start, update from the market or set a live
 * wallpaper, depending on the installed package. It also tests sharing, which lists send targets
 * and builds its text according to the chosen target. Downloads come from
 * DownloadsActivityTest.download, installed packages and send targets are faked on Robolectric's
 * package manager, and MediaStoreHost is registered under the media store authority so setting a
 * tone writes to its in-memory rows.
 */
package at.sms.android.apps.content.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.activity.DownloadsActivityTest;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.view.GroupDownloadsListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The download detail dialog's panels and actions, and sharing. */
public class DownloadDetailDialogTest extends TestSupport {

	/** The host's media store: audio rows by path. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * The row at list index i has content id i + 1: insert hands out that id, query returns
		 * it, and update maps it back by subtracting one.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the _ID column is returned; rows match when their DATA path equals the first
			// selection argument, so callers look a file up by its path in args[0].
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.AudioColumns._ID });
			for (int i = 0; i < rows.size(); i++) {
				if (args[0].equals(rows.get(i).getAsString(MediaStore.Audio.AudioColumns.DATA))) {
					cursor.addRow(new Object[] { i + 1 });
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert makes the list size 1 and returns the uri with id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Merges the new values into the existing row; an id outside 1 to the row count makes
			// get throw IndexOutOfBoundsException.
			rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is removed and 0 is reported, so rows stay for the rest of the test.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The item's tile, from the stored downloads as the screen shows them on resume, tapped. */
	private static DownloadDetailDialog open(DownloadsActivity activity, long itemId) {
		((GroupDownloadsListView) activity.findViewById(R.id.groupList)).update();
		// Each click opens a new dialog, and getLatestDialog returns that newest one, so a dialog
		// opened after a change reflects it.
		DownloadsActivityTest.tile(activity, itemId).performClick();
		return (DownloadDetailDialog) ShadowDialog.getLatestDialog();
	}

	private static Intent started(DownloadsActivity activity) {
		// The intents the dialog starts are read from the application's shadow.
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	/**
	 * Installs the package at.example.game with the given version; launchable adds a launcher
	 * activity for it, and wallpaper declares the live wallpaper feature.
	 */
	private static void install(DownloadsActivity activity, int versionCode, boolean launchable, boolean wallpaper) {
		PackageInfo info = new PackageInfo();
		info.packageName = "at.example.game";
		info.versionCode = versionCode;
		if (wallpaper) {
			FeatureInfo feature = new FeatureInfo();
			feature.name = PackageManager.FEATURE_LIVE_WALLPAPER;
			info.reqFeatures = new FeatureInfo[] { feature };
		}
		shadowOf(activity.getPackageManager()).installPackage(info);
		if (launchable) {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("at.example.game");
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = "at.example.game";
			resolve.activityInfo.name = "at.example.game.Main";
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, resolve);
		}
	}

	@Test
	public void audioListensAndSetsTones() throws Exception {
		homeWithContent();
		// With the provider registered, the tone buttons have a media store to look up, insert
		// into and update.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		DownloadsActivity activity = DownloadsActivityTest.download("song1.wav", 101);
		ItemDownload song = ItemDownload.queryItem(activity, 101);
		DownloadDetailDialog dialog = open(activity, 101);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.audio).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.actions).getVisibility());
		// The item name's dash separator becomes a line break between the two parts of the title.
		assertEquals("The Examples\nFirst Song", ((TextView) dialog.findViewById(R.id.downloadTitle)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.image).getVisibility());

		dialog.findViewById(R.id.listen).performClick();
		Intent listen = started(activity);
		assertEquals(Intent.ACTION_VIEW, listen.getAction());
		// Listen opens the downloaded file through a file uri carrying the wav audio type.
		assertEquals("file://" + song.getDownloadPath(), listen.getDataString());
		assertEquals("audio/x-wav", listen.getType());

		dialog.findViewById(R.id.setRingtone).performClick();
		assertEquals(activity.getString(R.string.info_ringtone_set), ShadowToast.getTextOfLatestToast());
		// The ringtone uri is kept to check that the notification and alarm tones point to the
		// same uri, and so to the same media store row.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		dialog.findViewById(R.id.setNotification).performClick();
		assertEquals(activity.getString(R.string.info_notification_tone_set), ShadowToast.getTextOfLatestToast());
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		dialog.findViewById(R.id.setAlarm).performClick();
		assertEquals(activity.getString(R.string.info_alarm_tone_set), ShadowToast.getTextOfLatestToast());
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

		// Dismissing, idling and showing again must not leave the image view holding a recycled
		// bitmap.
		dialog.dismiss();
		idle(0);
		dialog.show();
		Drawable image = ((ImageView) dialog.findViewById(R.id.image)).getDrawable();
		assertFalse(image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().isRecycled());

		// Once the file is deleted, a newly opened dialog shows the removed panel.
		assertTrue(new File(song.getDownloadPath()).delete());
		assertEquals(View.VISIBLE, open(activity, 101).findViewById(R.id.removed).getVisibility());
	}

	@Test
	public void appInstallsStartsUpdatesAndSetsWallpaper() throws Exception {
		homeWithContent();
		DownloadsActivity activity = DownloadsActivityTest.download("game1.apk", 301);
		DownloadDetailDialog dialog = open(activity, 301);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.actions).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.install).getVisibility());
		dialog.findViewById(R.id.install).performClick();
		Intent install = started(activity);
		// Install hands the apk to the package installer with the package archive type.
		assertEquals("com.android.packageinstaller", install.getComponent().getPackageName());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// With version 3 installed and launchable, the dialog shows start instead of install, and
		// start launches by package name.
		install(activity, 3, true, false);
		dialog = open(activity, 301);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.start).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.install).getVisibility());
		dialog.findViewById(R.id.start).performClick();
		assertEquals("at.example.game", started(activity).getPackage());

		ItemDownload game = ItemDownload.queryItem(activity, 301);
		// With market version 5 stored against installed version 3, update shows; it opens the
		// market details for the package and closes the dialog.
		game.setMarketVersion(5);
		game.save(activity);
		dialog = open(activity, 301);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.update).getVisibility());
		dialog.findViewById(R.id.update).performClick();
		assertEquals("market://details?id=at.example.game", started(activity).getDataString());
		assertFalse(dialog.isShowing());

		// The market version is set to -1 and the launcher entry removed, then the package is
		// installed again with the live wallpaper feature, so set-live shows and opens the live
		// wallpaper chooser.
		game.setMarketVersion(-1);
		game.save(activity);
		shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("at.example.game"), "at.example.game");
		install(activity, 3, false, true);
		dialog = open(activity, 301);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.setLive).getVisibility());
		dialog.findViewById(R.id.setLive).performClick();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", started(activity).getAction());
	}

	private static ResolveInfo sender(String packageName, String label) {
		// Builds a send target with a fixed label, so the chooser's entries can be read back by
		// label.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Send";
		info.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void shareOffersSortedSendersAndTextsOfTheirKind() throws Exception {
		homeWithContent();
		DownloadsActivity activity = DownloadsActivityTest.download("song1.wav", 101);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Four targets are registered in mixed order. The chooser drops the Bluetooth one and
		// sorts the rest by label without regard to case, so lowercase chat comes first.
		for (ResolveInfo info : new ResolveInfo[] { sender("com.twitter.android", "Twitter"),
				sender("com.android.bluetooth", "Bluetooth"), sender("com.google.android.gm", "Gmail"),
				sender("org.example.chat", "chat") }) {
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, info);
		}
		open(activity, 101).findViewById(R.id.share).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = chooser.getListView();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((ResolveInfo) list.getAdapter().getItem(i)).nonLocalizedLabel.toString());
		}
		assertEquals(List.of("chat", "Gmail", "Twitter"), labels);

		// Index 1 gets the long form: a greeting with the item name, its group Music, the item's
		// share link and the shop link, with the item name as subject.
		shadowOf(chooser).clickOnItem(1);
		Intent mail = started(activity);
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals("Hi,\n\nhave a look at The Examples - First Song in Music:\nhttp://localhost:8631/shop/item/101?share=1"
				+ "\n\nMore at http://localhost:8631/shop/", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("The Examples - First Song", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		open(activity, 101).findViewById(R.id.share).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Intent tweet = started(activity);
		// Index 2 gets a single line of name and share link, and an empty subject.
		assertEquals("The Examples - First Song http://localhost:8631/shop/item/101?share=1", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("", tweet.getStringExtra(Intent.EXTRA_SUBJECT));

		open(activity, 101).findViewById(R.id.share).performClick();
		// Index 0, the chat target, gets the name, a colon and the share link.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("The Examples - First Song: http://localhost:8631/shop/item/101?share=1",
				started(activity).getStringExtra(Intent.EXTRA_TEXT));
	}
}
