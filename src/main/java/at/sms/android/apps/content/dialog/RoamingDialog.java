/*
 * A two-button confirmation dialog whose outcomes subclasses supply through onOK and onQuit.
 */
package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import at.sms.android.apps.content.R;

/**
 * Dismissing without OK (quit or back) calls onQuit from onDismiss; OK calls only onOK.
 */
public abstract class RoamingDialog extends BaseDialog implements View.OnClickListener {

	private Button ok;
	private Button quit;
	private boolean confirmed = false;

	public RoamingDialog(Context context) {
		super(context);
		setContentView(R.layout.roaming_dialog);
		setTitle(R.string.roaming_dialog_title);

		ok = (Button) findViewById(R.id.ok);
		quit = (Button) findViewById(R.id.quit);

		ok.setOnClickListener(this);
		quit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// confirmed is set before dismiss so that the dismiss callback sees it and skips onQuit
		// for OK; onOK runs after dismiss returns.
		confirmed = v.equals(ok);
		dismiss();
		if (confirmed) {
			onOK();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs the base cleanup and any outside dismiss listener before deciding whether to call
		// onQuit.
		super.onDismiss(dialog);
		if (!confirmed) {
			onQuit();
		}
	}

	protected abstract void onOK();

	protected abstract void onQuit();
}
