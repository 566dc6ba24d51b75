package at.sms.android.apps.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import at.sms.android.apps.content.util.DatabaseHelper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the Robolectric tests: clears the app's static singletons, which outlive a test while
 * every test gets a new Application, and sets the device's connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	@Before
	public void resetStatics() throws Exception {
		for (String name : new String[] { "sessionManager", "newsflashSessionManager", "contentManager",
				"preferences", "itemDownloadHandler" }) {
			clear(App.class, name);
		}
		clear(DatabaseHelper.class, "instance");
		clear(Class.forName("at.sms.android.apps.content.net.api.verification.VerifyMsisdn"), "instance");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static Context context() {
		return App.getContext();
	}

	/** Connected by mobile data or WLAN, or no connection for type -1; roaming as given. */
	protected static void setConnection(int type, boolean roaming) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		if (info != null) {
			info.setRoaming(roaming);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setIsNetworkRoaming(roaming);
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, with the app's background threads, for the given time. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Settles until a broadcast with the action was sent, at most ten seconds. */
	protected static boolean awaitBroadcast(String action) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if (action.equals(intent.getAction())) {
					return true;
				}
			}
			settle(20);
		}
		return false;
	}

	/** The host's part: builds and starts each service the app started, from its intent. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(type, intent).create().startCommand(0, startId++);
		}
	}
}
