/*
 * Retries phone number verification in the background, but only on devices older than KitKat.
 * checkVerify lazily creates one shared instance, which owns a background HandlerThread, and posts
 * a message to it. The handler then sends a VerifyMsisdnRequest on that thread while a pin is
 * stored and the number is still unverified.
 */
package at.sms.android.apps.content.net.api.verification;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.util.Preferences;

public class VerifyMsisdn {

    private static VerifyMsisdn instance;

    private Preferences pref;
    private VerifyHandler handler;

    private class VerifyHandler extends Handler {
        public VerifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The state is checked again on the worker thread because it can change between
            // posting and handling, for example after an earlier queued message already verified
            // the number.
            if (!pref.isMsisdnVerified() && pref.getVerificationPin() > 0) {
                new VerifyMsisdnRequest(App.getSessionManager()).execute();
            }
        }
    }

    public VerifyMsisdn() {
        pref = App.getPreferences();

        HandlerThread thread = new HandlerThread("VerificationThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new VerifyHandler(thread.getLooper());
    }

    public static void checkVerify() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preferences pref = App.getPreferences();
            if (!pref.isMsisdnVerified() && pref.getVerificationPin() > 0) {
                // The instance and its thread are created once and reused; later calls only queue
                // another message.
                if (instance == null)
                    instance = new VerifyMsisdn();
                instance.handler.sendEmptyMessage(0);
            }
        }
    }

}
