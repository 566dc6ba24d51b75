/*
 * Stand-in for the store client's message classes: an apps request built with its builder, the
 * response and its apps. Only the members the app calls.
 */
package com.gc.android.market.api.model;

import java.util.List;

public final class Market {

	public static final class AppsRequest {
		private int startIndex;
		private int entriesCount;
		private String appId;
		private boolean withExtendedInfo;

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getAppId() {
			return appId;
		}

		public int getEntriesCount() {
			return entriesCount;
		}

		public static final class Builder {
			private final AppsRequest request = new AppsRequest();

			public Builder setStartIndex(int startIndex) {
				request.startIndex = startIndex;
				return this;
			}

			public Builder setEntriesCount(int entriesCount) {
				request.entriesCount = entriesCount;
				return this;
			}

			public Builder setAppId(String appId) {
				request.appId = appId;
				return this;
			}

			public Builder setWithExtendedInfo(boolean withExtendedInfo) {
				request.withExtendedInfo = withExtendedInfo;
				return this;
			}

			/**
			 * build hands back the builder's own request, so a setter called after build still
			 * changes that request; a protobuf-generated builder, as the store client uses, never
			 * changes a message already built.
			 */
			public AppsRequest build() {
				return request;
			}
		}
	}

	public static final class AppsResponse {
		private final List<App> apps;

		public AppsResponse(List<App> apps) {
			this.apps = apps;
		}

		public int getAppCount() {
			return apps.size();
		}

		public App getApp(int index) {
			return apps.get(index);
		}
	}

	public static final class App {
		private final String packageName;
		private final int versionCode;
		private final long priceMicros;

		public App(String packageName, int versionCode, long priceMicros) {
			this.packageName = packageName;
			this.versionCode = versionCode;
			this.priceMicros = priceMicros;
		}

		public String getPackageName() {
			return packageName;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public long getPriceMicros() {
			return priceMicros;
		}
	}
}
