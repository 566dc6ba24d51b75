/*
 * Shows one pushed message in a PopupFragment placed in the window's content area, and finishes on
 * any broadcast with the FINISH_POPUP action. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives as long as the activity.
 */
package at.sms.android.apps.content.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import at.sms.android.apps.content.fragment.PopupFragment;

/**
 * Hosts PopupFragment for the pushed message named by the "messageId" extra; it closes when a
 * notification click sends FINISH_POPUP.
 */
public class PopupActivity extends FragmentActivity {

	public static final String INTENT_FINISH_POPUP = "net.ut11.ccmp.example.FINISH_POPUP";

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(finishReceiver, new IntentFilter(INTENT_FINISH_POPUP));
		// Only on a first start: after recreation the fragment manager restores the fragment, and
		// adding here would stack a second one.
		if (savedInstanceState == null) {
			// A missing extra gives message id 0, which is passed on unchanged.
			long messageId = getIntent().getLongExtra(PopupFragment.EXTRA_MESSAGE_ID, 0);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, PopupFragment.newInstance(messageId)).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
}
