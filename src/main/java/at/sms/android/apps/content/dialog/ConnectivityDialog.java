/*
 * A dialog built from the connectivity_dialog layout and title whose ok button does nothing but
 * dismiss it; the caller decides when to show it.
 */
package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.view.View;

import at.sms.android.apps.content.R;

public class ConnectivityDialog extends BaseDialog {

	public ConnectivityDialog(Context context) {
		super(context);
		setContentView(R.layout.connectivity_dialog);
		setTitle(R.string.connectivity_dialog_title);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
