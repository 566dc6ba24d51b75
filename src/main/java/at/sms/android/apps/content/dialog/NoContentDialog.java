/*
 * A dialog built from the no_content_dialog layout and title whose ok button only dismisses it.
 */
package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.view.View;

import at.sms.android.apps.content.R;

public class NoContentDialog extends BaseDialog {

	public NoContentDialog(Context context) {
		super(context);
		setContentView(R.layout.no_content_dialog);
		setTitle(R.string.no_content_dialog_title);

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
