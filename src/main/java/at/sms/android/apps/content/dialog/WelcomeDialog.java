/*
 * Non-cancelable first-run dialog whose next button records that it was shown and, when the
 * checkbox is configured to appear, the user's notification choice.
 */
package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.util.Preferences;

public class WelcomeDialog extends BaseDialog {

	/**
	 * Read once from resources when the class loads, through App.getContext, so that context must
	 * exist before the dialog is first used. A resource value of 1 means true; anything else means
	 * false.
	 */
	private static final boolean	SHOW_CHECKBOX					= App.getContext().getResources().getInteger(R.integer.welcome_screen_checkbox) == 1;
	private static final boolean	INITIAL_NOTIFICATION_ENABLED	= App.getContext().getResources().getInteger(R.integer.initial_notifications_enabled) == 1;

	private CheckBox				enableNotifications;
	private Button					next;

	public WelcomeDialog(Context context) {
		super(context);
		setContentView(R.layout.welcome_dialog);
		setTitle(R.string.welcome_dialog_title);
		// Back and outside touches cannot close it, so the user must press next, which writes the
		// shown flag.
		setCancelable(false);

		enableNotifications = (CheckBox) findViewById(R.id.enableNotifications);
		if (SHOW_CHECKBOX) {
			enableNotifications.setChecked(INITIAL_NOTIFICATION_ENABLED);
		} else {
			enableNotifications.setVisibility(View.GONE);
		}

		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences pref = App.getPreferences();
				// With the checkbox hidden, the stored notification setting is left unchanged.
				if (SHOW_CHECKBOX) {
					pref.setShowNotifications(enableNotifications.isChecked());
				}
				pref.setWelcomeDialogShown(true);
				dismiss();
			}
		});
	}
}
