/*
 * Wraps the app's default SharedPreferences with typed getters and setters, one stored key per
 * setting. Each getter returns a fixed or resource-derived default when its key is absent, and
 * each setter writes its one key through its own Editor and commit. Two derived getters add a
 * resource-configured interval to a stored timestamp to give the next notification time and the
 * next content update time. The interval constants read App.getContext() during class
 * initialisation, so the application context must be available before this class is first loaded.
 */
package at.sms.android.apps.content.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;

public class Preferences {
    /**
     * Millisecond units used to scale resource integers: minutes for the content update interval,
     * days for the notification interval.
     */
    private static final long MIN_MS = DateUtils.MINUTE_IN_MILLIS;
    private static final long DAY_MS = DateUtils.DAY_IN_MILLIS;

    /**
     * Storage key names; renaming one leaves values saved under the old name unread, and the
     * getter then falls back to its default.
     */
    public static final String PREFERENCE_START_COUNT = "app_start_count";
    public static final String PREFERENCE_LAST_CONTENT_UPDATE = "last_content_update";
    public static final String PREFERENCE_LAST_CONTENT_ERROR_NOTIFICATION = "last_content_error_notification";
    public static final String PREFERENCE_WELCOME_DIALOG_SHOWN = "welcome_dialog_shown";
    public static final String PREFERENCE_CLIENT_ID = "client_id";
    public static final String PREFERENCE_DEVICE_TOKEN_REQUEST_SUCCESSFUL = "device_token_request_successful";
    public static final String PREFERENCE_NEWSFLASH_CLIENT_ID = "newsflash_client_id";
    public static final String PREFERENCE_SESSION_TOKEN = "session_token";
    public static final String PREFERENCE_NEWSFLASH_SESSION_TOKEN = "newsflash_session_token";
    public static final String PREFERENCE_SESSION_EXPIRY = "session_expiry";
    public static final String PREFERENCE_NEWSFLASH_SESSION_EXPIRY = "newsflash_session_expiry";
    public static final String PREFERENCE_LAST_NOTIFICATION_TIME = "last_notification_time";
    public static final String PREFERENCE_LAST_MARKET_UPDATE = "last_market_update";
    public static final String PREFERENCE_AVAILABLE_MARKET_VERSION_CODE = "available_market_version_code";

    public static final String PREFERENCE_SEARCH_PARAM = "search_param";
    public static final String PREFERENCE_SEARCH_PARAM_NEWSFLASH = "search_param_newsflash";
    public static final String PREFERENCE_SEARCH_PATH = "search_path";
    public static final String PREFERENCE_SEARCH_PATH_NEWSFLASH = "search_path_newsflash";
    public static final String PREFERENCE_MSISDN_VERIFIED = "msisdn_verified";
    public static final String PREFERENCE_VERIFICATION_PIN = "verification_pin";
    public static final String PREFERENCE_REDIRECT_URL = "redirect_url";
    public static final String PREFERENCE_REDIRECT_URL_NEWSFLASH = "redirect_url_newsflash";
    public static final String PREFERENCE_NEWSFLASH_PRODUCT_PLACES = "newsflash_product_places";
    public static final String PREFERENCE_PREVIEW_ROWS = "preview_rows";
    public static final String PREFERENCE_NEWSFLASH_PREVIEW_ROWS = "newsflash_preview_rows";
    public static final String PREFERENCE_MARKET = "market";
    public static final String PREFERENCE_INITIAL_UPDATE_SUCCESSFUL = "initial_update_successful";

    /**
     * The resource integer counts days; the int is widened to long before multiplying by DAY_MS,
     * so the product does not overflow int. For a resource value of 2 the interval is 2 ×
     * 86,400,000 = 172,800,000 ms.
     */
    private static final long NOTIFICATION_INTERVAL = App.getContext().getResources()
            .getInteger(R.integer.content_notification_interval) * DAY_MS;

    /**
     * The resource integer counts minutes, so a value of 30 gives 30 × 60,000 = 1,800,000 ms.
     */
    private static final long CONTENT_UPDATE_INTERVAL = App.getContext().getResources()
            .getInteger(R.integer.content_update_interval) * MIN_MS;

    /**
     * Keys of the two on/off switches read by showNotifications() and checkUpdates().
     */
    public static final String PREFERENCE_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String PREFERENCE_UPDATES_ENABLED = "updates_enabled";

    /**
     * Default shared preferences of the context's package; every instance built for the same
     * package reads and writes the same underlying store.
     */
    private SharedPreferences preferences = null;

    /**
     * The default store is keyed by package, so an activity context and the application context
     * reach the same values.
     */
    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getStartCount() {
        return preferences.getInt(PREFERENCE_START_COUNT, 0);
    }

    /**
     * Starts from 0 when no count is stored, so the first call stores 1.
     */
    public void increaseStartCount() {
        int newCount = getStartCount() + 1;
        Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_START_COUNT, newCount);
        // commit() writes synchronously on the calling thread before returning, as in every setter
        // here, so calling these from the main thread blocks it for the write.
        editor.commit();
    }

    /**
     * Returns null until setClientId has stored a value; the newsflash client id and both session
     * tokens behave the same way.
     */
    public String getClientId() {
        return preferences.getString(PREFERENCE_CLIENT_ID, null);
    }

    public void setClientId(String clientId) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_CLIENT_ID, clientId);
        editor.commit();
    }

    /**
     * False until a success is explicitly stored.
     */
    public boolean isDeviceTokenRequestSuccessful() {
        return preferences.getBoolean(PREFERENCE_DEVICE_TOKEN_REQUEST_SUCCESSFUL, false);
    }

    public void setDeviceTokenRequestSuccessful(boolean success) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_DEVICE_TOKEN_REQUEST_SUCCESSFUL, success);
        editor.commit();
    }

    public String getNewsflashClientId() {
        return preferences.getString(PREFERENCE_NEWSFLASH_CLIENT_ID, null);
    }

    public void setNewsflashClientId(String clientId) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_NEWSFLASH_CLIENT_ID, clientId);
        editor.commit();
    }

    public String getSessionToken() {
        return preferences.getString(PREFERENCE_SESSION_TOKEN, null);
    }

    public void setSessionToken(String sessionToken) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_SESSION_TOKEN, sessionToken);
        editor.commit();
    }

    public String getNewsflashSessionToken() {
        return preferences.getString(PREFERENCE_NEWSFLASH_SESSION_TOKEN, null);
    }

    public void setNewsflashSessionToken(String sessionToken) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_NEWSFLASH_SESSION_TOKEN, sessionToken);
        editor.commit();
    }

    /**
     * Reads 0 when no expiry has been stored; token and expiry are committed by separate setters,
     * so they are not written as one unit.
     */
    public long getSessionExpiry() {
        return preferences.getLong(PREFERENCE_SESSION_EXPIRY, 0);
    }

    public void setSessionExpiry(long expiry) {
        Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_SESSION_EXPIRY, expiry);
        editor.commit();
    }

    public long getNewsflashSessionExpiry() {
        return preferences.getLong(PREFERENCE_NEWSFLASH_SESSION_EXPIRY, 0);
    }

    public void setNewsflashSessionExpiry(long expiry) {
        Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_NEWSFLASH_SESSION_EXPIRY, expiry);
        editor.commit();
    }

    /**
     * Notifications default to off when the key is absent, whereas checkUpdates defaults to on.
     */
    public boolean showNotifications() {
        return preferences.getBoolean(PREFERENCE_NOTIFICATIONS_ENABLED, false);
    }

    public void setShowNotifications(boolean show) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_NOTIFICATIONS_ENABLED, show);
        editor.commit();
    }

    public boolean checkUpdates() {
        return preferences.getBoolean(PREFERENCE_UPDATES_ENABLED, true);
    }

    public void setCheckUpdates(boolean check) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_UPDATES_ENABLED, check);
        editor.commit();
    }

    /**
     * 0 until setLastNotificationTime is first called.
     */
    public long getLastNotificationTime() {
        return preferences.getLong(PREFERENCE_LAST_NOTIFICATION_TIME, 0);
    }

    /**
     * Adds NOTIFICATION_INTERVAL to the stored time. With nothing stored the base is 0, so the
     * result is one interval after the epoch, a point long past. Example: last = 1,000,000 with a
     * 1-day interval gives 87,400,000.
     */
    public long getNextNotificationTime() {
        return getLastNotificationTime() + NOTIFICATION_INTERVAL;
    }

    /**
     * Stores the base for getNextNotificationTime; since the interval is in milliseconds, the time
     * passed in must be in milliseconds too.
     */
    public void setLastNotificationTime(long time) {
        Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_LAST_NOTIFICATION_TIME, time);
        editor.commit();
    }

    public boolean isWelcomeDialogShown() {
        return preferences.getBoolean(PREFERENCE_WELCOME_DIALOG_SHOWN, false);
    }

    public void setWelcomeDialogShown(boolean shown) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_WELCOME_DIALOG_SHOWN, shown);
        editor.commit();
    }

    /**
     * False until setMsisdnVerified(true) has been stored.
     */
    public boolean isMsisdnVerified() {
        return preferences.getBoolean(PREFERENCE_MSISDN_VERIFIED, false);
    }

    public void setMsisdnVerified(boolean verified) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_MSISDN_VERIFIED, verified);
        editor.commit();
    }

    /**
     * Returns 0 when no pin is stored, which cannot be told apart from a stored pin of 0.
     */
    public int getVerificationPin() {
        return preferences.getInt(PREFERENCE_VERIFICATION_PIN, 0);
    }

    public void setVerificationPin(int pin) {
        Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_VERIFICATION_PIN, pin);
        editor.commit();
    }

    /**
     * Falls back to the initial_redirect_url string resource, looked up on every call while
     * nothing is stored.
     */
    public String getRedirectUrl() {
        return preferences.getString(PREFERENCE_REDIRECT_URL, App.getContext().getString(R.string.initial_redirect_url));
    }

    public void setRedirectUrl(String redirectUrl) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_REDIRECT_URL, redirectUrl);
        editor.commit();
    }

    /**
     * Uses the same initial_redirect_url default as getRedirectUrl, so both return the same value
     * until one of them is set.
     */
    public String getPreferenceRedirectUrlNewsflash() {
        return preferences.getString(PREFERENCE_REDIRECT_URL_NEWSFLASH, App.getContext().getString(R.string.initial_redirect_url));
    }

    public void setPreferenceRedirectUrlNewsflash(String redirectUrl) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_REDIRECT_URL_NEWSFLASH, redirectUrl);
        editor.commit();
    }

    /**
     * The plain and newsflash search path and search parameter getters share the
     * initial_search_path and initial_search_param resources as defaults.
     */
    public String getSearchPath() {
        return preferences.getString(PREFERENCE_SEARCH_PATH, App.getContext().getString(R.string.initial_search_path));
    }

    public void setSearchPath(String searchPath) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_SEARCH_PATH, searchPath);
        editor.commit();
    }

    /**
     * Unlike the other newsflash strings, this one has no resource default and returns null while
     * unset.
     */
    public String getProductPlacesNewsflash() {
        return preferences.getString(PREFERENCE_NEWSFLASH_PRODUCT_PLACES, null);
    }

    public void setProductPlacesNewsflash(String productPlaces) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_NEWSFLASH_PRODUCT_PLACES, productPlaces);
        editor.commit();
    }

    public String getSearchPathNewsflash() {
        return preferences.getString(PREFERENCE_SEARCH_PATH_NEWSFLASH, App.getContext().getString(R.string.initial_search_path));
    }

    public void setSearchPathNewsflash(String searchPath) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_SEARCH_PATH_NEWSFLASH, searchPath);
        editor.commit();
    }

    public String getSearchParam() {
        return preferences.getString(PREFERENCE_SEARCH_PARAM, App.getContext().getString(R.string.initial_search_param));
    }

    public void setSearchParam(String searchParam) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_SEARCH_PARAM, searchParam);
        editor.commit();
    }

    public String getPreferenceSearchParamNewsflash() {
        return preferences.getString(PREFERENCE_SEARCH_PARAM_NEWSFLASH, App.getContext().getString(R.string.initial_search_param));
    }

    public void setPreferenceSearchParamNewsflash(String searchParam) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_SEARCH_PARAM_NEWSFLASH, searchParam);
        editor.commit();
    }

    /**
     * Both preview-row getters default to the same initial_preview_rows integer resource, read on
     * every call.
     */
    public int getPreviewRows() {
        return preferences.getInt(PREFERENCE_PREVIEW_ROWS, App.getContext().getResources().getInteger(R.integer.initial_preview_rows));
    }

    public void setPreviewRows(int previewRows) {
        Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_PREVIEW_ROWS, previewRows);
        editor.commit();
    }

    public int getNewsflashPreviewRows() {
        return preferences.getInt(PREFERENCE_NEWSFLASH_PREVIEW_ROWS, App.getContext().getResources().getInteger(R.integer.initial_preview_rows));
    }

    public void setNewsflashPreviewRows(int previewRows) {
        Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_NEWSFLASH_PREVIEW_ROWS, previewRows);
        editor.commit();
    }

    /**
     * 0 until setLastContentUpdate is first called, which makes getNextContentUpdate fall at one
     * interval after the epoch.
     */
    public long getLastContentUpdate() {
        return preferences.getLong(PREFERENCE_LAST_CONTENT_UPDATE, 0);
    }

    public void setLastContentUpdate(long time) {
        Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_LAST_CONTENT_UPDATE, time);
        editor.commit();
    }

    /**
     * Same derivation as getNextNotificationTime, using CONTENT_UPDATE_INTERVAL; with the
     * 30-minute example and a last update of 5,000,000 the result is 6,800,000.
     */
    public long getNextContentUpdate() {
        return getLastContentUpdate() + CONTENT_UPDATE_INTERVAL;
    }

    public long getLastContentErrorNotification() {
        return preferences.getLong(PREFERENCE_LAST_CONTENT_ERROR_NOTIFICATION, 0);
    }

    public void setLastContentErrorNotification(long time) {
        Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_LAST_CONTENT_ERROR_NOTIFICATION, time);
        editor.commit();
    }

    /**
     * Stored separately from the available version code; both read 0 until first written.
     */
    public long getLastMarketUpdate() {
        return preferences.getLong(PREFERENCE_LAST_MARKET_UPDATE, 0);
    }

    public void setLastMarketUpdate(long time) {
        Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_LAST_MARKET_UPDATE, time);
        editor.commit();
    }

    public int getAvailableMarketVersionCode() {
        return preferences.getInt(PREFERENCE_AVAILABLE_MARKET_VERSION_CODE, 0);
    }

    public void setAvailableMarketVersionCode(int versionCode) {
        Editor editor = preferences.edit();
        editor.putInt(PREFERENCE_AVAILABLE_MARKET_VERSION_CODE, versionCode);
        editor.commit();
    }

    public void setMarket(String market) {
        Editor editor = preferences.edit();
        editor.putString(PREFERENCE_MARKET, market);
        editor.commit();
    }

    public String getMarket() {
        return preferences.getString(PREFERENCE_MARKET, "");
    }

    /**
     * False until set; PhoneBootReceiver uses a false value to keep starting the content alarm on
     * boot.
     */
    public boolean isInitialUpdateSuccessful() {
        return preferences.getBoolean(PREFERENCE_INITIAL_UPDATE_SUCCESSFUL, false);
    }

    public void setInitialUpdateSuccessful(boolean successful) {
        Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCE_INITIAL_UPDATE_SUCCESSFUL, successful);
        editor.commit();
    }
}
