/*
 * Exercises DBCache's merge rules through context(): added groups are matched to stored rows, and
 * groups, items and categories left out of a merge disappear from memory and from a fresh cache.
 * It also checks how getGroups places newsflash groups among the normal ones. A merge here is a
 * set of addGroup, item and category adds, then checkMissing(0) and save. Most checks are repeated
 * on a new DBCache, so the stored state is compared against the in-memory one.
 */
package at.sms.android.apps.content.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.ProductGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The cache rules that the home list rests on. */
public class DBCacheTest extends TestSupport {

	/**
	 * Builds a group whose url equals its name and whose other urls are empty; tests vary classId,
	 * type and sortorder and keep subtypeId at 1.
	 */
	private static ProductGroup group(String name, int classId, int type, int sortorder) {
		ProductGroup group = new ProductGroup();
		group.setName(name);
		group.setClassId(classId);
		group.setSubtypeId(1);
		group.setType(type);
		group.setSortorder(sortorder);
		group.setUrl(name);
		group.setNextUrl("");
		group.setSearchUrl("");
		return group;
	}

	private static List<String> names(List<ProductGroup> groups) {
		List<String> names = new ArrayList<String>();
		for (ProductGroup group : groups) {
			names.add(group.getName());
		}
		return names;
	}

	@Test
	public void equalGroupKeepsItsRowAndMissingOnesAreDeleted() {
		DBCache cache = new DBCache(context());
		ProductGroup music = group("Music", 1, 0, 0);
		cache.addGroup(music);
		cache.addGroup(group("Tones", 2, 0, 1));
		assertTrue(cache.save());
		// The id is read after save, which is when the stored row has given it a positive value.
		long id = music.getId();
		assertTrue(id > 0);

		DBCache reloaded = new DBCache(context());
		// Differs from the stored Music only in its name, yet addGroup gives it the stored row's
		// id, so the match does not depend on the name.
		ProductGroup renamed = group("Music renamed", 1, 0, 0);
		reloaded.addGroup(renamed);
		assertEquals(id, renamed.getId());
		// Tones is not added to this cache, so after checkMissing only the renamed group is
		// listed. A fresh cache lists the same, while ProductGroup.query still counts two rows.
		reloaded.checkMissing(0);
		assertEquals(List.of("Music renamed"), names(reloaded.getGroups()));
		assertTrue(reloaded.save());
		assertEquals(2, ProductGroup.query(context()).size());
		assertEquals(List.of("Music renamed"), names(new DBCache(context()).getGroups()));
	}

	/**
	 * The item id doubles as its sort order and name suffix; item 2, for example, becomes Song 2
	 * with sortorder 2.
	 */
	private static void addItem(DBCache cache, ProductGroup group, long itemId) {
		GroupItem item = new GroupItem();
		item.setGroup(group);
		item.setItemId(itemId);
		item.setName("Song " + itemId);
		item.setUrl("");
		item.setSortorder((int) itemId);
		item.setPreviewImageUrl("");
		cache.addGroupItem(group, item);
	}

	/** A full merge sends Music with two items and a category, and Tones with one item. */
	private static void merge(DBCache cache, boolean full) {
		ProductGroup music = group("Music", 1, 0, 0);
		cache.addGroup(music);
		addItem(cache, music, 1);
		// The partial merge sends only Music with item 1; the checks after a partial merge expect
		// that to be all that remains.
		if (full) {
			addItem(cache, music, 2);
			GroupCategory charts = new GroupCategory();
			charts.setCategoryId("charts");
			charts.setName("Charts");
			charts.setUrl("");
			cache.addGroupCategory(music, charts);
			ProductGroup tones = group("Tones", 2, 0, 1);
			cache.addGroup(tones);
			addItem(cache, tones, 3);
		}
		// Called after all of this merge's adds, so it sees the full set that was sent before save
		// writes the result.
		cache.checkMissing(0);
		assertTrue(cache.save());
	}

	@Test
	public void everyMergeRemovesWhatItLeavesOutEvenAfterAPreviewWasStored() {
		merge(new DBCache(context()), true);
		DBCache cache = new DBCache(context());
		merge(cache, true);
		// One stored Music item gets a one-byte preview saved through updateItem before the
		// partial merge; only item 1 must survive, both in this cache and in a fresh one.
		GroupItem stored = cache.getGroupItems(cache.getGroups().get(0)).get(1);
		stored.setPreviewImage(new byte[] {1});
		assertTrue(cache.updateItem(stored));
		merge(cache, false);
		for (DBCache c : List.of(cache, new DBCache(context()))) {
			List<ProductGroup> groups = c.getGroups();
			assertEquals(List.of("Music"), names(groups));
			assertEquals(1, c.getGroupItems(groups.get(0)).size());
			assertEquals(1, c.getGroupItems(groups.get(0)).get(0).getItemId());
		}
	}

	@Test
	public void whatAMergeSendsAgainIsShownAndStoredAgain() {
		// Full, partial, then full again on one cache: the second item, the Charts category and
		// Tones, removed by the partial merge, come back in memory and in storage.
		DBCache cache = new DBCache(context());
		merge(cache, true);
		merge(cache, false);
		merge(cache, true);
		for (DBCache c : List.of(cache, new DBCache(context()))) {
			List<ProductGroup> groups = c.getGroups();
			assertEquals(List.of("Music", "Tones"), names(groups));
			assertEquals(2, c.getGroupItems(groups.get(0)).size());
			assertEquals("Charts", c.getGroupCategories(groups.get(0)).get(0).getName());
			assertEquals(3, c.getGroupItems(groups.get(1)).get(0).getItemId());
		}
	}

	@Test
	public void newsflashGroupsGoToTheirPlacesThenAfterThePreviewRows() {
		// With three preview rows and places [2], n0 takes the second slot (m0, n0, m1). The
		// leftover newsflash group n1 follows the three normal preview rows m0 to m2, ahead of m3.
		App.getPreferences().setPreviewRows(3);
		App.getPreferences().setProductPlacesNewsflash("[2]");
		DBCache cache = new DBCache(context());
		for (int i = 0; i < 4; i++) {
			// m0 to m3 are type 0 with sortorders 0 to 3; n0 and n1 are type 1, the groups
			// getGroups places by the newsflash settings.
			cache.addGroup(group("m" + i, i + 1, 0, i));
		}
		cache.addGroup(group("n0", 1, 1, 0));
		cache.addGroup(group("n1", 2, 1, 1));
		assertEquals(List.of("m0", "n0", "m1", "m2", "n1", "m3"), names(cache.getGroups()));

		// Unparsable places throw nothing: both newsflash groups then simply follow the three
		// preview rows.
		App.getPreferences().setProductPlacesNewsflash("not json");
		assertEquals(List.of("m0", "m1", "m2", "n0", "n1", "m3"), names(cache.getGroups()));
	}
}
