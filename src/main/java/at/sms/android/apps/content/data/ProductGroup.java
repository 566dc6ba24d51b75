/*
 * Holds one product group row read through the product groups content provider, with static
 * lookups that turn provider rows into instances. Each query method asks the ContentResolver for
 * one URI: all groups ordered by sortorder, one group by class and subtype path segments, one
 * group by row id, or the downloads URI. It maps each row with getGroupFromCursor and closes the
 * cursor before returning. Equality and hashing use only class id, subtype id and type, so two
 * rows with different ids but the same triple count as the same key in sets and maps.
 */
package at.sms.android.apps.content.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import at.sms.android.apps.content.provider.ProductGroupsProvider;
import at.sms.android.apps.content.util.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductGroup {
	
	private long		id;
	private int			type;
	private String		name;
	private String		url;
	private String		searchUrl;
	private String		nextUrl;
	private String		productKey;
	private int			classId;
	private int			subtypeId;
	private int			sortorder;
	private boolean		deleted = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public String getNextUrl() {
		return nextUrl;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	/**
	 * The value is passed through LinkUtil.format before it is stored, so getNextUrl returns the
	 * formatted link, not the raw column text.
	 */
	public void setNextUrl(String nextUrl) {
		this.nextUrl = LinkUtil.format(nextUrl);
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public int getSubtypeId() {
		return subtypeId;
	}

	public void setSubtypeId(int subtypeId) {
		this.subtypeId = subtypeId;
	}

	public int getSortorder() {
		return sortorder;
	}

	public void setSortorder(int sortorder) {
		this.sortorder = sortorder;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Returns every group the provider yields, ordered by the sortorder column; an empty table
	 * gives an empty list, not null.
	 */
	public static List<ProductGroup> query(Context context) {
		List<ProductGroup> result = new ArrayList<ProductGroup>();
		Cursor c = context.getContentResolver().query(ProductGroupsProvider.ProductGroupColumns.getContentUri(), null, null, null, "sortorder");
		while (c.moveToNext()) {
			ProductGroup group = getGroupFromCursor(c);
			result.add(group);
		}
		c.close();
		return result;
	}
	
	/**
	 * The URI is the base content URI with classId and then subtypeId appended as path segments,
	 * e.g. classId 4 and subtypeId 2 give base/4/2. Only the first row is used, and null is
	 * returned when no row matches.
	 */
	public static ProductGroup query(Context context, int classId, int subtypeId) {
		ProductGroup result = null;
		Uri uri = ContentUris.appendId(
							ContentUris.appendId(ProductGroupsProvider.ProductGroupColumns.getContentUri().buildUpon(), classId),
							subtypeId)
							.build();
		Cursor c = context.getContentResolver().query(uri, null, null, null, "sortorder");
		if (c.moveToNext()) {
			result = getGroupFromCursor(c);
		}
		c.close();
		return result;
	}
	
	/**
	 * Looks a group up by row id appended to the base URI; returns null when the provider yields
	 * no row.
	 */
	public static ProductGroup query(Context context, long groupId) {
		ProductGroup result = null;
		Uri uri = ContentUris.withAppendedId(ProductGroupsProvider.ProductGroupColumns.getContentUri(), groupId);
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c.moveToNext()) {
			result = getGroupFromCursor(c);
		}
		c.close();
		return result;
	}
	
	/**
	 * Reads from the downloads URI with no sort order, so rows come in whatever order the provider
	 * returns.
	 */
	public static List<ProductGroup> queryDownload(Context context) {
		List<ProductGroup> result = new ArrayList<ProductGroup>();
		Cursor c = context.getContentResolver().query(ProductGroupsProvider.ProductGroupColumns.getDownloadsUri(), null, null, null, null);
		while (c.moveToNext()) {
			ProductGroup group = getGroupFromCursor(c);
			result.add(group);
		}
		c.close();
		return result;
	}
	
	/**
	 * Columns are looked up by name, so getColumnIndexOrThrow throws IllegalArgumentException if
	 * the provider omits any of them. The cursor must already be positioned on a row.
	 */
	private static ProductGroup getGroupFromCursor(Cursor c) {
		ProductGroup group = null;
		if (c != null) {
			group = new ProductGroup();
			group.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
			group.setType(c.getInt(c.getColumnIndexOrThrow("type")));
			group.setName(c.getString(c.getColumnIndexOrThrow("name")));
			group.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
			group.setSearchUrl(c.getString(c.getColumnIndexOrThrow("search_url")));
			group.setNextUrl(c.getString(c.getColumnIndexOrThrow("next_url")));
			group.setClassId(c.getInt(c.getColumnIndexOrThrow("class_id")));
			group.setSubtypeId(c.getInt(c.getColumnIndexOrThrow("subtype_id")));
			group.setSortorder(c.getInt(c.getColumnIndexOrThrow("sortorder")));
			// Only a stored value of exactly 1 reads as deleted; 0, 2 or any other integer reads
			// as not deleted.
			group.setDeleted(c.getInt(c.getColumnIndexOrThrow("deleted")) == 1);
			group.setProductKey(c.getString(c.getColumnIndexOrThrow("product_key")));
		}
		return group;
	}
	
	/**
	 * Compares class id, subtype id and type only; hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof ProductGroup) {
			ProductGroup pg = (ProductGroup) o;
			if (pg.getClassId() == this.getClassId() && 
					pg.getSubtypeId() == this.getSubtypeId() &&
					this.type == pg.getType()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields equals compares, so equal groups always share a hash.
		// Example: classId 2, subtypeId 3, type 1 gives (2*31+3)*31+1 = 2016. Large values wrap
		// around silently in int arithmetic.
		return (classId * 31 + subtypeId) * 31 + type;
	}
}
