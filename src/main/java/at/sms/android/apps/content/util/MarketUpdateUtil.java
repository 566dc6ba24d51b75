package at.sms.android.apps.content.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.service.MarketUpdateService;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;

import java.util.List;

public class MarketUpdateUtil {

	private static final Intent wakeIntent = new Intent(App.getContext(), MarketUpdateService.class);
	private static final PendingIntent wakePendingIntent = PendingIntent.getService(App.getContext(), 0, wakeIntent, 0);
	
	
	/**
	 * Retrieves the latest version code of a free package in Google Play.
	 * 
	 * @param username Gmail user name
	 * @param password Gmail password
	 * @param androidId Android ID
	 * @param packageName the package name 
	 * @return {@code int} the newest version code of a package in Google Play or -1 if it could not be determined or an error occurred
	 */
	public static int getMarketVersion(String username, String password, String androidId, String packageName) {
		// -1 is returned for any missing argument, failed query, paid app or package name
		// mismatch.
		int versionCode = -1;
		
		if (username == null || username.length() == 0 || password == null || password.length() == 0 || 
				androidId == null || androidId.length() == 0 || 
				packageName == null || packageName.length() == 0) {
			return versionCode;
		}
		
		MarketSession session = new MarketSession();
        session.getContext().setAndroidId(androidId);
        session.setOperator("", "23201");
        
        try
        {
            // A login failure is only logged; the query below still runs and fails or returns
            // nothing.
            session.login(username, password);
        }
        catch (Exception e)
        {
        	App.debug("Login in Gmail dummy account failed: " + e.toString());
        } 
        
        Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder()
        		.setStartIndex(0)
				.setEntriesCount(1)
				.setAppId(packageName)
				.setWithExtendedInfo(true)
				.build();
        
        List<Object> res;
        
        try
        {
        	res = session.queryApp(appsRequest);
        	if (res != null && res.size() > 0 && res.get(0) instanceof Market.AppsResponse)
        	{
        		Market.AppsResponse appsResponse = (Market.AppsResponse) res.get(0);
        		if (appsResponse.getAppCount() > 0) {
        			Market.App app = appsResponse.getApp(0);
        			// Only free apps count, and the returned package must equal the requested one
        			// exactly.
        			if (app.getPriceMicros() == 0 && packageName.equals(app.getPackageName())) {
        				versionCode = app.getVersionCode();
        			}
        		}
           	}
        }
        catch (Exception e)
        {
        	App.error("failed to get market updates", e);
        }
		return versionCode;
	}
	
	/**
	 * Schedules a repeating alarm that checks Google Play for new versions
	 */
	public static void startUpdateAlarm() {
		Context ctx = App.getContext();
		Preferences prefs = App.getPreferences(); 
		if (prefs.checkUpdates()) {
			// The resource value is in minutes and is converted to milliseconds.
			int updateInterval = ctx.getResources().getInteger(R.integer.market_update_interval) * 60 * 1000;
			// Counted from the last check, so a past trigger time makes the alarm fire as soon as
			// it is set.
			long triggerTime = prefs.getLastMarketUpdate() + updateInterval;
			AlarmManager mgr = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device; the check waits until the device is awake.
			mgr.setRepeating(AlarmManager.RTC, triggerTime, updateInterval, wakePendingIntent);
		}
	}
	
	public static void stopUpdateAlarm() {
		AlarmManager mgr = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
		// Works because the same static PendingIntent is used for both scheduling and cancelling.
		mgr.cancel(wakePendingIntent);
	}
}
