/*
 * Shows a splash layout when launched from the launcher, then after a configured timeout switches
 * to the home layout, first asking for confirmation through a roaming dialog when roaming on
 * mobile data. Other starts switch at once. Once in main mode, each resume calls update(), which
 * either starts ContentUpdateService or redraws the group list from cached content. The service's
 * start and finish broadcasts reach UpdateReceiver, which toggles the loading views. On a failure
 * with no cached groups, it schedules the error dialog no sooner than a configured delay after the
 * last error notification.
 */
package at.sms.android.apps.content.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.dialog.ContentUpdateErrorDialog;
import at.sms.android.apps.content.dialog.RoamingDialog;
import at.sms.android.apps.content.net.ConnectivityReceiver;
import at.sms.android.apps.content.service.ContentUpdateService;
import at.sms.android.apps.content.util.AlertUtil;
import at.sms.android.apps.content.util.ContentManager;
import at.sms.android.apps.content.util.ContentNotificationUtil;
import at.sms.android.apps.content.util.LinkUtil;
import at.sms.android.apps.content.util.MarketUpdateUtil;
import at.sms.android.apps.content.util.NotificationUtil;
import at.sms.android.apps.content.util.Preferences;
import at.sms.android.apps.content.view.CategoryListLayout;
import at.sms.android.apps.content.view.CategoryListView;
import at.sms.android.apps.content.view.ContentUpdatingLayout;
import at.sms.android.apps.content.view.GroupHeaderView;
import at.sms.android.apps.content.view.GroupListView;
import at.sms.android.apps.content.view.SideBarView;

public class HomeActivity extends Activity
		implements GroupHeaderView.OnShowCategoriesListener, CategoryListView.OnCategorySelectedListener {

	/**
	 * Read once when the class loads, so App.getContext() must already work by then; it is
	 * compared with currentTimeMillis differences, so it counts milliseconds.
	 */
	private static final int MIN_ERROR_DELAY = App.getContext().getResources()
			.getInteger(R.integer.content_update_error_delay);

	/**
	 * The resource value 1 turns the warning on; any other value turns it off.
	 */
	private static final boolean SHOW_ROAMING_WARNING =
			App.getContext().getResources().getInteger(R.integer.show_roaming_warning) == 1;

	/**
	 * Stays false while the splash layout is shown; onResume checks it because update() uses views
	 * that exist only after switchToMain.
	 */
	private boolean isMain = false;

	private GroupListView listView;
	private SideBarView sidebar;
	private ContentUpdatingLayout updating;
	private ContentUpdateErrorDialog updateErrorDialog;
	private View noContentView;

	private UpdateReceiver updateReceiver = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// Only a launcher start shows the splash and locks portrait; for example, a start from
		// another activity goes straight to main.
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			setContentView(R.layout.start_activity);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The roaming dialog appears only when all four checks pass: the flag is on,
					// the device is roaming, data is active and the connection is not WLAN.
					if (SHOW_ROAMING_WARNING && ConnectivityReceiver.isRoaming(HomeActivity.this)
							&& ConnectivityReceiver.isDataConnectionActive(HomeActivity.this)
							&& !ConnectivityReceiver.isDataConnectionWLAN(HomeActivity.this)) {
						final RoamingDialog roamingDialog = new RoamingDialog(HomeActivity.this) {
							@Override
							protected void onQuit() {
								finish();
							}

							@Override
							protected void onOK() {
								// Passes true because onResume already ran during the splash while
								// isMain was false, so the first update must be triggered here.
								switchToMain(true);
							}
						};
						roamingDialog.show();
					} else {
						switchToMain(true);
					}
				}
			}, getResources().getInteger(R.integer.start_banner_timeout));
		} else {
			// Passes false because onResume follows onCreate and will see isMain already true, so
			// update() runs once rather than twice.
			switchToMain(false);
		}
		App.doDeviceTokenRequest();
		App.doRegisterDeviceRegistration();

		App.deleteAllMessages();
	}

	private void switchToMain(boolean callOnResume) {
		isMain = true;
		setContentView(R.layout.home_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// The receiver is created only here, which is why onDestroy checks it for null before
		// unregistering.
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ContentUpdateService.INTENT_CONTENT_UPDATE_STARTED);
		filter.addAction(ContentUpdateService.INTENT_CONTENT_UPDATED);
		registerReceiver(updateReceiver, filter);

		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		noContentView = findViewById(R.id.noContentView);
		findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				update();
			}
		});

		listView = (GroupListView) findViewById(R.id.groupList);
		listView.setOnShowCategoriesListener(this);
		updateList();

		sidebar = (SideBarView) findViewById(R.id.sidebar);
		sidebar.setOnCategorySelectedListener(this);
		sidebar.setOnCloseListener(new CategoryListLayout.OnCloseListener() {
			@Override
			public void onClose() {
				hideSideBar(null);
			}
		});

		// This is null until the ViewStub is inflated; UpdateReceiver inflates it on the first
		// broadcast.
		updating = (ContentUpdatingLayout) findViewById(R.id.updatingLayoutInflated);

		Preferences pref = App.getPreferences();
		pref.increaseStartCount();
		if (pref.showNotifications()) {
			ContentNotificationUtil.startAlarmManager();
		}
		if (pref.checkUpdates()) {
			MarketUpdateUtil.startUpdateAlarm();
		}

		showDialogs();

		if (callOnResume) {
			mainOnResume();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isMain) {
			mainOnResume();
		}
	}

	private synchronized void mainOnResume() {
		update();
	}

	private Handler handler = null;
	/**
	 * Stamps the error time so the next failure waits a full MIN_ERROR_DELAY, hides the updating
	 * view, then shows the error dialog.
	 */
	private Runnable errorRunnable = new Runnable() {
		@Override
		public void run() {
			App.getPreferences().setLastContentErrorNotification(System.currentTimeMillis());
			updating.setUpdating(false);
			showUpdateErrorDialog();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending banner task and error dialog so neither can fire against a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		if (listView != null) {
			listView.recycle();
		}
		if (updateReceiver != null) {
			try {
				unregisterReceiver(updateReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private void showDialogs() {
		AlertUtil.showWelcomeDialog(this);
		AlertUtil.showUpdateDialog(this);
	}

	/**
	 * Online, a new download starts when the scheduled update time has passed or nothing is
	 * cached; otherwise the cached list is redrawn. Offline, the no-content view shows only if the
	 * cache is empty.
	 */
	private void update() {
		Preferences pref = App.getPreferences();
		long now = System.currentTimeMillis();
		final ContentManager cm = App.getContentManager();
		noContentView.setVisibility(View.GONE);
		if (ConnectivityReceiver.isDataConnectionActive(this)) {
			if (pref.getNextContentUpdate() < now || cm.getGroups().size() == 0) {
				startService(new Intent(this, ContentUpdateService.class));
			} else {
				updateList();
			}
		} else {
			if (cm.getGroups().size() == 0) {
				noContentView.setVisibility(View.VISIBLE);
			}
			AlertUtil.showConnectivityDialog(this);
		}
	}

	private void showUpdateErrorDialog() {
		// Created lazily and reused; the isShowing check keeps repeated failures from stacking
		// dialogs.
		if (updateErrorDialog == null) {
			updateErrorDialog = new ContentUpdateErrorDialog(this) {
				@Override
				public void onRetry() {
					// Stamping the time on retry means a failure of this retry also waits the full
					// error delay before the dialog returns.
					App.getPreferences().setLastContentErrorNotification(System.currentTimeMillis());
					update();
				}
			};
		}
		if (!updateErrorDialog.isShowing()) {
			updateErrorDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_options, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Re-evaluated each time the menu opens, so the item's enabled state follows
		// DownloadsActivity.isEnabled at that moment.
		MenuItem downloads = menu.findItem(R.id.downloads);
		if (downloads != null) {
			downloads.setEnabled(DownloadsActivity.isEnabled(this));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.downloads:
				startActivity(new Intent(this, DownloadsActivity.class));
				break;
			case R.id.settings:
				startActivity(new Intent(this, PreferencesActivity.class));
				break;
			default:
				// Ids not handled here go to the base class, whose result is returned.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onShowCategories(ProductGroup group) {
		// Opening the sidebar also hides the other groups; hideSideBar undoes both steps.
		sidebar.showSideBar(group);
		listView.hideOtherGroups(group);
	}

	@Override
	public void onCategorySelected(final ProductGroup group, final GroupCategory category) {
		// WebActivity is started only after the sidebar's close animation ends.
		hideSideBar(new SideBarView.OnAnimationEndListener() {
			@Override
			public void onAnimationEnd() {
				String catLink = LinkUtil.getLink(group, category);
				Intent intent = new Intent(HomeActivity.this, WebActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra(WebActivity.INTENT_EXTRA_URL, catLink);
				intent.putExtra(WebActivity.INTENT_EXTRA_CATEGORY_ID, category.getCategoryId());
				intent.putExtra(WebActivity.INTENT_EXTRA_TYPE, group.getType());
				startActivity(intent);
			}
		});
	}

	/**
	 * The listener may be null, as it is when the sidebar's own close button fires.
	 */
	private void hideSideBar(SideBarView.OnAnimationEndListener l) {
		listView.showAllGroups();
		sidebar.hideSideBar(l);
	}

	private void updateList() {
		listView.update();
		// Redrawing the list also clears any pending content-update notification.
		NotificationUtil.hideContentUpdateNotification(this);
	}

	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final ContentManager cm = App.getContentManager();
			final Preferences pref = App.getPreferences();

			if (updating == null) {
				updating = (ContentUpdatingLayout) ((ViewStub) findViewById(R.id.updatingLayout)).inflate();
			}

			if (ContentUpdateService.INTENT_CONTENT_UPDATE_STARTED.equals(action)) {
				// The full-screen updating view is used only when nothing is cached; otherwise
				// only the list shows a loading state.
				if (cm.getGroups().size() == 0) {
					updating.setUpdating(true);
				}
				listView.setLoading(true);
			} else if (ContentUpdateService.INTENT_CONTENT_UPDATED.equals(action)) {
				// Missing extras default to false, so an intent without them counts as a failed
				// update.
				boolean success = intent.getBooleanExtra(ContentUpdateService.INTENT_EXTRA_SUCCESS, false);
				boolean hasProducts = intent.getBooleanExtra(ContentUpdateService.INTENT_EXTRA_HAS_PRODUCTS, false);
				listView.setLoading(false);
				if (success) {
					updateList();
					AlertUtil.showUpdateDialog(HomeActivity.this);
					if (!hasProducts) {
						AlertUtil.showNoContentDialog(HomeActivity.this);
						noContentView.setVisibility(View.VISIBLE);
					}
					updating.setUpdating(false);
				} else if (cm.getGroups().size() == 0){
					// Example: last error at 10000, delay 30000, now 25000 gives 15000 ms; at now
					// 50000 the result is negative and is clamped to 0.
					long nextTime = pref.getLastContentErrorNotification() + MIN_ERROR_DELAY;
					long delay = nextTime -  System.currentTimeMillis();
					if (delay < 0) {
						delay = 0;
					}
					handler.postDelayed(errorRunnable, delay);
				} else {
					// A failure with cached groups only hides the updating view, since there is
					// still content to show.
					updating.setUpdating(false);
				}
			}
		}
	}
}
