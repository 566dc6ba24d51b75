/*
 * Holds one category row of a product group and loads a group's categories from the
 * group-categories content provider. query builds a group-scoped URI, walks the cursor in
 * ascending sortorder and copies each column into a new instance through the setters, so the URL
 * handling in setUrl also applies to loaded rows. The owning ProductGroup is fetched lazily on the
 * first getGroup call and kept, and equals falls back on that lookup when group ids alone can't
 * decide.
 */
package at.sms.android.apps.content.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.provider.GroupCategoriesProvider;
import at.sms.android.apps.content.util.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupCategory {

	private long id;
	private long groupId;
	private ProductGroup group;
	private String categoryId;
	private int type;
	private String name;
	private String url;
	private int sortorder;
	private boolean mainCategory;
	private boolean highlighted;
	private boolean hidden = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ProductGroup getGroup() {
		// Looks up the group only when none is set and groupId is positive; a null lookup result
		// leaves group null, so the query runs again on the next call.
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// The value is stored as returned by LinkUtil.format, so getUrl may not return exactly
		// what was passed in.
		this.url = LinkUtil.format(url);
	}

	public int getSortorder() {
		return sortorder;
	}

	public void setSortorder(int sortorder) {
		this.sortorder = sortorder;
	}

	public boolean isMainCategory() {
		return mainCategory;
	}

	public void setMainCategory(boolean mainCategory) {
		this.mainCategory = mainCategory;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public static List<GroupCategory> query(Context context, long groupId) {
		List<GroupCategory> result = new ArrayList<GroupCategory>();
		// The group id is appended to the group URI, and rows come back sorted by sortorder
		// ascending.
		Uri uri = ContentUris.withAppendedId(
				GroupCategoriesProvider.GroupCategoryColumns.getGroupUri(), groupId);
		Cursor c = context.getContentResolver()
				.query(uri, null, null, null, "sortorder");
		while (c.moveToNext()) {
			GroupCategory category = new GroupCategory();
			category.setId(c.getLong(c
					.getColumnIndexOrThrow("_id")));
			category.setType(c.getInt(c
					.getColumnIndexOrThrow("type")));
			category.setName(c.getString(c
					.getColumnIndexOrThrow("name")));
			category.setCategoryId(c.getString(c
					.getColumnIndexOrThrow("category_id")));
			category.setGroupId(c.getLong(c
					.getColumnIndexOrThrow("group_id")));
			category.setUrl(c.getString(c
					.getColumnIndexOrThrow("url")));
			category.setSortorder(c.getInt(c
					.getColumnIndexOrThrow("sortorder")));
			// Flags are stored as integers and only 1 reads as true, so 0 or any other value gives
			// false.
			category.setMainCategory(c.getInt(c
					.getColumnIndexOrThrow("main_category")) == 1);
			category.setHighlighted(c.getInt(c
					.getColumnIndexOrThrow("highlighted")) == 1);
			category.setHidden(c.getInt(c
					.getColumnIndexOrThrow("hidden")) == 1);
			result.add(category);
		}
		c.close();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof GroupCategory) {
			GroupCategory cat = (GroupCategory) o;
			if (TextUtils.equals(cat.getCategoryId(), getCategoryId())
					&& type == cat.getType()) {
				// Example: categoryId "a" and type 2 on both, with groupId 7 on both, returns true
				// without a query; if this groupId is 0, the check falls through to comparing the
				// resolved ProductGroup objects.
				if (getGroupId() > 0 && getGroupId() == cat.getGroupId()) {
					return true;
				}
				ProductGroup g = getGroup();
				if (g != null && g.equals(cat.getGroup())) {
					return true;
				}
			}
		}
		return false;
	}

}
