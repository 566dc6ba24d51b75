/*
 * Checks what HomeActivity's start does with the push library and what a notification click opens.
 * The first test starts the activity twice and polls library preferences until the device counts
 * as verified. The token test drives App.doDeviceTokenRequest before and after a session exists
 * and reads the stored token back from the test backend by client id. The click tests send the
 * click broadcast through the click helper, which also checks the popup-closing broadcast and the
 * task flag, so each test only asserts where the click leads.
 */
package at.sms.android.apps.content.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.activity.WebActivity;

import net.ut11.ccmp.lib.LibApp;
import net.ut11.ccmp.lib.util.LibPreferences;
import net.ut11.ccmp.lib.util.MessageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Device registration, the device token, stored messages and notification clicks. */
public class PushTest extends TestSupport {

	/**
	 * Reads the enabled state of the library's own pin receiver, not the app's receiver of the
	 * same simple name in the verification package.
	 */
	private static int libPinReceiverState() {
		return context().getPackageManager().getComponentEnabledSetting(
				new ComponentName(context(), net.ut11.ccmp.lib.receiver.VerificationPinReceiver.class));
	}

	/** Settles until the condition holds, at most ten seconds. */
	private static boolean eventually(java.util.function.BooleanSupplier condition) {
		// The deadline is fixed once, ten seconds from the call, and each pass settles for 20 ms,
		// so a condition that never holds costs about ten seconds before the method gives up.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(20);
		}
		// The condition is checked once more after the loop, so a result that turns true exactly
		// at the deadline still counts as success.
		return condition.getAsBoolean();
	}

	@Test
	public void unregisteredDeviceRegistersAndVerifiesOnStart() {
		LibPreferences lib = LibApp.getLibPreferences();
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Right after the first start the library's pin receiver is switched on, while
		// verification is still pending.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, libPinReceiverState());
		assertTrue(eventually(lib::isDeviceVerified));
		assertTrue(lib.isRegistered());
		assertNotNull(lib.getGcmRegistrationId());
		assertNotNull(lib.getDeviceToken());

		// A second start, once the device is verified, turns the library's pin receiver off again.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, libPinReceiverState());
	}

	@Test
	public void deviceTokenGoesToTheBackendOnceAfterLogin() throws Exception {
		LibPreferences lib = LibApp.getLibPreferences();
		// The first request comes before any session is stored, and the next one has a session but
		// the library is not yet marked registered; neither may mark the request successful.
		App.doDeviceTokenRequest();
		App.getPreferences().setSessionToken("token");
		App.getPreferences().setSessionExpiry(System.currentTimeMillis() + 60000);
		App.doDeviceTokenRequest();
		settle(300);
		assertFalse(App.getPreferences().isDeviceTokenRequestSuccessful());

		// The hand-set session is dropped, so the token upload checked below follows the home
		// start with content rather than the token set above.
		App.getPreferences().setSessionToken(null);
		lib.setDeviceToken("device-1");
		lib.setRegistered(true);
		homeWithContent();
		String clientId = App.getPreferences().getClientId();
		assertTrue(eventually(() -> App.getPreferences().isDeviceTokenRequestSuccessful()));
		assertEquals("device-1", backend.getDeviceToken(clientId));

		// After one successful upload a changed token is not sent again: the backend still holds
		// device-1 for the same client id.
		lib.setDeviceToken("device-2");
		App.doDeviceTokenRequest();
		settle(300);
		assertEquals("device-1", backend.getDeviceToken(clientId));
	}

	@Test
	public void startDeletesStoredMessages() {
		// One message is stored before the start, so the empty list afterwards shows that the
		// start removed it.
		MessageUtil.receiveMessage("hello", "{}", null, null);
		assertEquals(1, MessageUtil.getMessages().size());
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertTrue(MessageUtil.getMessages().isEmpty());
	}

	private static Intent click(String pushParameter) {
		// The record of sent broadcasts is cleared first, so the FINISH_POPUP check below only
		// sees broadcasts caused by this click.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		Intent click = new Intent(NotificationActionReceiver.NOTIFICATION_CLICKED);
		click.putExtra(NotificationActionReceiver.INTENT_EXTRA_PUSH_PARAMETER, pushParameter);
		context().sendBroadcast(click);
		settle(50);
		// The flag is or-ed over every sent broadcast, so the popup-closing broadcast may appear
		// anywhere among them.
		boolean finishPopup = false;
		for (Intent sent : sentBroadcasts()) {
			finishPopup |= "net.ut11.ccmp.example.FINISH_POPUP".equals(sent.getAction());
		}
		assertTrue(finishPopup);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The activity is started from a receiver rather than an activity, and the click must add
		// FLAG_ACTIVITY_NEW_TASK to do that.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return started;
	}

	@Test
	public void notificationClickOpensTheLinkOrHome() {
		// A link of type internal opens WebActivity with its href as the url extra and the
		// download title string as the title extra.
		Intent internal = click("{\"link\":{\"href\":\"http://localhost:8631/shop/music\",\"type\":\"internal\"}}");
		assertEquals(WebActivity.class.getName(), internal.getComponent().getClassName());
		assertEquals("http://localhost:8631/shop/music", internal.getStringExtra("url"));
		assertEquals(context().getString(R.string.download_title), internal.getStringExtra("title"));

		// A link without a type becomes an implicit ACTION_VIEW of its href, with no component, so
		// the system picks the app that handles it.
		Intent external = click("{\"link\":{\"href\":\"http://example.org/\"}}");
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://example.org/", external.getDataString());
		assertNull(external.getComponent());

		// A parameter with no link, text that is not JSON, and a null parameter each fall back to
		// HomeActivity.
		assertEquals(HomeActivity.class.getName(), click("{\"title\":\"no link\"}").getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), click("{not json").getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), click(null).getComponent().getClassName());
	}
}
