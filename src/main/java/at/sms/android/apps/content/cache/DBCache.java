/*
 * Keeps in memory the product groups, their categories and items, and item downloads stored
 * through content providers, and writes changes back. The constructor loads everything from the
 * database. The add methods merge incoming records into cached entries found by equals(), handing
 * on the stored row id so a later save updates that row instead of inserting a new one.
 * checkMissing then marks entries that no merge refreshed as deleted. save() writes groups first
 * so new groups get ids, then writes categories and items with group ids taken from those groups;
 * each list is guarded by its own lock.
 */
package at.sms.android.apps.content.cache;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.provider.GroupCategoriesProvider;
import at.sms.android.apps.content.provider.GroupItemsProvider;
import at.sms.android.apps.content.provider.ProductGroupsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DBCache {
	
	private Context context;
	
	private DBList<ProductGroup> groups = new DBList<ProductGroup>();
	/**
	 * Categories and items are keyed by the pair of group and value, so the same record under two
	 * groups makes two entries.
	 */
	private DBList<GroupValue<GroupCategory>> categories = new DBList<GroupValue<GroupCategory>>();
	private DBList<GroupValue<GroupItem>> items = new DBList<GroupValue<GroupItem>>();
	private DBList<ItemDownload> downloads = new DBList<ItemDownload>();
	
	public DBCache(Context context) {
		this.context = context;
		// The cache is filled here, so a new instance reflects the database at construction time.
		fillData();
	}
	
	/**
	 * Clears each list under its own lock, then reloads downloads directly and loads groups, with
	 * their categories and items, through the add methods. Loaded entries start with the updated
	 * flag cleared, which checkMissing relies on to spot rows the server no longer sends.
	 */
	private void fillData() {
		synchronized (this.groups) {
			this.groups.clear();
		}
		synchronized (this.categories) {
			this.categories.clear();
		}
		synchronized (this.items) {
			this.items.clear();
		}
		synchronized (this.downloads) {
			this.downloads.clear();
			this.downloads.addAll(ItemDownload.query(this.context));
		}

		// Categories and items are queried per group by its row id, so each is paired with the
		// group object it was stored under.
		for (ProductGroup group : ProductGroup.query(context))  {
			addGroup(group);
			
			for (GroupCategory category : GroupCategory.query(context, group.getId())) {
				addGroupCategory(group, category);
			}
			for (GroupItem item : GroupItem.query(context, group.getId())) {
				addGroupItem(group, item);
			}
		}
	}
	
	/**
	 * An equal cached group is replaced by the incoming one and takes its deleted flag; setData
	 * marks the entry updated for checkMissing. An unknown group is added with its own deleted
	 * flag.
	 */
	public void addGroup(ProductGroup group) {
		
		synchronized (this.groups) {
			DBEntry<ProductGroup> entry = this.groups.get(group);

			if (entry != null) {
				// The incoming group takes the stored row id so saveGroup updates that row.
				group.setId(entry.getData().getId());
				entry.setDeleted(group.isDeleted());
				entry.setData(group);
			} else {
				this.groups.add(group, group.isDeleted());
			}
		}
	}
	
	public void addGroupCategory(ProductGroup group, GroupCategory category) {

		long groupId = group.getId();
		// A category with no group id takes the group's id once the group has a row id; otherwise
		// save() fills it in after the groups are written.
		if (category.getGroupId() == 0 && groupId > 0) {
			category.setGroupId(groupId);
		}
		
		synchronized (this.categories) {
			// The lookup key is the group and the category together, per GroupValue.equals.
			GroupValue<GroupCategory> gv = new GroupValue<GroupCategory>(group, category);
			DBEntry<GroupValue<GroupCategory>> entry = this.categories.get(gv);
			
			if (entry != null) {
				// The incoming category inherits the cached row id, so save() updates that row. A
				// deleted entry's row is removed by save(), so a returning category is shown again
				// and inserted as a new row.
				if (entry.isDeleted()) {
					entry.setDeleted(false);
				} else {
					category.setId(entry.getData().getValue().getId());
				}
				entry.setData(gv);
			} else {
				// A new entry starts neither deleted nor updated; while its row id is 0,
				// checkMissing leaves it alone.
				this.categories.add(gv);
			}
		}
	}
	
	public void addGroupItem(ProductGroup group, GroupItem item) {
		long groupId = group.getId();
		if (item.getGroupId() == 0 && groupId > 0) {
			item.setGroupId(groupId);
		}
		
		synchronized (this.items) {
			GroupValue<GroupItem> gv = new GroupValue<GroupItem>(group, item);
			DBEntry<GroupValue<GroupItem>> entry = this.items.get(gv);
			
			if (entry != null) {
				// Same rule as for categories: only an entry that is not deleted hands on its row id.
				if (entry.isDeleted()) {
					entry.setDeleted(false);
				} else {
					item.setId(entry.getData().getValue().getId());
				}
				// Keeps the stored preview image when the preview URL is unchanged, so the
				// refreshed item does not lose it; a null or different URL keeps whatever image
				// the incoming item holds.
				String url = item.getPreviewImageUrl();
				if (url != null && url.equals(entry.getData().getValue().getPreviewImageUrl())) {
					item.setPreviewImage(entry.getData().getValue().getPreviewImage());
				}
				entry.setData(gv);
			} else {
				this.items.add(gv);
			}
		}
	}
	
	/**
	 * Returns the live groups of type 0 and 1 as one list: regular groups sorted by ascending
	 * sortorder, with newsflash groups, also sorted, inserted among them. Deleted groups and other
	 * types are left out.
	 */
	public List<ProductGroup> getGroups() {
		List<ProductGroup> ret = new ArrayList<ProductGroup>();
		List<ProductGroup> retNewsflash = new ArrayList<ProductGroup>();
		
		synchronized (this.groups) {
			for (DBEntry<ProductGroup> entry : this.groups.getEntries()) {
				if (!entry.isDeleted()) {
					ProductGroup group = entry.getData();
					// type 0: regular groups, type 1: newsflash groups
					if (group.getType() == 0) {
						ret.add(group);
					} else if (group.getType() == 1) {
						retNewsflash.add(group);
					}
				}
			}
		}
		Collections.sort(ret, new Comparator<ProductGroup>()
		{
			@Override
			public int compare(ProductGroup o1, ProductGroup o2)
			{
				return o1.getSortorder() - o2.getSortorder();
			}
		});
		Collections.sort(retNewsflash, new Comparator<ProductGroup>()
		{
			@Override
			public int compare(ProductGroup o1, ProductGroup o2)
			{
				return o1.getSortorder() - o2.getSortorder();
			}
		});

		JSONArray productPlacesArray = null;
		try {
			// If the stored places are missing or not a JSON array, the array stays null and every
			// newsflash group is placed after the preview rows.
			productPlacesArray = new JSONArray(App.getPreferences().getProductPlacesNewsflash());
		} catch (Exception e) {
		}
		
		// Newsflash groups go to the configured (1-based) places first,
		// the rest are inserted one after another following the preview rows.
		int i = 0;
		int j = 0;
		int previewRows = App.getPreferences().getPreviewRows();
		// Example with 2 preview rows, places [1,5], four regular groups and three newsflash
		// groups: the first goes to min(2, 4, 0) = 0, the second to min(2, 5, 4) = 2. The third,
		// with no place left, goes to 2 + 0 + 2 = 4 in a list of six. A configured place is
		// therefore never later than the preview rows.
		for (ProductGroup group : retNewsflash) {
			int pos = previewRows;
			if (productPlacesArray != null && productPlacesArray.length() > i) {
				pos = Math.min(pos, ret.size());
				try {
					// A place entry that is not an int leaves pos at the preview rows or the list
					// end, whichever is smaller.
					pos = Math.min(pos, productPlacesArray.getInt(i)-1);
				} catch (JSONException e) {
				}
				ret.add(pos, group);
				
				i++;
			} else {
				// i counts groups placed by configured places and j those placed here, so each
				// group follows the ones before it; the result is capped at the list end.
				pos = pos + j + i;
				pos = Math.min(pos, ret.size());
				
				ret.add(pos, group);
				j++;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the live categories paired with a group equal to the given one, sorted by ascending
	 * sortorder.
	 */
	public List<GroupCategory> getGroupCategories(ProductGroup group) {
		List<GroupCategory> ret = new ArrayList<GroupCategory>();
		
		synchronized (this.categories) {
			for (DBEntry<GroupValue<GroupCategory>> entry : this.categories.getEntries()) {
				if (!entry.isDeleted() && entry.getData().getGroup().equals(group)) {
					ret.add(entry.getData().getValue());
				}
			}
		}		
		Collections.sort(ret, new Comparator<GroupCategory>()
		{
			@Override
			public int compare(GroupCategory o1, GroupCategory o2)
			{
				return o1.getSortorder() - o2.getSortorder();
			}
		});
		
		return ret;
	}

	/**
	 * Unlike getGroupCategories, returns every cached category, deleted ones included, across all
	 * groups and in cache order.
	 */
	public List<GroupCategory> getCategories() {
		List<GroupCategory> categoryList = new ArrayList<GroupCategory>();

		synchronized (this.categories) {
			for (DBEntry<GroupValue<GroupCategory>> entry : this.categories.getEntries()) {
				categoryList.add(entry.getData().getValue());
			}
		}

		return categoryList;
	}

	/**
	 * Same filter and order as getGroupCategories, applied to items.
	 */
	public List<GroupItem> getGroupItems(ProductGroup group) {
		List<GroupItem> ret = new ArrayList<GroupItem>();
		
		synchronized (this.items) {
			for (DBEntry<GroupValue<GroupItem>> entry : this.items.getEntries()) {
				if (!entry.isDeleted() && entry.getData().getGroup().equals(group)) {
					ret.add(entry.getData().getValue());
				}
			}
		}		
		Collections.sort(ret, new Comparator<GroupItem>()
		{
			@Override
			public int compare(GroupItem o1, GroupItem o2)
			{
				return o1.getSortorder() - o2.getSortorder();
			}
		});
		
		return ret;
	}
	
	/**
	 * Matches on the item's itemId rather than its row id. Returns the first match, deleted
	 * entries included, or null if none.
	 */
	public ItemDownload getItemDownload(GroupItem item) {
		synchronized (this.downloads) {
			for (DBEntry<ItemDownload> download : this.downloads.getEntries()) {
				if (download.getData().getItemId() == item.getItemId()) {
					return download.getData();
				}
			}
		}
		return null;
	}
	
	/**
	 * An equal download has its data replaced, otherwise the download is appended; save() writes
	 * groups, categories and items only, so downloads stay in memory.
	 */
	public void addItemDownload(ItemDownload download) {
		synchronized (this.downloads) {
			this.downloads.add(download);
		}
			
	}
	
	/**
	 * The entry is matched by equals() on the item and keeps its original group and updated flag.
	 * The change is written to the database at once, while the items lock is held.
	 */
	public boolean updateItem(GroupItem item) {
		synchronized (this.items) {
			for (DBEntry<GroupValue<GroupItem>> entry : this.items.getEntries()) {
				if (!entry.isDeleted() && entry.getData().getValue().equals(item)) {
					GroupValue<GroupItem> gv = new GroupValue<GroupItem>(entry.getData().getGroup(), item);
					// A stored preview image is no server refresh, so the updated flag stays as it was.
					boolean updated = entry.isUpdated();
					entry.setData(gv);
					entry.setUpdated(updated);
					return saveGroupItem(entry);
				}
			}
		}
		
		// No live entry equals the item, so nothing is changed or written.
		return false;
	}
	
	/**
	 * Replaces the data of every live entry equal to the download; nothing is written to the
	 * database and an unknown download is ignored.
	 */
	public void updateDownload(ItemDownload download) {
		synchronized (this.downloads) {
			for (DBEntry<ItemDownload> entry : this.downloads.getEntries()) {
				if (!entry.isDeleted() && entry.getData().equals(download)) {
					entry.setData(download);
				}
			}
		}
	}
	
	/**
	 * Only applies to rows that already have a database id and were not refreshed through setData
	 * since the last check, which clears every updated flag. Call it after merging a full server
	 * list of this type, or current rows will be marked deleted.
	 */
	public void checkMissing(int type) {
		synchronized (this.groups) {
			for (DBEntry<ProductGroup> group : this.groups.getEntries()) {
				if (group.getData().getId() > 0 && !group.isUpdated() && group.getData().getType() == type) {
					group.setDeleted(true);
				}
				// The flag is cleared for every entry whatever its type, so after checkMissing(0)
				// entries of type 1 count as not refreshed until they are merged again.
				group.setUpdated(false);
			}
		}
		synchronized (this.categories) {
			for (DBEntry<GroupValue<GroupCategory>> category : this.categories.getEntries()) {
				if (category.getData().getValue().getId() > 0 && !category.isUpdated() && category.getData().getValue().getType() == type) {
					category.setDeleted(true);
				}
				category.setUpdated(false);
			}
		}
		synchronized (this.items) {
			for (DBEntry<GroupValue<GroupItem>> item : this.items.getEntries()) {
				if (item.getData().getValue().getId() > 0 && !item.isUpdated() && item.getData().getValue().getType() == type) {
					item.setDeleted(true);
				}
				item.setUpdated(false);
			}
		}
	}
	
	/**
	 * Writes every cached group, category and item. Returns true only if each write succeeded; a
	 * failed write does not stop the rest.
	 */
	public boolean save() {
		boolean success = true;
		
		List<DBEntry<ProductGroup>> groupsToSave = new ArrayList<DBEntry<ProductGroup>>();
		List<DBEntry<GroupValue<GroupCategory>>> categoriesToSave = new ArrayList<DBEntry<GroupValue<GroupCategory>>>();
		List<DBEntry<GroupValue<GroupItem>>> itemsToSave = new ArrayList<DBEntry<GroupValue<GroupItem>>>();
		
		// Entry lists are copied under each lock so the database writes run without holding it;
		// entries added meanwhile wait for the next save.
		synchronized (this.groups) {
			groupsToSave.addAll(this.groups.getEntries());
		}
		synchronized (this.categories) {
			categoriesToSave.addAll(this.categories.getEntries());
		}
		synchronized (this.items) {
			itemsToSave.addAll(this.items.getEntries());
		}
		
		for (DBEntry<ProductGroup> entry : groupsToSave) {
			if (!saveGroup(entry)) {
				success = false;
			}
		}
		
		// getGroups yields only live groups of type 0 or 1, now with ids from saveGroup. A
		// category or item whose group is not among them is marked deleted, so its stored row is
		// removed.
		List<ProductGroup> groupList = getGroups();
		for (DBEntry<GroupValue<GroupCategory>> entry : categoriesToSave) {
			boolean found = false;
			for (ProductGroup pg : groupList) {
				if (pg.equals(entry.getData().getGroup())) {
					// Copying the id here covers categories added before their group had a row id.
					entry.getData().getValue().setGroupId(pg.getId());
					found = true;
					break;
				}
			}
			if (!found) {
				entry.setDeleted(true);
			}
			if (!saveGroupCategory(entry)) {
				success = false;
			}
		}
		
		for (DBEntry<GroupValue<GroupItem>> entry : itemsToSave) {
			boolean found = false;
			for (ProductGroup pg : groupList) {
				if (pg.equals(entry.getData().getGroup())) {
					entry.getData().getValue().setGroupId(pg.getId());
					found = true;
					break;
				}
			}
			if (!found) {
				entry.setDeleted(true);
			}
			if (!saveGroupItem(entry)) {
				success = false;
			}
		}
		
		return success;
	}

	/**
	 * Groups are never removed from the database: a deleted entry is written with deleted set to
	 * 1. An existing id updates that row, where zero changed rows counts as failure; otherwise the
	 * row is inserted and the new id stored on the group.
	 */
	private boolean saveGroup(DBEntry<ProductGroup> entry) {
		boolean result = true;
		
		ContentValues values = new ContentValues();

		ProductGroup group = entry.getData();
		long id = group.getId();
		// The stored deleted column follows the entry's flag, which addGroup or checkMissing may
		// have changed since the group was loaded.
		group.setDeleted(entry.isDeleted());

		values.put("name", 			group.getName());
		values.put("url", 			group.getUrl());
		values.put("search_url", 		group.getSearchUrl());
		values.put("next_url", 		group.getNextUrl());
		values.put("class_id", 		Integer.valueOf(group.getClassId()));
		values.put("subtype_id", 		Integer.valueOf(group.getSubtypeId()));
		values.put("sortorder", 		Integer.valueOf(group.getSortorder()));
		values.put("deleted", 		Integer.valueOf(group.isDeleted() ? 1 : 0));
		values.put("type", 			Integer.valueOf(group.getType()));
		values.put("product_key",		group.getProductKey());
		
		if (id > 0) {
			Uri updateUri = ContentUris.withAppendedId(ProductGroupsProvider.ProductGroupColumns.getContentUri(), id);
        
			if (context.getContentResolver().update(updateUri, values, null, null) <= 0) {
				result = false;
			}
		} else {
			Uri uri = context.getContentResolver().insert(ProductGroupsProvider.ProductGroupColumns.getContentUri(), values);
			id = ContentUris.parseId(uri);
			if (id > 0) {
				entry.getData().setId(id);
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Deletes the row of a deleted entry; otherwise updates the row by id, or inserts it and
	 * stores the new id. Returns true when the provider reports a changed, deleted or inserted
	 * row.
	 */
	private boolean saveGroupCategory(DBEntry<GroupValue<GroupCategory>> entry) {
		boolean result;
		
		ContentValues values = new ContentValues();

		GroupCategory category = entry.getData().getValue();
		long id = category.getId();
    	// A deleted entry without an id was never stored, so it is skipped.
    	if (entry.isDeleted() && id <= 0) {
    		result = true;
    	} else if (entry.isDeleted()) {
			Uri deleteUri = ContentUris.withAppendedId(GroupCategoriesProvider.GroupCategoryColumns.getContentUri(), id);
			result = context.getContentResolver().delete(deleteUri, null, null) > 0;
		}  else {
			values.put("name", 			category.getName());
			values.put("category_id", 	category.getCategoryId());
			values.put("group_id", 		Long.valueOf(category.getGroupId()));
			values.put("url", 			category.getUrl());
			values.put("sortorder", 		Integer.valueOf(category.getSortorder()));
			values.put("main_category",	Integer.valueOf(category.isMainCategory() ? 1 : 0));
			values.put("highlighted", 	Integer.valueOf(category.isHighlighted() ? 1 : 0));
			values.put("hidden", 		Integer.valueOf(category.isHidden() ? 1 : 0));
			values.put("type", 			Integer.valueOf(category.getType()));
			
			if (id > 0) {
				Uri updateUri = ContentUris.withAppendedId(GroupCategoriesProvider.GroupCategoryColumns.getContentUri(), id);
				result = context.getContentResolver().update(updateUri, values, null, null) > 0;
			} else {
				Uri uri = context.getContentResolver().insert(GroupCategoriesProvider.GroupCategoryColumns.getContentUri(), values);
				id = ContentUris.parseId(uri);
				if (id > 0) {
					entry.getData().getValue().setId(id);
					result = true;
				} else {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Works like saveGroupCategory and also stores the preview image bytes, which addGroupItem and
	 * updateItem carry between versions of an item.
	 */
	private boolean saveGroupItem(DBEntry<GroupValue<GroupItem>> entry) {
		boolean result;
		
		ContentValues values = new ContentValues();

		GroupItem item = entry.getData().getValue();
		long id = item.getId();
		// Same rule as for categories: a deleted entry without a database id is skipped.
		if (entry.isDeleted() && id <= 0) {
			result = true;
		} else if (entry.isDeleted()) {
			Uri deleteUri = ContentUris.withAppendedId(GroupItemsProvider.GroupItemColumns.getContentUri(), id);
			result = context.getContentResolver().delete(deleteUri, null, null) > 0;
		}  else {
			values.put("item_id", 			Long.valueOf(item.getItemId()));
			values.put("group_id", 			Long.valueOf(item.getGroupId()));
			values.put("type", 				Integer.valueOf(item.getType()));
			values.put("name", 				item.getName());
			values.put("artist", 			item.getArtist());
			values.put("url", 				item.getUrl());
			values.put("preview_image_url", 	item.getPreviewImageUrl());
			values.put("preview_image", 		item.getPreviewImage());
			values.put("sortorder", 			Integer.valueOf(item.getSortorder()));
	
			if (id > 0) {
				Uri updateUri = ContentUris.withAppendedId(GroupItemsProvider.GroupItemColumns.getContentUri(), id);
				result = context.getContentResolver().update(updateUri, values, null, null) > 0;
			} else {
				Uri uri = context.getContentResolver().insert(GroupItemsProvider.GroupItemColumns.getContentUri(), values);
				id = ContentUris.parseId(uri);
				if (id > 0) {
					entry.getData().getValue().setId(id);
					result = true;
				} else {
					result = false;
				}
			}
		}
		
		return result;
	}

}
