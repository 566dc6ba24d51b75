package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import at.sms.android.apps.content.R;

/**
 * Dismissing always calls onQuit from onDismiss. Clicking OK therefore runs onQuit during
 * dismiss(), before onOK. Subclasses must tolerate both being called.
 */
public abstract class RoamingDialog extends BaseDialog implements View.OnClickListener {

	private Button ok;
	private Button quit;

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
		dismiss();
		if (v.equals(ok)) {
			onOK();
		} else if (v.equals(quit)) {
			onQuit();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		onQuit();
	}

	protected abstract void onOK();

	protected abstract void onQuit();
}
