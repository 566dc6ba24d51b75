/*
 * Offers to open a store page for this app's own package. Next tries each URL pattern from
 * package_download_urls, with "$pname" replaced by base_package_name, until one activity starts.
 * Either button dismisses the dialog.
 */
package at.sms.android.apps.content.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.sms.android.apps.content.R;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {
	private TextView	text;
	private Button		next;
	private Button		cancel;

	public UpdateDialog(Context context) {
		super(context);
		setContentView(R.layout.update_dialog);
		setTitle(R.string.update_dialog_title);

		text = (TextView) findViewById(R.id.text);
		// The application name is formatted into the update_dialog_text string resource.
		text.setText(getContext().getString(R.string.update_dialog_text, getContext().getString(R.string.application_name)));
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(next)) {
			showMarket();
		}
		dismiss();
	}

	/**
	 * Patterns are tried in resource order and the loop breaks after the first successful start;
	 * if none start, nothing is shown and the dialog still closes.
	 */
	private void showMarket() {
		Resources r = getContext().getResources();
		String[] urlArray = r.getStringArray(R.array.package_download_urls);
		for (String url : urlArray) {
			try {
				url = url.replace("$pname", getContext().getString(R.string.base_package_name));
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(i);
			} catch (Exception e) {
				continue;
			}
			break;
		}
	}
}
