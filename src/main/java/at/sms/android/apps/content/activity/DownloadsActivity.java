/*
 * Shows the user's downloads as a grouped list with an updates-only toggle and a category sidebar,
 * and starts downloads from incoming links. An incoming intent may carry an item id, which is
 * handed to the item view, or a URL, which is downloaded by a DownloadThread or opened in
 * WebActivity. Progress flows back through the static requestItemUpdate, which posts a broadcast
 * that the inner receiver turns into list refreshes, per-item progress or a failure toast. Picking
 * a category closes the sidebar and opens that category's link once the close animation ends.
 */
package at.sms.android.apps.content.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.util.AlertUtil;
import at.sms.android.apps.content.util.DownloadThread;
import at.sms.android.apps.content.util.LinkUtil;
import at.sms.android.apps.content.util.NotificationUtil;
import at.sms.android.apps.content.view.CategoryListLayout;
import at.sms.android.apps.content.view.CategoryListView;
import at.sms.android.apps.content.view.GroupDownloadItemView;
import at.sms.android.apps.content.view.GroupDownloadsListView;
import at.sms.android.apps.content.view.GroupHeaderView;
import at.sms.android.apps.content.view.SideBarView;

public class DownloadsActivity extends Activity 
        implements View.OnClickListener, GroupHeaderView.OnShowCategoriesListener, 
        CategoryListView.OnCategorySelectedListener {

    /**
     * Extras carried by the update broadcast; only the item id extra is read from incoming intents
     * too.
     */
    public static final String INTENT_EXTRA_ITEM_ID = "item_id";
    private static final String INTENT_EXTRA_PERCENT = "percent";
    private static final String INTENT_EXTRA_REFRESH = "refresh";

    /**
     * Action names are built from the base package name resource when the class loads, so App's
     * context must already be set by then.
     */
    public static final String INTENT_DOWNLOAD_ITEM = App.getContext().getString(R.string.base_package_name) +
            ".DOWNLOAD_ITEM";
    private static final String INTENT_UPDATE = App.getContext().getString(R.string.base_package_name) +
            ".UPDATE_DOWNLOAD";
    public static final String INTENT_SHOW_UPDATES = App.getContext().getString(R.string.base_package_name) +
            ".SHOW_UPDATES";

    /**
     * The list, toggle and no-updates view must be assigned before handleIntent runs, because the
     * show-updates branch uses them.
     */
    private GroupDownloadsListView listView;
    private SideBarView sidebar;
    private ProgressDialog progress;

    private UpdateReceiver updateReceiver;

    private View noUpdates;
    private ToggleButton updateButton;
    private View homeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_activity);

        listView = (GroupDownloadsListView) findViewById(R.id.groupList);
        listView.setOnShowCategoriesListener(this);

        updateButton = (ToggleButton) findViewById(R.id.update);
        updateButton.setOnClickListener(this);

        noUpdates = findViewById(R.id.noUpdates);

        // Runs before homeButton and sidebar are looked up; none of its branches touch them.
        handleIntent(getIntent());

        homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(this);

        sidebar = (SideBarView) findViewById(R.id.sidebar);
        sidebar.setOnCategorySelectedListener(this);
        sidebar.setOnCloseListener(new CategoryListLayout.OnCloseListener() {
            @Override
            public void onClose() {
                hideSideBar(null);
            }
        });

        // Kept in a field so that onResume and onPause can register and unregister the same
        // instance.
        updateReceiver = new UpdateReceiver();
        registerReceiver(updateReceiver, new IntentFilter(INTENT_UPDATE));

        // Display update dialog
        AlertUtil.showUpdateDialog(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * The three checks are independent, so one intent can both name an item and carry a URL to
     * download.
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Hides that item's download notification, loads it by id and lets GroupDownloadItemView
        // decide what to do with it.
        if (intent.hasExtra(INTENT_EXTRA_ITEM_ID)) {
            long itemId = intent.getLongExtra(INTENT_EXTRA_ITEM_ID, 0);
            NotificationUtil.hideDownloadNotification(this, itemId);
            final ItemDownload item = ItemDownload.queryItem(this, itemId);
            GroupDownloadItemView.handleItem(this, item);
        }
        if (INTENT_DOWNLOAD_ITEM.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            final String url = intent.getDataString();
            if (url != null) {
                // A guessed name such as song.mp3 starts a direct download behind a progress
                // dialog. A name ending in .bin, or no guessed name at all, opens the URL in
                // WebActivity under the download title instead.
                String filename = LinkUtil.guessFileName(url, null, null);
                if (filename != null && !filename.endsWith(".bin")) {
                    // The dialog stays up until the first update broadcast reaches the receiver,
                    // which cancels it.
                    showProgress();
                    new DownloadThread(url).start();
                } else {
                    Intent i = new Intent(this, WebActivity.class);
                    i.setAction(Intent.ACTION_VIEW);
                    i.putExtra(WebActivity.INTENT_EXTRA_TITLE,
                            getString(R.string.download_title));
                    i.putExtra(WebActivity.INTENT_EXTRA_URL, url);
                    startActivity(i);
                }
            }
        }
        // Forces updates-only mode and checks the toggle so the button matches the list.
        if (INTENT_SHOW_UPDATES.equals(action)) {
            updateButton.setChecked(true);
            listView.setNoUpdatesView(noUpdates);
            listView.setUpdatesOnly(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.downloads_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.home:
            startActivity(new Intent(this, HomeActivity.class));
            result = true;
            break;
        case R.id.settings:
            startActivity(new Intent(this, PreferencesActivity.class));
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static void requestItemUpdate(ItemDownload item, int percentComplete) {
        // Progress update that leaves the list unrefreshed.
        requestItemUpdate(item, percentComplete, false);
    }

    /**
     * Static entry point for download code. It sends a broadcast on the app context, which the
     * receiver of a resumed instance picks up. Only an item with a positive id gets a notification
     * and an id extra; without the id, the receiver treats the broadcast as a failed download. For
     * example, a null item at 0% produces just the failure toast.
     */
    public static void requestItemUpdate(ItemDownload item, int percentComplete, boolean refreshList) {
        Intent i = new Intent(INTENT_UPDATE);
        i.putExtra(INTENT_EXTRA_PERCENT, percentComplete);
        i.putExtra(INTENT_EXTRA_REFRESH, refreshList);
        if (item != null && item.getItemId() > 0) {
            NotificationUtil.showDownloadNotification(App.getContext(), item, percentComplete);
            i.putExtra(INTENT_EXTRA_ITEM_ID, item.getItemId());
        }
        App.getContext().sendBroadcast(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume, because update broadcasts are not received while paused.
        listView.update();
        if (updateReceiver != null) {
            registerReceiver(updateReceiver, new IntentFilter(INTENT_UPDATE));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateReceiver != null) {
            // Unregistering here means broadcasts sent while the activity is in the background are
            // dropped.
            unregisterReceiver(updateReceiver);
        }
    }

    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to a HomeActivity already in the task and closes
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The toggle switches the list between all items and updates only, with noUpdates as its
        // empty indicator, then reloads.
        if (v.equals(updateButton)) {
            listView.setUpdatesOnly(updateButton.isChecked());
            listView.setNoUpdatesView(noUpdates);
            listView.update();
        } else if (v.equals(homeButton)) {
            goHome();
        }
    }

    private void showProgress() {
        // Avoids stacking a second dialog while one is showing; the dialog is indeterminate and
        // can be cancelled.
        if (progress == null || !progress.isShowing()) {
            progress = ProgressDialog.show(this, null, getString(R.string.download_starting), true, true);
        }
    }

    private void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.cancel();
        }
    }

    private void hideSideBar(SideBarView.OnAnimationEndListener listener) {
        // Restores the groups that onShowCategories hid before animating the sidebar out; the
        // listener runs when that animation ends.
        listView.showAllGroups();
        sidebar.hideSideBar(listener);
    }

    @Override
    public void onShowCategories(ProductGroup group) {
        // Opening a group's categories hides every other group.
        sidebar.showSideBar(group);
        listView.hideOtherGroups(group);
    }

    @Override
    public void onCategorySelected(final ProductGroup group, final GroupCategory category) {
        // The category link is built and WebActivity started only after the sidebar has finished
        // closing, with the group's type passed along.
        hideSideBar(new SideBarView.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                String catLink = LinkUtil.getLink(group, category);
                Intent intent = new Intent(DownloadsActivity.this, WebActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(WebActivity.INTENT_EXTRA_URL, catLink);
                intent.putExtra(WebActivity.INTENT_EXTRA_TYPE, group.getType());
                startActivity(intent);
            }
        });
    }

    public static boolean isEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cmp = new ComponentName(context, DownloadsActivity.class);
        // The result is true only when the state was explicitly set to enabled, so the default
        // manifest state counts as not enabled.
        return (pm.getComponentEnabledSetting(cmp) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Turns update broadcasts into list changes, and runs only while the activity is registered
     * between onResume and onPause.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_UPDATE.equals(intent.getAction())) {
                // Any update, including a failure, ends the "download starting" dialog.
                hideProgress();

                final boolean refresh = intent.getBooleanExtra(INTENT_EXTRA_REFRESH, false);
                if (refresh) {
                    listView.update();
                }

                // The item id selects the row that gets the new percent; a broadcast without an id
                // means the download failed.
                if (intent.hasExtra(INTENT_EXTRA_ITEM_ID)) {
                    final long itemId = intent.getLongExtra(INTENT_EXTRA_ITEM_ID, 0);
                    final int percent = intent.getIntExtra(INTENT_EXTRA_PERCENT, 0);
                    listView.updateItem(itemId, percent);
                } else {
                    Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
