/*
 * Checks whether the downloaded apps and this app itself have newer versions in the market, and
 * shows or hides an update notification with the count. Each intent runs on the IntentService
 * worker thread, where onHandleIntent uses the connectivity state to choose between checking now,
 * scheduling a retry in 30 minutes, or doing nothing. Before checking, startMarketUpdate turns the
 * stored market preference string into a user, password and device id, which are passed to every
 * version lookup.
 */
package at.sms.android.apps.content.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.net.ConnectivityReceiver;
import at.sms.android.apps.content.util.MarketUpdateUtil;
import at.sms.android.apps.content.util.NotificationUtil;
import at.sms.android.apps.content.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class MarketUpdateService extends IntentService {

    private static final String INTENT_EXTRA_RETRY = "retry";

    /**
     * 30 minutes: 1000 * 60 * 30 = 1,800,000 ms.
     */
    private static final int RETRY_INTERVAL = 1000 * 60 * 30;

    public MarketUpdateService() {
        super("MarketUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = App.getContext();

        // Checks now when a connection is active and the device is either not roaming or on WLAN.
        // When it is not roaming but has no usable connection, it reschedules. When roaming
        // otherwise, it does neither.
        if (ConnectivityReceiver.isDataConnectionActive(context) && (!ConnectivityReceiver.isRoaming(context) || ConnectivityReceiver.isDataConnectionWLAN(context))) {
            startMarketUpdate(intent);
        } else if (!ConnectivityReceiver.isRoaming(context)) {
            retryMarketUpdate(intent);
        }
    }

    private void retryMarketUpdate(Intent intent) {

        Context context = App.getContext();

        intent.putExtra(INTENT_EXTRA_RETRY, true);
        long time = System.currentTimeMillis() + RETRY_INTERVAL;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the retry runs at the first wake after that time. With
        // request code 0 and the same intent, set replaces an earlier pending retry.
        am.set(AlarmManager.RTC, time, PendingIntent.getService(context, 0, intent, 0));
    }

    private void startMarketUpdate(Intent intent) {

        Context context = App.getContext();
        Preferences prefs = App.getPreferences();

        int numUpdates = 0;

        List<ItemDownload> downloads = ItemDownload.query(context);

        int versionCode;
        int installedVersion;

        String data = App.getPreferences().getMarket();
        String user = null;
        String password = null;
        String deviceId = null;

        // A missing or empty preference leaves all three values null, and they are passed as null
        // to getMarketVersion.
        if (data != null && data.length() > 0) {
            try {

                // every second character, read backwards, forms a hex string
                String revert = "";
                for (int i = data.length() - 1; i >= 0; i -= 2) {
                    revert += data.charAt(i);
                }

                data = hexStringToString(revert);

                // The first decoded character is the delimiter for the remaining fields, which are
                // read as user, password and device id in that order.
                char delim = data.charAt(0);
                String[] m = split(data.substring(1), delim);

                user = m[0];
                password = m[1];
                deviceId = m[2];

            } catch (Exception e) {
                App.error(e.getMessage(), e);
            }
        }

        // Counts an update for each download that is installed, whose market version is known and
        // above the installed one. For example, installed 5 and market 7 counts, while market 5 is
        // stored but not counted. A known market version is saved whenever it differs from the
        // stored one.
        for (ItemDownload download : downloads) {

            installedVersion = download.getInstalledVersion(context);

            if (installedVersion == -1) {
                // app not installed
                continue;
            }

            versionCode = MarketUpdateUtil.getMarketVersion(user, password, deviceId, download.getPackageName());

            if (versionCode == -1) {
                // market version unknown
                continue;
            }

            if (versionCode != download.getMarketVersion()) {
                download.setMarketVersion(versionCode);
                download.save(context);
            }

            if (versionCode > installedVersion) {
                numUpdates++;
            }
        }

        // The app itself is checked the same way against App.getVersionCode, and its market
        // version is kept in preferences.
        String self = context.getString(R.string.base_package_name);
        installedVersion = App.getVersionCode();
        versionCode = MarketUpdateUtil.getMarketVersion(user, password, deviceId, self);

        if (versionCode != -1) {

            if (versionCode != prefs.getAvailableMarketVersionCode()) {
                prefs.setAvailableMarketVersionCode(versionCode);
            }

            if (versionCode > installedVersion) {
                numUpdates++;
            }
        }

        App.getPreferences().setLastMarketUpdate(System.currentTimeMillis());

        // With zero updates, any earlier update notification is hidden.
        if (numUpdates > 0) {
            NotificationUtil.showAppUpdateNotification(context, numUpdates);
        } else {
            NotificationUtil.hideAppUpdateNotification(context);
        }
    }

    /**
     * Splits on every occurrence of delim without using a regex and keeps empty fields, including
     * trailing ones. For example, a|b|| split on | gives a, b, empty, empty.
     */
    private static String[] split(String text, char delim) {

        List<String> ret = new ArrayList<String>();

        int index;
        int lastIndex = 0;

        while ((index = text.indexOf(delim, lastIndex)) >= 0) {
            ret.add(text.substring(lastIndex, index));
            lastIndex = index + 1;
        }

        ret.add(text.substring(lastIndex));

        String[] dat = new String[ret.size()];
        ret.toArray(dat);

        return dat;
    }

    /**
     * Reads each pair of hex digits as one byte, high digit first, so 4F becomes a byte of value
     * 0x4F. The bytes are turned into a String in the platform's default charset.
     */
    private static String hexStringToString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return new String(data);
    }
}
