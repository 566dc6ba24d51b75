/*
 * Shows actions for one downloaded item, chosen by its MIME type and by whether its file exists or
 * its package is installed. Audio files get listen and set-as-sound buttons, APK downloads get
 * install, update, start or live wallpaper buttons, and anything else shows a removed notice.
 * isInstalled fills startIntent and isLiveWallpaper as side effects and checkInstallationStatus
 * reads them, so the check runs again each time the window regains focus, such as on return from
 * the installer. The update path opens a store URL and registers a short-lived receiver that
 * reopens the downloads screen once that package is replaced.
 */
package at.sms.android.apps.content.dialog;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Toast;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.util.ShareUtil;
import at.sms.android.apps.content.util.SystemUtil;

import java.io.File;

@SuppressWarnings("deprecation")
public class DownloadDetailDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Extra key carried by the ALARM_URI view intent in setSoundAs, holding the audio file path.
	 */
	private static final String		ALARM_EXTRA_PATH	= "set_alarm";
	private static final Uri		ALARM_URI			= Uri.parse("content://com.sec.android.app.clockpackage/alarmlist/");

	private ItemDownload	download;

	private View			listen;
	private View			setRingtone;
	private View			setNotification;
	private View			setAlarm;
	private View			install;
	private View			update;
	private View			start;
	private View			setLive;
	private View			audio;
	private View			actions;
	private View			share;
	private View			removed;

	/**
	 * True only for an APK whose file exists or whose package is installed; it gates the status
	 * recheck in onWindowFocusChanged.
	 */
	private boolean			isPackage			= false;
	private boolean			isLiveWallpaper		= false;

	/**
	 * Launch intent found by the latest isInstalled call; stays null when the package has no
	 * launcher entry.
	 */
	private Intent			startIntent			= null;

	public DownloadDetailDialog(Context context, ItemDownload download) {
		super(context);
		// Must come before the findViewById calls, since those views live in this layout once it
		// is added to the base content area.
		setContentView(R.layout.download_detail_dialog);
		this.download = download;

		listen = findViewById(R.id.listen);
		setRingtone = findViewById(R.id.setRingtone);
		setNotification = findViewById(R.id.setNotification);
		setAlarm = findViewById(R.id.setAlarm);
		install = findViewById(R.id.install);
		update = findViewById(R.id.update);
		start = findViewById(R.id.start);
		setLive = findViewById(R.id.setLive);
		audio = findViewById(R.id.audio);
		actions = findViewById(R.id.actions);
		share = findViewById(R.id.share);
		removed = findViewById(R.id.removed);

		listen.setOnClickListener(this);
		setRingtone.setOnClickListener(this);
		setNotification.setOnClickListener(this);
		setAlarm.setOnClickListener(this);
		install.setOnClickListener(this);
		update.setOnClickListener(this);
		start.setOnClickListener(this);
		setLive.setOnClickListener(this);
		share.setOnClickListener(this);

		// A null MIME type is treated as empty, so it matches neither branch below and shows the
		// removed notice.
		String mimeType = download.getMimeType();
		if (mimeType == null) {
			mimeType = "";
		}
		// Audio needs the file on disk, while an APK still gets actions after its file is deleted
		// as long as the package is installed.
		if (mimeType.startsWith("audio/") && fileExists()) {
			audio.setVisibility(View.VISIBLE);
		} else if (mimeType.equals(ItemDownload.APK_TYPE) && (fileExists() || isInstalled())) {
			isPackage = true;
			actions.setVisibility(View.VISIBLE);
			checkInstallationStatus();
		} else {
			removed.setVisibility(View.VISIBLE);
		}

		setTitle();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && isPackage) {
			checkInstallationStatus();
		}
	}

	/**
	 * Builds "artist\nname" with the artist line bold, or the whole name bold when there is no
	 * artist. Example: artist "A", name "Song" gives "A\nSong" with bold over index 0 to 1. The
	 * result goes to the base setTitle, which for this class fills the download title view.
	 */
	private void setTitle() {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		String name = download.getName();
		String artist = download.getArtist();
		String first = name;
		if (artist != null) {
			builder.append(artist + "\n");
			first = artist;
		}
		builder.append(name);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, first.length(), 0);
		if (download.getPreviewImage() != null) {
			setTitleImage(download.getPreviewImage());
		}
		setTitle(builder);
	}

	@Override
	public void onClick(View v) {
		if (setRingtone.equals(v)) {
			setSoundAs(true, false, false);
		} else if (setNotification.equals(v)) {
			setSoundAs(false, true, false);
		} else if (setAlarm.equals(v)) {
			setSoundAs(false, false, true);
		} else if (listen.equals(v)) {
			open();
		} else if (install.equals(v)) {
			install();
		} else if (update.equals(v)) {
			update();
		} else if (start.equals(v)) {
			start();
		} else if (setLive.equals(v)) {
			setLiveWallpaper();
		} else if (share.equals(v)) {
			new ShareUtil(getContext(), download).showChooser();
		}
	}

	private boolean fileExists() {
		String path = download.getDownloadPath();
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Looks up the MediaStore row whose DATA equals the path. An existing row gets only the
	 * requested flags set to true, and its other flags are left as they were. Otherwise a new row
	 * is inserted with all three flags and IS_MUSIC false. The resulting URI then becomes the
	 * default sound for each chosen type, with a toast for each. If the file is missing, nothing
	 * happens and no message is shown.
	 */
	private void setSoundAs(boolean ringtone, boolean notification, boolean alarm) {
		String path = download.getDownloadPath();
		File file = new File(path);
		if (file.exists()) {
			// -1 marks that no existing MediaStore row was found; only a positive id counts as
			// found.
			long id = -1;
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			String where = MediaStore.MediaColumns.DATA + "=?";
			Cursor c = getContext().getContentResolver().query(contentUri, new String[] { MediaStore.Audio.AudioColumns._ID }, where, new String[] { path }, null);
			if (c.moveToNext()) {
				id = c.getLong(0);
			}
			c.close();
			ContentValues values = new ContentValues();
			Uri newUri;
			if (id > 0) {
				if (ringtone) {
					values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				}
				if (notification) {
					values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
				}
				if (alarm) {
					values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
				}
				// The row URI is the collection URI with the id appended, e.g. id 42 gives
				// contentUri/42.
				newUri = ContentUris.withAppendedId(contentUri, id);
				getContext().getContentResolver().update(newUri, values, null, null);
			} else {
				values.put(MediaStore.Audio.AudioColumns.DATA, path);
				values.put(MediaStore.Audio.AudioColumns.TITLE, download.getName());
				values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, download.getMimeType());
				values.put(MediaStore.Audio.AudioColumns.ARTIST, download.getArtist());
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtone);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				newUri = getContext().getContentResolver().insert(contentUri, values);
			}

			if (ringtone) {
				RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
				Toast.makeText(getContext(), R.string.info_ringtone_set, Toast.LENGTH_SHORT).show();
			}
			if (notification) {
				RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
				Toast.makeText(getContext(), R.string.info_notification_tone_set, Toast.LENGTH_SHORT).show();
			}
			if (alarm) {
				RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM, newUri);
				Toast.makeText(getContext(), R.string.info_alarm_tone_set, Toast.LENGTH_SHORT).show();
				
				//Handle SAMSUNG
				try {
					// Devices without an activity for this URI throw ActivityNotFoundException,
					// which is swallowed, so the default alarm set above still stands.
					Intent i = new Intent(Intent.ACTION_VIEW, ALARM_URI);
					i.putExtra(ALARM_EXTRA_PATH, path);
					getContext().startActivity(i);
				} catch (ActivityNotFoundException e) {}
			}
		}
	}

	private void open() {
		Uri uri = Uri.parse("file://" + download.getDownloadPath());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, download.getMimeType());
		try {
			getContext().startActivity(i);
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.info_open_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * First targets the package installer activity by explicit class name. If that start throws,
	 * it retries with an implicit view intent for the same data and type, and shows the toast only
	 * when both fail.
	 */
	private void install() {
		Uri uri = Uri.parse("file://" + download.getDownloadPath());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, download.getMimeType());
		i.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		try {
			getContext().startActivity(i);
		} catch (Exception e) {
			i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(uri, download.getMimeType());
			try {
				getContext().startActivity(i);
			} catch (Exception e2) {
				Toast.makeText(getContext(), R.string.info_install_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Only when the store version is higher than the installed one does it try each URL pattern
	 * from package_download_urls in order. "$pname" is replaced by the package name, so for
	 * package a.b it becomes a.b, and the loop stops at the first URL that starts an activity. The
	 * dialog is dismissed even if no URL worked. Otherwise it falls back to install.
	 */
	private void update() {
		if (download.getMarketVersion() > download.getVersion(getContext())) {
			Resources r = getContext().getResources();
			String[] urlArray = r.getStringArray(R.array.package_download_urls);
			for (String url : urlArray) {
				try {
					url = url.replace("$pname", download.getPackageName());
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(i);

					// Created only after startActivity succeeded; the receiver registers itself in
					// its constructor, so no reference needs to be kept.
					new MarketUpdateReceiver();
				} catch (Exception e) {
					continue;
				}
				break;
			}

			dismiss();
		} else {
			install();
		}
	}

	/**
	 * The start button is only made visible when startIntent is non-null; any failure to launch
	 * shows a toast.
	 */
	private void start() {
		try {
			getContext().startActivity(startIntent);
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.info_start_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void setLiveWallpaper() {
		try {
			// Opens the system live wallpaper chooser by its action string; the user then picks
			// the wallpaper there.
			getContext().startActivity(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"));
		} catch (Exception e) {
			Toast.makeText(getContext(), R.string.info_no_wallpaper_support, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides all four buttons, then shows at most one: update if installed and the download reports
	 * an update, start if installed with a launch intent, set live if installed as a live
	 * wallpaper without one, and install if not installed. Each isInstalled call refreshes
	 * startIntent.
	 */
	private void checkInstallationStatus() {
		start.setVisibility(View.GONE);
		install.setVisibility(View.GONE);
		update.setVisibility(View.GONE);
		setLive.setVisibility(View.GONE);

		Context context = getContext();
		if (isInstalled() && download.isUpdate(context)) {
			update.setVisibility(View.VISIBLE);
		} else if (isInstalled()) {
			if (startIntent != null) {
				start.setVisibility(View.VISIBLE);
			} else if (isLiveWallpaper) {
				setLive.setVisibility(View.VISIBLE);
			}
		} else {
			install.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true unless the package manager throws NameNotFoundException. It also refreshes
	 * startIntent on each call. isLiveWallpaper is only ever set to true here, never reset. The
	 * feature scan runs only when there is no launch intent, SystemUtil.supportsFeatures() holds
	 * and the package declares required features.
	 */
	private boolean isInstalled() {
		boolean result = true;
		try {
			String packageName = download.getPackageName();
			PackageManager pm = getContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);

			startIntent = pm.getLaunchIntentForPackage(packageName);

			if (startIntent == null && SystemUtil.supportsFeatures() && pi.reqFeatures != null) {
				for (FeatureInfo info : pi.reqFeatures) {
					if (PackageManager.FEATURE_LIVE_WALLPAPER.equals(info.name)) {
						isLiveWallpaper = true;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Listens for package replacement for five minutes (1000*60*5 = 300000 ms) or until the first
	 * matching broadcast. Both paths unregister and swallow exceptions, because whichever runs
	 * second finds the receiver already removed. The Handler posts to the looper of the thread
	 * that built it, here the click thread.
	 */
	private class MarketUpdateReceiver extends BroadcastReceiver {

		private static final int	MAX_TIME	= 1000 * 60 * 5;
		private Context				mContext	= null;

		public MarketUpdateReceiver() {
			mContext = getContext();
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			mContext.registerReceiver(this, filter);

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mContext.unregisterReceiver(MarketUpdateReceiver.this);
					} catch (Exception e) {}
				}
			}, MAX_TIME);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
				Uri uri = intent.getData();
				// For a package: URI the scheme-specific part is the package name, compared with
				// the download's package name.
				if (uri != null && download.getPackageName().equals(uri.getSchemeSpecificPart())) {
					Intent i = new Intent(context, DownloadsActivity.class);
					i.setAction(DownloadsActivity.INTENT_SHOW_UPDATES);
					// CLEAR_TOP brings an existing DownloadsActivity forward by closing activities
					// stacked above it, instead of piling on a new copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);

					try {
						mContext.unregisterReceiver(this);
					} catch (Exception e) {}
				}
			}
		}
	}
}
