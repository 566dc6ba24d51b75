/*
 * Binds both buttons of the error layout to one click handler, which subclasses extend only
 * through onRetry.
 */
package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import at.sms.android.apps.content.R;

/**
 * Tells that the content could not be updated; retry dismisses and calls onRetry, close only
 * dismisses.
 */
public abstract class ContentUpdateErrorDialog extends BaseDialog implements View.OnClickListener {

	private Button retry;
	private Button close;

	public ContentUpdateErrorDialog(Context context) {
		super(context);
		setContentView(R.layout.content_update_error_dialog);
		setTitle(R.string.content_update_error_dialog_title);

		retry = (Button) findViewById(R.id.retry);
		close = (Button) findViewById(R.id.close);

		retry.setOnClickListener(this);
		close.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissal comes first for either button, so onRetry runs with this dialog already closed
		// and may show it again.
		dismiss();
		if (v.equals(retry)) {
			onRetry();
		}
	}

	public abstract void onRetry();
}
