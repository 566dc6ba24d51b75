/*
 * Robolectric tests that build a HomeActivity with content through homeWithContent and tap its
 * group list, side bar and tiles. After each tap they read the next activity intent the app queued
 * on the application's shadow and check its target and extras. The URLs point at a local server on
 * localhost:8631, and idle or settle lets delayed work run before the asserts. The last test stops
 * that server and resets statics, then checks that a second launch still shows the names and
 * preview images kept from the first.
 */
package at.sms.android.apps.content.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.activity.HomeActivity;
import at.sms.android.apps.content.activity.WebActivity;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.ProductGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home list's taps. */
public class HomeListTest extends TestSupport {

	/**
	 * Takes the group list's child at index as a row, in the order the children sit in the list,
	 * so row 0 is the first group shown.
	 */
	private static GroupListItemView row(HomeActivity activity, int index) {
		return (GroupListItemView) ((GroupListView) activity.findViewById(R.id.groupList)).getChildAt(index);
	}

	/**
	 * Removes and returns the oldest activity intent recorded by Robolectric, or null if none, so
	 * each tap needs its own call in the same order.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void headerOpensCategoriesAndCategoryOpensWebScreen() throws Exception {
		HomeActivity activity = homeWithContent();
		GroupListItemView music = row(activity, 0);
		// Tapping the first row's header opens the side bar with its categories and hides the
		// other rows, though not the tapped one.
		music.findViewById(R.id.headerInflated).performClick();
		assertTrue(((SideBarView) activity.findViewById(R.id.sidebar)).isOpened());
		assertTrue(row(activity, 1).isHidden());
		assertFalse(music.isHidden());
		ListView categories = (ListView) activity.findViewById(R.id.categoryList);
		assertEquals(2, categories.getAdapter().getCount());

		// A null view with position 1 picks the second of the two categories, whose id m2 then
		// shows in the URL and in category_id.
		categories.performItemClick(null, 1, 0);
		// Lets the work after the click run, so the side bar is shut and row 1 shown again by the
		// time the intent is read.
		idle(1000);
		Intent intent = nextStarted();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://localhost:8631/shop/music/m2", intent.getStringExtra("url"));
		assertEquals("m2", intent.getStringExtra("category_id"));
		assertEquals(0, intent.getIntExtra("type", -1));
		assertFalse(((SideBarView) activity.findViewById(R.id.sidebar)).isOpened());
		assertFalse(row(activity, 1).isHidden());
	}

	@Test
	public void closeControlAndBackCloseTheSideBar() throws Exception {
		HomeActivity activity = homeWithContent();
		SideBarView sidebar = (SideBarView) activity.findViewById(R.id.sidebar);
		row(activity, 0).findViewById(R.id.headerInflated).performClick();
		activity.findViewById(R.id.closeSidebar).performClick();
		idle(1000);
		assertFalse(sidebar.isOpened());

		// The close control shut the bar, so it is opened again before checking that an ACTION_UP
		// back key sent to the category layout closes it too.
		row(activity, 0).findViewById(R.id.headerInflated).performClick();
		activity.findViewById(R.id.categoryLayoutInflated).dispatchKeyEvent(
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		idle(1000);
		assertFalse(sidebar.isOpened());
	}

	@Test
	public void tilesAndLinkRowsOpenTheirPages() throws Exception {
		HomeActivity activity = homeWithContent();
		GroupListItemView music = row(activity, 0);
		((ViewGroup) music.findViewById(R.id.contentView)).getChildAt(0).performClick();
		Intent item = nextStarted();
		assertEquals("http://localhost:8631/shop/item/101", item.getStringExtra("url"));
		assertTrue(item.getBooleanExtra("is_item", false));
		assertEquals("m1", item.getStringExtra("category_id"));

		// The first group shows a next control leading to its more page, while row 2 has none and
		// hides it.
		View next = music.findViewById(R.id.nextViewInflated);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		assertEquals("http://localhost:8631/shop/music/more", nextStarted().getStringExtra("url"));
		assertEquals(View.GONE, row(activity, 2).findViewById(R.id.nextViewInflated).getVisibility());

		// Rows 4 and 5 are link rows: the first hands its URL to an outside viewer with
		// ACTION_VIEW, and the second opens in WebActivity under its own title.
		row(activity, 4).findViewById(R.id.headerInflated).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8631/shop/", browser.getDataString());
		row(activity, 5).findViewById(R.id.headerInflated).performClick();
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Charts", web.getStringExtra("title"));
		assertEquals("http://localhost:8631/shop/music", web.getStringExtra("url"));
	}

	@Test
	public void previewImagesAreKeptForTheNextStart() throws Exception {
		HomeActivity activity = homeWithContent();
		// Gives the preview loading time to finish before the stored item and the row image are
		// checked.
		settle(2000);
		ProductGroup music = ProductGroup.query(activity, 1, 1);
		assertNotNull(GroupItem.query(activity, music.getId()).get(0).getPreviewImage());
		assertTrue(((GroupItemImageView) row(activity, 0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

		// With the server down and statics cleared, the new activity can only show what the first
		// start stored.
		stopBackend();
		resetStatics();
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		settle(1000);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null);
		GroupContentItemView tile = (GroupContentItemView) ((ViewGroup) row(again, 0).findViewById(R.id.contentView)).getChildAt(0);
		// The tile joins the stored interpret and identifier with a line break.
		assertEquals("The Examples\nFirst Song", ((TextView) tile.findViewById(R.id.name)).getText().toString());
		assertTrue(tile.getImageView().getDrawable() instanceof BitmapDrawable);
	}
}
