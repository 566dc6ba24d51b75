/*
 * Stand-in for the app store client (com.gc.android.market.api); the store and its sign-in can't
 * be had here. It answers version queries from a catalogue of package, version code and price that
 * a test or a try fills through publish; it knows no app until then. Only the members the app calls.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketSession {

	private static final Map<String, Market.App> catalogue = new HashMap<String, Market.App>();

	private final RequestContext context = new RequestContext();
	private boolean loggedIn = false;

	public static synchronized void publish(String packageName, int versionCode, long priceMicros) {
		catalogue.put(packageName, new Market.App(packageName, versionCode, priceMicros));
	}

	public static synchronized void clearCatalogue() {
		catalogue.clear();
	}

	public RequestContext getContext() {
		return context;
	}

	public void setOperator(String alpha, String numeric) {
		context.operatorAlpha = alpha;
		context.operatorNumeric = numeric;
	}

	public void login(String user, String password) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			throw new IllegalArgumentException("empty credentials");
		}
		loggedIn = true;
	}

	public List<Object> queryApp(Market.AppsRequest request) {
		if (!loggedIn || context.androidId == null) {
			throw new IllegalStateException("not logged in");
		}
		List<Market.App> apps = new ArrayList<Market.App>();
		synchronized (MarketSession.class) {
			Market.App app = catalogue.get(request.getAppId());
			if (app != null && request.getEntriesCount() > 0) {
				apps.add(app);
			}
		}
		List<Object> responses = new ArrayList<Object>();
		responses.add(new Market.AppsResponse(apps));
		return responses;
	}

	public static class RequestContext {
		private String androidId;
		private String operatorAlpha;
		private String operatorNumeric;

		public void setAndroidId(String androidId) {
			this.androidId = androidId;
		}
	}
}
