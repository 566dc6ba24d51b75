package at.sms.android.apps.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import at.sms.android.apps.content.util.DatabaseHelper;

import backend.ContentBackend;

import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.service.ContentUpdateService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the Robolectric tests: clears the app's static singletons, which outlive a test while
 * every test gets a new Application, and sets the device's connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	protected ContentBackend backend;

	@Before
	public void resetStatics() throws Exception {
		// These names must match App's static fields; a rename fails here with
		// NoSuchFieldException.
		for (String name : new String[] { "sessionManager", "newsflashSessionManager", "contentManager",
				"preferences", "itemDownloadHandler" }) {
			clear(App.class, name);
		}
		clear(DatabaseHelper.class, "instance");
		// Looked up by name.
		clear(Class.forName("at.sms.android.apps.content.net.api.verification.VerifyMsisdn"), "instance");
	}

	@After
	public void stopBackend() {
		// Tests that start no backend leave this null.
		if (backend != null) {
			backend.stop();
			backend = null;
		}
	}

	/** The shipped catalogue, to change before startBackend(JSONObject). */
	protected static JSONObject catalogue() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(ContentBackend.CATALOGUE).toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Starts the content backend replacement in-process, from the shipped catalogue or, when one is
	 * given, a changed copy of it beside the shipped files.
	 */
	protected void startBackend(JSONObject catalogue) throws Exception {
		File shipped = new File(ContentBackend.CATALOGUE);
		if (catalogue == null) {
			backend = ContentBackend.start(ContentBackend.PORT, shipped);
			return;
		}
		// The copy lies in the shipped catalogue's directory. It is deleted once start returns,
		// even on failure, so start must read it before returning.
		File copy = new File(shipped.getParentFile(), "catalogue-test.json");
		Files.write(copy.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
		try {
			backend = ContentBackend.start(ContentBackend.PORT, copy);
		} finally {
			copy.delete();
		}
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Static field, so the target is null.
		field.set(null, null);
	}

	protected static Context context() {
		return App.getContext();
	}

	/** Connected by mobile data or WLAN, or no connection for type -1; roaming as given. */
	protected static void setConnection(int type, boolean roaming) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Type -1 gives no active network at all. Otherwise the network reports itself connected.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		if (info != null) {
			info.setRoaming(roaming);
		}
		shadowOf(cm).setActiveNetworkInfo(info);
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// Roaming is set on the telephony manager too, so both services report the same.
		shadowOf(tm).setIsNetworkRoaming(roaming);
	}

	/** The intents of the alarms now scheduled. */
	protected static List<Intent> alarms() {
		List<Intent> intents = new ArrayList<Intent>();
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// The saved intent of each alarm's PendingIntent.
			intents.add(shadowOf(alarm.operation).getSavedIntent());
		}
		return intents;
	}

	/** Whether an alarm is scheduled for the action or, for a null action, the service class. */
	protected static boolean hasAlarm(String action, Class<?> service) {
		for (Intent intent : alarms()) {
			// With an action, only the action counts. With a null action, the component's class
			// name must equal the service's.
			if (action != null ? action.equals(intent.getAction())
					: intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	protected static void idle(long millis) {
		// Advances the looper clock, running every message that falls due within the time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, with the app's background threads, for the given time. */
	protected static void settle(long millis) {
		// Wall time, because the app's threads run on real time. The looper is drained every 10
		// ms, and at least once.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared.
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** A copy of the broadcasts sent so far, taken under the lock of Robolectric's list, which the app's threads add to meanwhile. */
	protected static List<Intent> sentBroadcasts() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The app's threads add to this list while the copy is taken.
		synchronized (sent) {
			return new ArrayList<Intent>(sent);
		}
	}

	/** The pending results that the receivers registered for the action hold now. */
	protected static List<Object> pendingResults(String action) {
		List<Object> results = new ArrayList<Object>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.intentFilter.hasAction(action)) {
				// Null while a receiver holds no result.
				results.add(wrapper.broadcastReceiver.getPendingResult());
			}
		}
		return results;
	}

	/**
	 * Settles until the ordered broadcast with the action was sent and each receiver registered for
	 * it holds a new, finished result, at most ten seconds. Robolectric hands a receiver its result
	 * on the sending thread, so the sender must not send the next one meanwhile: the content
	 * backend replacement holds its answers until then (see runContentUpdate).
	 */
	protected static boolean awaitHandled(String action, List<Object> before) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			settle(10);
			// True once any sent broadcast has the action. Each receiver's check below can only
			// turn it false.
			boolean handled = false;
			for (Intent intent : sentBroadcasts()) {
				handled |= action.equals(intent.getAction());
			}
			List<Object> now = pendingResults(action);
			for (int i = 0; i < now.size(); i++) {
				Object result = now.get(i);
				// before must come from pendingResults for this action, with the same receivers in
				// the same order. A result identical to the one in before means that receiver has
				// not got this broadcast yet.
				handled &= result != null && result != before.get(i)
						&& ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone();
			}
			if (handled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the content update that the app started, as the host: the service from its intent, the
	 * backend's answers held until the start broadcast is handled. Returns the update's success.
	 */
	protected boolean runContentUpdate() throws Exception {
		// Cleared so broadcasts from before this run neither count as handled nor give the success
		// read below.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		List<Object> before = pendingResults(ContentUpdateService.INTENT_CONTENT_UPDATE_STARTED);
		// Held before the services start, so no answer arrives until the start broadcast is
		// handled.
		backend.hold();
		runStartedServices();
		boolean started = awaitHandled(ContentUpdateService.INTENT_CONTENT_UPDATE_STARTED, before);
		// Taken before the release, so the snapshot comes before any CONTENT_UPDATED broadcast.
		before = pendingResults(ContentUpdateService.INTENT_CONTENT_UPDATED);
		backend.release();
		if (!started || !awaitHandled(ContentUpdateService.INTENT_CONTENT_UPDATED, before)) {
			throw new AssertionError("the content update did not run");
		}
		// Lets the work that follows the update finish.
		settle(300);
		for (Intent intent : sentBroadcasts()) {
			if (ContentUpdateService.INTENT_CONTENT_UPDATED.equals(intent.getAction())) {
				// The first CONTENT_UPDATED broadcast decides; a missing extra counts as failure.
				return intent.getBooleanExtra(ContentUpdateService.INTENT_EXTRA_SUCCESS, false);
			}
		}
		return false;
	}

	/** HomeActivity after a content update from the content backend replacement (the shipped catalogue unless started). */
	protected HomeActivity homeWithContent() throws Exception {
		if (backend == null) {
			// A backend already started with a changed catalogue is kept.
			startBackend(null);
		}
		setConnection(ConnectivityManager.TYPE_WIFI, false);
		// The welcome dialog is marked shown, so it does not open over the home screen.
		App.getPreferences().setWelcomeDialogShown(true);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		if (!runContentUpdate()) {
			throw new AssertionError("the content update failed");
		}
		settle(1000);
		return activity;
	}

	/** The host's part: builds and starts each service the app started, from its intent. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		int startId = 1;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Each started intent must name a component; its class is loaded to build the service.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Start ids count up from 1 in the order the services were started.
			Robolectric.buildService(type, intent).create().startCommand(0, startId++);
		}
	}
}
