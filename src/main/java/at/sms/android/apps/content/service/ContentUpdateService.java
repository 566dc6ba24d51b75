/*
 * Refreshes app content from two configuration requests, the main one and the newsflash one, and
 * stores the results in preferences, link storage and the content manager. Each start is queued as
 * a message on one background HandlerThread, so updates run one at a time off the main thread. A
 * partial wake lock, taken on the first start and released in onDestroy, keeps the CPU running
 * meanwhile. ServiceHandler sends a started broadcast, runs both requests and passes each
 * successful response to the handle methods. It then updates timestamps and the notification
 * alarm, sends an updated broadcast with success and product flags, and stops for its start id.
 * Main-list groups are stored as type 0 and newsflash groups as type 1.
 */
package at.sms.android.apps.content.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.Link;
import at.sms.android.apps.content.data.LinkPreference;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.net.api.config.GetConfigRequest;
import at.sms.android.apps.content.net.api.config.GetConfigResponse;
import at.sms.android.apps.content.net.newsflashapi.config.GetNewsflashConfigRequest;
import at.sms.android.apps.content.util.ContentManager;
import at.sms.android.apps.content.util.ContentNotificationUtil;
import at.sms.android.apps.content.util.NotificationUtil;
import at.sms.android.apps.content.util.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentUpdateService extends Service {

    public static final String SERVICE_INTENT_EXTRA_AUTO_UPDATE = "auto_update";

    /**
     * Action strings are prefixed with the base_package_name resource, read through App's context
     * when the class is loaded.
     */
    public final static String INTENT_CONTENT_UPDATE_STARTED = App.getContext().getString(R.string.base_package_name)
            + ".CONTENT_UPDATE_STARTED";

    public final static String INTENT_CONTENT_UPDATED = App.getContext().getString(R.string.base_package_name)
            + ".CONTENT_UPDATED";

    public static final String INTENT_EXTRA_SUCCESS = "success";

    public static final String INTENT_EXTRA_HAS_PRODUCTS = "has_products";

    /**
     * The resource value is in minutes and is converted to milliseconds, so a value of 30 gives 30
     * * 60 * 1000 = 1,800,000.
     */
    private static final int RETRY_INTERVAL = App.getContext().getResources().getInteger(
            R.integer.content_notification_retry_interval)
            * 60 * 1000;

    /**
     * Held from the first onStart until onDestroy, across every queued update.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Created together with its thread on the first start and then reused, so later starts wait
     * behind the update in progress.
     */
    private ServiceHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ContentApp");
            wakeLock.acquire();
        }

        if (handler == null) {
            HandlerThread thread = new HandlerThread("UpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new ServiceHandler(thread.getLooper());
        }

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Quitting the looper ends the update thread and drops any messages still queued. If
            // no start ever created the handler, the resulting exception is caught and logged
            // here.
            handler.getLooper().quit();
        } catch (Exception e) {
            App.error("error stopping thread", e);
        }
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            App.error("error releasing wakelock", e);
        }
    }

    /**
     * Each optInt and optString falls back to the stored value, so keys missing from the main
     * object leave those preferences unchanged. The newsflash product places also come from this
     * main object.
     */
    protected void handleMain(Context context, JSONObject main) {
        Preferences pref = App.getPreferences();

        pref.setPreviewRows(main.optInt("previewRows", pref.getPreviewRows()));
        pref.setSearchPath(main.optString("searchPath", pref.getSearchPath()));
        pref.setSearchParam(main.optString("searchParam", pref.getSearchParam()));
        pref.setRedirectUrl(main.optString("redirectUrl", pref.getRedirectUrl()));
        pref.setProductPlacesNewsflash(main.optString("newsflashProductPlaces", pref.getProductPlacesNewsflash()));
    }
    
    /**
     * Uses the same fallback pattern for the newsflash settings, which are kept under their own
     * preference keys apart from the main ones.
     */
    protected void handleMainNewsflash(Context context, JSONObject main) {
        Preferences pref = App.getPreferences();

        pref.setNewsflashPreviewRows(main.optInt("previewRows", pref.getNewsflashPreviewRows()));
        pref.setSearchPathNewsflash(main.optString("searchPath", pref.getSearchPathNewsflash()));
        pref.setPreferenceSearchParamNewsflash(main.optString("searchParam", pref.getPreferenceSearchParamNewsflash()));
        pref.setPreferenceRedirectUrlNewsflash(main.optString("redirectUrl", pref.getPreferenceRedirectUrlNewsflash()));
    }

    /**
     * Replaces all stored footer links: it clears them first, then saves one LinkPreference per
     * array entry in array order.
     */
    protected void handleFooter(Context context, JSONArray footer) {

        LinkPreference.clear(context);

        JSONObject link;
        LinkPreference linkPreference;

        for (int i = 0; i < footer.length(); i++) {

            link = (JSONObject) footer.opt(i);
            linkPreference = new LinkPreference();
            linkPreference.setText(link.optString("text"));
            linkPreference.setLink(link.optString("url"));

            // isNull is true for both a missing key and a JSON null, so a title is set only when
            // the key holds a value.
            if (!link.isNull("title")) {
                linkPreference.setTitle(link.optString("title"));
            }

            linkPreference.save(context);
        }
    }

    /**
     * Replaces all stored links in the same clear-then-save way. The browser flag defaults to true
     * when the key is absent, because the fallback 1 compares equal to 1.
     */
    protected void handleLinks(Context context, JSONArray links) {

        Link.clear(context);

        JSONObject link;
        Link l;

        for (int i = 0; i < links.length(); i++) {

            link = (JSONObject) links.opt(i);
            l = new Link();
            l.setText(link.optString("text"));
            l.setUrl(link.optString("url"));
            l.setBrowser(link.optInt("browser", 1) == 1);
            l.save(context);
        }
    }

    /**
     * Rebuilds one list type from the response. Each group, with its categories and items, goes to
     * the content manager with its array index as sort order, so the third entry gets 2. After the
     * loop, checkMissing runs for the type, the downloads activity is enabled or disabled, and the
     * manager is saved once. Null entries in any of the three arrays are skipped.
     */
    protected void handleProductList(Context context, JSONArray productList, int type) {

        JSONObject pg;
        JSONArray categories;
        JSONArray items;
        JSONObject cat;
        JSONObject it;
        GroupItem item;
        GroupCategory category;

        ContentManager cm = App.getContentManager();

        ProductGroup group;

        for (int i = 0; i < productList.length(); i++) {

            pg = (JSONObject) productList.opt(i);

            if (pg != null) {
                group = new ProductGroup();
                group.setUrl(pg.optString("path"));
                group.setSearchUrl(pg.optString("search_path"));
                group.setNextUrl(pg.optString("path_next"));
                group.setName(pg.optString("title"));
                group.setClassId(pg.optInt("class_id"));
                group.setSubtypeId(pg.optInt("subtype_id"));
                group.setProductKey(pg.optString("product_key"));
                group.setSortorder(i);
                group.setType(type);
                cm.addProductGroup(group);

                // getId is read below only after the group has gone through addProductGroup; keep
                // that order.
                categories = pg.optJSONArray("categories");
                items = pg.optJSONArray("items");

                if (categories != null) {
                    for (int j = 0; j < categories.length(); j++) {

                        cat = (JSONObject) categories.opt(j);

                        if (cat != null) {

                            category = new GroupCategory();
                            category.setGroupId(group.getId());
                            category.setGroup(group);
                            category.setCategoryId(cat.optString("cat_id"));
                            category.setUrl(cat.optString("path"));
                            category.setName(cat.optString("name"));
                            // optInt returns 0 for a missing flag, so main_category and
                            // highlighted default to false.
                            category.setMainCategory(cat.optInt("main_category") == 1);
                            category.setHighlighted(cat.optInt("highlighted") == 1);
                            // hidden is set only when present and not null; otherwise
                            // GroupCategory keeps its own default.
                            if (!cat.isNull("hidden")) {
                                category.setHidden(cat.optInt("hidden") == 1);
                            }
                            category.setSortorder(j);
                            category.setType(type);
                            cm.addGroupCategory(group, category);
                        }
                    }
                }

                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {

                        it = (JSONObject) items.opt(j);

                        if (it != null) {

                            item = new GroupItem();
                            item.setGroupId(group.getId());
                            item.setGroup(group);
                            item.setItemId(it.optLong("item_id"));
                            // The artist is set only when interpret holds a value.
                            if (!it.isNull("interpret")) {
                                item.setArtist(it.optString("interpret"));
                            }
                            item.setName(it.optString("identifier"));
                            item.setUrl(it.optString("detail"));
                            item.setPreviewImageUrl(it.optString("preview"));
                            item.setCategoryId(it.optString("category_id"));
                            item.setType(type);

                            item.setSortorder(j);
                            cm.addItem(group, item);
                        }
                    }
                }
            }
        }

        // Runs once every group of this type has been added, with the same type value, 0 for main
        // and 1 for newsflash.
        cm.checkMissing(type);

        PackageManager pm = context.getPackageManager();
        ComponentName cmp = new ComponentName(context, DownloadsActivity.class);
        // The downloads screen is enabled only while groups of either list are left, so an empty
        // newsflash list does not disable it when the main list has entries.
        pm.setComponentEnabledSetting(cmp,
                cm.getGroups().size() > 0 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // A single save covers all groups, categories and items of the list.
        cm.save();
    }

    /**
     * Processes one queued start per message on the update thread.
     */
    private class ServiceHandler extends Handler {

        public ServiceHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = App.getContext();

            Intent intent = (Intent) msg.obj;
            int startId = msg.arg1;

            boolean success = false;
            boolean hasProducts = false;
            long time;

            // notify content update started
            context.sendOrderedBroadcast(new Intent(INTENT_CONTENT_UPDATE_STARTED), null);

            // The started broadcast above goes out before either request, so receivers hear of the
            // update even if both requests fail.
            GetConfigRequest request = new GetConfigRequest(App.getSessionManager());
            GetConfigResponse response = request.execute();

            // Error code 0 marks success. Any other code skips all main-config handling and leaves
            // the stored values untouched.
            if (response.getErrorCode() == 0) {
                success = true;

                if (response.getMain() != null) {
                    handleMain(context, response.getMain());
                }
                if (response.getFooter() != null) {
                    handleFooter(context, response.getFooter());
                }

                if (response.getLinks() != null) {
                    handleLinks(context, response.getLinks());
                }

                if (response.getMarket() != null) {
                    App.getPreferences().setMarket(response.getMarket());
                }

                JSONArray pl = response.getProductList();
                if (pl != null) {
                    // hasProducts becomes true if either list holds at least one entry. An empty
                    // array is still handled, so checkMissing and the downloads toggle still run
                    // for that type.
                    if (pl.length() > 0) {
                        hasProducts = true;
                    }

                    handleProductList(context, response.getProductList(), 0);
                }
            }
            
            GetNewsflashConfigRequest newsflashConfigRequest =new GetNewsflashConfigRequest(App.getNewsflashSessionManager());
            GetConfigResponse newsflashConfigResponse= newsflashConfigRequest.execute();
            if (newsflashConfigResponse.getErrorCode() == 0) {
            	// Newsflash success alone also sets success, so the update counts as successful
            	// when either request returns 0.
            	success = true;
            	
            	if( newsflashConfigResponse.getMain() != null) {
            		handleMainNewsflash(context, newsflashConfigResponse.getMain());
            	}
            	
                JSONArray pl = newsflashConfigResponse.getProductList();
                if (pl != null) {
                    if (pl.length() > 0) {
                        hasProducts = true;
                    }

                    handleProductList(context, newsflashConfigResponse.getProductList(), 1);
                }
            }

            Preferences prefs = App.getPreferences();
            time = prefs.getLastNotificationTime();

            // On success, records the update time and marks the initial update as done. The
            // notification alarm is started or stopped to match the showNotifications setting.
            if (success) {
                time = System.currentTimeMillis();
                prefs.setLastContentUpdate(time);
                prefs.setInitialUpdateSuccessful(true);

                if (prefs.showNotifications()) {
                    prefs.setLastNotificationTime(time);
                    ContentNotificationUtil.startAlarmManager();

                    // The user notification appears only for starts whose intent carries
                    // auto_update set to true, and only when the content manager holds at least
                    // one group. A null intent skips it.
                    if (intent != null && App.getContentManager().getGroups() != null
                            && intent.getBooleanExtra(SERVICE_INTENT_EXTRA_AUTO_UPDATE, false)
                            && App.getContentManager().getGroups().size() > 0) {
                        NotificationUtil.showContentUpdateNotification(context);
                    }
                } else {
                    ContentNotificationUtil.stopAlarmManager();
                }
            } else {
                time += RETRY_INTERVAL;
            }

            // notify content updated
            Intent i = new Intent(INTENT_CONTENT_UPDATED);
            // The extras tell receivers whether either request succeeded and whether either
            // returned a non-empty product list.
            i.putExtra(INTENT_EXTRA_SUCCESS, success);
            i.putExtra(INTENT_EXTRA_HAS_PRODUCTS, hasProducts);
            context.sendOrderedBroadcast(i, null);
            // stopSelfResult stops the service only if startId is the latest start, so a start
            // queued meanwhile keeps the service, its thread and its wake lock alive.
            ContentUpdateService.this.stopSelfResult(startId);
        }
    }
}
