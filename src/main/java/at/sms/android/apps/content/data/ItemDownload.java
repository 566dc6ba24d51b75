/*
 * Tracks one download of a group item: where it came from, where the file was saved, its package
 * name and its status. It persists through the item-downloads content provider. save inserts or
 * updates depending on whether an id has been assigned, and the static queries rebuild instances
 * through getDownloadFromCursor from all rows, from one group's rows or from a single item's row.
 * The version helpers compare the installed package, the downloaded archive and the stored market
 * version to decide whether an update exists. The owning group is fetched lazily and kept.
 */
package at.sms.android.apps.content.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.provider.ItemDownloadsProvider;
import at.sms.android.apps.content.util.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class ItemDownload {

	/**
	 * Standard MIME type for Android package archives (APK files).
	 */
	public static final String APK_TYPE = "application/vnd.android.package-archive";

	private long id;
	/**
	 * The list queries sort on this value, newest first.
	 */
	private long time;
	private long itemId;
	private long groupId;
	private ProductGroup group;

	private String name;
	private String artist;
	private String downloadUrl;
	private String downloadPath;
	private String packageName;
	private String detailUrl;

	private String shareUrl;
	private String previewImageUrl;
	private byte[] previewImage;
	private String mimeType;

	/**
	 * save writes failed and completed as 1 or 0, and getDownloadFromCursor reads them back as
	 * true only when the value is exactly 1.
	 */
	private boolean failed = false;
	private boolean completed = false;
	/**
	 * Defaults to -1, the same value the version helpers return when a version can't be read.
	 */
	private int marketVersion = -1;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public ProductGroup getGroup() {
		// Queries only when no group is held and groupId is positive; a null result is not kept,
		// so the lookup is retried on the next call.
		if (group == null && groupId > 0) {
			group = ProductGroup.query(App.getContext(), groupId);
		}
		return group;
	}

	public void setGroup(ProductGroup group) {
		this.group = group;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = LinkUtil.format(downloadUrl);
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = LinkUtil.format(detailUrl);
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = LinkUtil.format(shareUrl);
	}

	public String getPreviewImageUrl() {
		return previewImageUrl;
	}

	public void setPreviewImageUrl(String previewImageUrl) {
		this.previewImageUrl = LinkUtil.format(previewImageUrl);
	}

	public byte[] getPreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(byte[] previewImage) {
		this.previewImage = previewImage;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getMarketVersion() {
		return marketVersion;
	}

	public void setMarketVersion(int marketVersion) {
		this.marketVersion = marketVersion;
	}

	/**
	 * Every field is written, nulls included, so an update overwrites all stored columns with this
	 * object's current state.
	 */
	public long save(Context context) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("item_id", itemId);
		values.put("group_id", groupId);
		values.put("name", name);
		values.put("artist", artist);
		values.put("download_url", downloadUrl);
		values.put("download_path", downloadPath);
		values.put("package_name", packageName);
		values.put("detail_url", detailUrl);
		values.put("share_url", shareUrl);
		values.put("preview_image_url", previewImageUrl);
		values.put("preview_image", previewImage);
		values.put("mime_type", mimeType);
		values.put("failed", failed ? 1 : 0);
		values.put("completed", completed ? 1 : 0);
		values.put("market_version", marketVersion);

		// Example: a new download has id 0, so it is inserted and the id parsed from the returned
		// URI, say 12, is kept; a second save then updates row 12 instead of adding another row.
		if (id > 0) {
			Uri updateUri = ContentUris
					.withAppendedId(ItemDownloadsProvider.ItemDownloadColumns.getContentUri(), id);
			context.getContentResolver().update(updateUri, values, null, null);
		} else {
			Uri uri = context.getContentResolver().insert(
					ItemDownloadsProvider.ItemDownloadColumns.getContentUri(), values);
			this.id = ContentUris.parseId(uri);
		}
		return id;
	}

	public static ItemDownload queryItem(Context context, long itemId) {
		ItemDownload result = null;
		Uri uri = ContentUris.withAppendedId(
				ItemDownloadsProvider.ItemDownloadColumns.getItemUri(), itemId);
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				null);
		// Only the first row for the item id is read; the result is null when the provider returns
		// no rows.
		if (c.moveToNext()) {
			result = getDownloadFromCursor(c);
		}
		c.close();
		return result;
	}

	public static List<ItemDownload> query(Context context) {
		List<ItemDownload> result = new ArrayList<ItemDownload>();
		Cursor c = context.getContentResolver().query(
				ItemDownloadsProvider.ItemDownloadColumns.getContentUri(), null, null, null,
				"time DESC");
		while (c.moveToNext()) {
			ItemDownload item = getDownloadFromCursor(c);
			result.add(item);
		}
		c.close();
		return result;
	}

	public static List<ItemDownload> query(Context context, long groupId) {
		List<ItemDownload> result = new ArrayList<ItemDownload>();
		Uri uri = ContentUris.withAppendedId(
				ItemDownloadsProvider.ItemDownloadColumns.getGroupUri(), groupId);
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				"time DESC");
		while (c.moveToNext()) {
			ItemDownload item = getDownloadFromCursor(c);
			result.add(item);
		}
		c.close();
		return result;
	}

	/**
	 * Maps the current cursor row. Every listed column must be present, or getColumnIndexOrThrow
	 * throws IllegalArgumentException; the method returns null only for a null cursor.
	 */
	private static ItemDownload getDownloadFromCursor(Cursor c) {
		ItemDownload item = null;
		if (c != null) {
			item = new ItemDownload();
			item.setId(c.getLong(c
					.getColumnIndexOrThrow("_id")));
			item.setTime(c.getLong(c
					.getColumnIndexOrThrow("time")));
			item.setItemId(c.getLong(c
					.getColumnIndexOrThrow("item_id")));
			item.setGroupId(c.getLong(c
					.getColumnIndexOrThrow("group_id")));
			item.setName(c.getString(c
					.getColumnIndexOrThrow("name")));
			item.setArtist(c.getString(c
					.getColumnIndexOrThrow("artist")));
			item.setDownloadUrl(c.getString(c
					.getColumnIndexOrThrow("download_url")));
			item.setDownloadPath(c.getString(c
					.getColumnIndexOrThrow("download_path")));
			item.setPackageName(c.getString(c
					.getColumnIndexOrThrow("package_name")));
			item.setDetailUrl(c.getString(c
					.getColumnIndexOrThrow("detail_url")));
			item.setShareUrl(c.getString(c
					.getColumnIndexOrThrow("share_url")));
			item.setPreviewImageUrl(c.getString(c
					.getColumnIndexOrThrow("preview_image_url")));
			item.setPreviewImage(c.getBlob(c
					.getColumnIndexOrThrow("preview_image")));
			item.setMimeType(c.getString(c
					.getColumnIndexOrThrow("mime_type")));
			item.setFailed(c.getInt(c
					.getColumnIndexOrThrow("failed")) == 1);
			item.setCompleted(c.getInt(c
					.getColumnIndexOrThrow("completed")) == 1);
			item.setMarketVersion(c.getInt(c
					.getColumnIndexOrThrow("market_version")));
		}
		return item;
	}

	/**
	 * Asks PackageManager for the versionCode of the installed package named by packageName. If
	 * the package isn't installed, the NameNotFoundException is caught and -1 is returned, as it
	 * is for any other exception.
	 */
	public int getInstalledVersion(Context context) {
		int ret = -1;
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = getPackageName();
			PackageInfo pi = pm.getPackageInfo(packageName,
					PackageManager.GET_META_DATA);
			ret = pi.versionCode;
		} catch (Exception e) {
			// ignore
		}
		return ret;
	}

	/**
	 * Reads versionCode from the archive file at downloadPath. getPackageArchiveInfo returns null
	 * for a file it can't parse, and the exception that follows inside the try leaves the result
	 * at -1.
	 */
	public int getVersion(Context context) {
		int ret = -1;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(getDownloadPath(),
					PackageManager.GET_META_DATA);
			ret = pi.versionCode;
		} catch (Exception e) {
			// ignore
		}
		return ret;
	}

	/**
	 * Returns false when the package isn't installed. When it is installed, returns true if either
	 * the market version or the downloaded archive's version is higher than the installed one.
	 * Example: installed 3, market -1, archive 4 gives true; installed 3, market 3, archive 3
	 * gives false.
	 */
	public boolean isUpdate(Context context) {
		boolean result = true;
		int installedVersion = getInstalledVersion(context);
		int marketVersion = getMarketVersion();

		if (installedVersion != -1) {
			// Because the || short-circuits, the archive file is parsed only when the market
			// version alone doesn't show an update.
			if (marketVersion > installedVersion
					|| getVersion(context) > installedVersion) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * True only when the package is installed and the market version is higher than the
	 * installed one; the updates-only list shows exactly these downloads.
	 */
	public boolean hasMarketUpdate(Context context) {
		int installedVersion = getInstalledVersion(context);
		return installedVersion != -1 && marketVersion > installedVersion;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof ItemDownload) {
			ItemDownload it = (ItemDownload) o;
			// Two downloads of item 9 in group 5 are equal even if their ids, paths or status
			// differ; with groupId 0, they are compared through their resolved ProductGroup
			// objects.
			if (it.getItemId() == getItemId()) {
				if (getGroupId() > 0 && getGroupId() == it.getGroupId()) {
					return true;
				}
				ProductGroup g = getGroup();
				if (g != null && g.equals(it.getGroup())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Built from itemId, which equal downloads always share.
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(itemId).hashCode();
	}

}
