/*
 * Builds the settings screen from an XML resource and appends one entry for each
 * LinkPreference.query result, each of which opens WebActivity with that link. The options menu
 * leads to HomeActivity or DownloadsActivity. On stop, the alarms for content notifications and
 * market update checks are started or stopped to match the two checkboxes, so any change takes
 * effect whenever the screen leaves view.
 */
package at.sms.android.apps.content.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.LinkPreference;
import at.sms.android.apps.content.util.ContentNotificationUtil;
import at.sms.android.apps.content.util.LinkUtil;
import at.sms.android.apps.content.util.MarketUpdateUtil;

import java.util.List;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	private CheckBoxPreference notificationsEnabled;
	private CheckBoxPreference updatesEnabled;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Both keys must name checkbox entries in R.xml.preferences, because onStop reads them
		// without a null check.
		notificationsEnabled = (CheckBoxPreference) findPreference("notifications_enabled");
		updatesEnabled = (CheckBoxPreference) findPreference("updates_enabled");

		List<LinkPreference> linkPrefs = LinkPreference.query(this);
		for (LinkPreference link : linkPrefs) {
			Preference pref = new Preference(this);
			// Without a title, the link text becomes the title and there is no summary; with a
			// title, the text becomes the summary.
			if (link.getTitle() == null) {
				pref.setTitle(link.getText());
			} else {
				pref.setTitle(link.getTitle());
				pref.setSummary(link.getText());
			}
			Intent intent = new Intent(this, WebActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			// Read back after setting, so WebActivity gets whichever string became the title.
			intent.putExtra(WebActivity.INTENT_EXTRA_TITLE, pref.getTitle());
			intent.putExtra(WebActivity.INTENT_EXTRA_URL, LinkUtil.getLink(0, link.getLink()));
			pref.setIntent(intent);
			getPreferenceScreen().addPreference(pref);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_options, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem downloads = menu.findItem(R.id.downloads);
		if (downloads != null) {
			downloads.setEnabled(DownloadsActivity.isEnabled(this));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.home:
				goHome();
				break;
			case R.id.downloads:
				startActivity(new Intent(this, DownloadsActivity.class));
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void goHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP finishes any activities above an existing HomeActivity in the task instead of
		// stacking a new one on top of settings.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, so the alarms are set again even when a checkbox did not change.
		if (notificationsEnabled.isChecked()) {
			ContentNotificationUtil.startAlarmManager();
		} else {
			ContentNotificationUtil.stopAlarmManager();
		}
		if (updatesEnabled.isChecked()) {
			MarketUpdateUtil.startUpdateAlarm();
		} else {
			MarketUpdateUtil.stopUpdateAlarm();
		}
	}
}
