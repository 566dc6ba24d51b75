/*
 * Models one item in a product group, either content or a newsflash per the type constants, and
 * reads a group's items from the group-items content provider. query copies each cursor row
 * through the setters in ascending sortorder, so setter rules apply to loaded data: an empty
 * artist becomes null and URLs pass through LinkUtil.format. The owning group is resolved lazily
 * via ProductGroup.query and kept; equals and hashCode key on itemId and type, with group identity
 * deciding the rest.
 */
package at.sms.android.apps.content.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.provider.GroupItemsProvider;
import at.sms.android.apps.content.util.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupItem {

	/**
	 * Values for the type field; equals treats the same itemId with different types as different
	 * items.
	 */
	public static final int ITEM_TYPE_CONTENT = 0;
	public static final int ITEM_TYPE_NEWSFLASH = 1;

	private long id;
	private long itemId;
	private long groupId;
	private ProductGroup group;
	private String categoryId;
	private int type;
	private String name;
	private String artist;

	private String url;

	private String previewImageUrl;
	private byte[] previewImage;

	private int sortorder;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		// An empty string is turned into null, so callers need only a null check; null itself
		// passes through unchanged.
		this.artist = "".equals(artist) ? null : artist;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = LinkUtil.format(url);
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

	public int getSortorder() {
		return sortorder;
	}

	public void setSortorder(int sortorder) {
		this.sortorder = sortorder;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public static List<GroupItem> query(Context context, long groupId) {
		List<GroupItem> result = new ArrayList<GroupItem>();
		Uri uri = ContentUris.withAppendedId(
				GroupItemsProvider.GroupItemColumns.getGroupUri(), groupId);
		Cursor c = context.getContentResolver()
				.query(uri, null, null, null, "sortorder");
		while (c.moveToNext()) {
			GroupItem item = new GroupItem();
			item.setId(c.getLong(c
					.getColumnIndexOrThrow("_id")));
			item.setItemId(c.getLong(c
					.getColumnIndexOrThrow("item_id")));
			item.setType(c.getInt(c
					.getColumnIndexOrThrow("type")));
			item.setGroupId(c.getLong(c
					.getColumnIndexOrThrow("group_id")));
			item.setName(c.getString(c
					.getColumnIndexOrThrow("name")));
			item.setArtist(c.getString(c
					.getColumnIndexOrThrow("artist")));
			item.setUrl(c.getString(c
					.getColumnIndexOrThrow("url")));
			item.setPreviewImageUrl(c.getString(c
					.getColumnIndexOrThrow("preview_image_url")));
			item.setPreviewImage(c.getBlob(c
					.getColumnIndexOrThrow("preview_image")));
			item.setSortorder(c.getInt(c
					.getColumnIndexOrThrow("sortorder")));
			// category_id is read defensively: getColumnIndexOrThrow throws
			// IllegalArgumentException when the column is absent, the catch swallows it, and
			// categoryId stays null. The other columns have no such guard, and a missing one
			// aborts the whole query.
			try {
				item.setCategoryId(c.getString(c
						.getColumnIndexOrThrow("category_id")));
			} catch (Exception e) {
				// ignore
			}
			result.add(item);
		}
		c.close();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof GroupItem) {
			GroupItem it = (GroupItem) o;
			if (it.getItemId() == getItemId() && it.getType() == type) {
				// Example: two items with itemId 40, type ITEM_TYPE_NEWSFLASH and groupId 3 are
				// equal at once; with groupId 0 they are equal only if both resolve to equal
				// non-null ProductGroup objects.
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
	 * Built from itemId and type, which equal items always share.
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(itemId).hashCode() * 31 + type;
	}

}
