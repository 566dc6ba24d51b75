/*
 * Holds the application context captured in onCreate and hands out lazily built, process-wide
 * singletons for sessions, content, preferences and item downloads. Every manager except the
 * download handler is built from the stored context, so the getters must not run before onCreate
 * has set it. Two helpers use these singletons to check session and registration state, then send
 * a device token or a device registration on a new thread. The logging helpers tag every line with
 * one fixed tag, and debug lines also get a time prefix.
 */
package at.sms.android.apps.content;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import at.sms.android.apps.content.net.api.GenericResponse;
import at.sms.android.apps.content.net.api.session.SetDeviceTokenRequest;
import at.sms.android.apps.content.session.NewsflashSessionManager;
import at.sms.android.apps.content.session.SessionManager;
import at.sms.android.apps.content.util.ContentManager;
import at.sms.android.apps.content.util.ItemDownloadHandler;
import at.sms.android.apps.content.util.Preferences;
import at.sms.android.apps.content.verification.VerificationPushPinReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.ut11.ccmp.lib.LibApp;
import net.ut11.ccmp.lib.db.Message;
import net.ut11.ccmp.lib.net.api.endpoint.DeviceEndpoint;
import net.ut11.ccmp.lib.net.api.response.ApiException;
import net.ut11.ccmp.lib.net.gcm.GcmRegistration;
import net.ut11.ccmp.lib.util.MessageUtil;

public class App extends LibApp {

    /**
     * Shared tag for all four logging helpers below.
     */
    public static final String LOG_TAG = "ContentApp";
    /**
     * Follows the generated build flag, and DEBUG_RESPONSE follows this one.
     */
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final boolean DEBUG_TIMESTAMPS = true;
    public static final boolean DEBUG_RESPONSE = DEBUG;

    /**
     * Set in onCreate and null until then, so a getter called earlier would hand null to a manager
     * constructor.
     */
    private static Context context;

    /**
     * Built on the first debug call and reused by every later one.
     */
    private static SimpleDateFormat format;

    private static SessionManager sessionManager;
    private static NewsflashSessionManager newsflashSessionManager;
    private static ContentManager contentManager;
    private static Preferences preferences;
    private static ItemDownloadHandler itemDownloadHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized on the class so that concurrent first calls build only one instance; the four
     * getters below use the same pattern.
     */
    public static synchronized SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new SessionManager(context);
        }
        return sessionManager;
    }

    public static synchronized NewsflashSessionManager getNewsflashSessionManager(){
        if (newsflashSessionManager == null) {
            newsflashSessionManager = new NewsflashSessionManager(context);
        }
        return newsflashSessionManager;
    }

    public static synchronized ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = new ContentManager(context);
        }
        return contentManager;
    }

    public static synchronized Preferences getPreferences() {
        if (preferences == null) {
            preferences = new Preferences(context);
        }
        return preferences;
    }

    public static synchronized ItemDownloadHandler getItemDownloadHandler() {
        if (itemDownloadHandler == null) {
            itemDownloadHandler = new ItemDownloadHandler();
        }
        return itemDownloadHandler;
    }

    /**
     * Runs only while the session is authenticated and the success flag in preferences is unset,
     * and needs both tokens to be non-empty. The request runs on a new thread, and only an ok
     * response sets the flag. A failed send leaves it unset, so a later call tries again.
     */
    public static void doDeviceTokenRequest() {
        if (getSessionManager().isAuthenticated() &&
                !getPreferences().isDeviceTokenRequestSuccessful()) {

            final String deviceToken = getLibPreferences().getDeviceToken();
            final String sessionToken = getSessionManager().getSessionToken();
            if (deviceToken != null && deviceToken.length() > 0 &&
                    sessionToken != null && sessionToken.length() > 0) {

                // Both tokens are read on the calling thread and captured as finals for the
                // worker.
                new Thread(new Runnable() { @Override public void run() {
                    SetDeviceTokenRequest request = new SetDeviceTokenRequest();
                    GenericResponse response = request.execute(sessionToken, deviceToken);
                    if (response.isOk()) {
                        getPreferences().setDeviceTokenRequestSuccessful(true);
                    }
                }}).start();
            }
        }
    }

    /**
     * If the library reports the device as unregistered, this enables the verification receiver
     * and subscribes it locally to the pin-received and GCM-registration-successful actions. It
     * then works in the background: with no push id it starts GCM registration, and otherwise it
     * registers the device with the existing id. Once the device is registered, the receiver is
     * only disabled.
     */
    public static void doRegisterDeviceRegistration() {
        if (!getLibPreferences().isRegistered()) {
            VerificationPushPinReceiver pinReceiver = new VerificationPushPinReceiver();
            VerificationPushPinReceiver.setEnabled(true);
            IntentFilter filter = new IntentFilter("net.ut11.ccmp.lib.VERIFICATION_PIN_RECEIVED");
            filter.addAction("net.ut11.ccmp.lib.GCM_REGISTRATION_SUCCESSFUL");
            LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(pinReceiver, filter);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String pushId = LibApp.getLibPreferences().getGcmRegistrationId();
                    // With no push id yet, registration is left to GCM, and the receiver
                    // registered above listens for its success action.
                    if (pushId == null) {
                        GcmRegistration.checkRegistration();
                    } else {
                        try {
                            // An ApiException is only printed, and nothing here retries.
                            DeviceEndpoint.registerDevice(pushId);
                        } catch (ApiException e) { e.printStackTrace(); }
                    }
                }
            }).start();
        } else {
            VerificationPushPinReceiver.setEnabled(false);
        }
    }

    public static void deleteAllMessages() {
        // Deletes the listed messages one at a time through MessageUtil.
        List<Message> messages = MessageUtil.getMessages();
        for (Message message : messages) {
            MessageUtil.deleteMessage(message);
        }
    }

    public static int getVersionCode() {
        int code;
        try {
            // Reads versionCode from this package's own PackageInfo.
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            error("failed to get version code", e);
            // On any exception the error is logged and 1 is returned.
            code = 1;
        }
        return code;
    }


    /**
     * The prefix is day of month plus 24-hour time; kk counts 1 to 24, so a message at 00:07 on
     * the 5th reads "05/2407: msg".
     */
    public static void debug(String msg) {
        if (format == null) {
            format = new SimpleDateFormat("dd/kkmm: ");
        }
        Log.d(LOG_TAG, format.format(new Date()) + msg);
    }

    public static void info(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(LOG_TAG, msg);
    }

    public static void error(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
    }
}
