/*
 * Covers LinkUtil's URL and lookup rules: joining paths to the shop or newsflash redirect URL,
 * building and parsing search links, finding categories and groups by type and id, and naming
 * downloaded files. Type 0 stands for the shop URL and type 1 for newsflash; any other type gives
 * null.
 */
package at.sms.android.apps.content.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.TestSupport;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.ProductGroup;

import org.junit.Test;

/** LinkUtil's rules that browsing the home list and the web screen rest on. */
public class LinkUtilTest extends TestSupport {

	@Test
	public void linksJoinTheRedirectUrlOfTheirType() {
		App.getPreferences().setRedirectUrl("http://localhost:8631/shop/");
		App.getPreferences().setPreferenceRedirectUrlNewsflash("http://localhost:8631/newsflash");
		// A leading slash and a missing trailing slash on the base are both handled, so exactly
		// one slash joins them; an absolute URL comes back unchanged.
		assertEquals("http://localhost:8631/shop/music", LinkUtil.getLink(0, "music"));
		assertEquals("http://localhost:8631/shop/music", LinkUtil.getLink(0, "/music"));
		assertEquals("http://localhost:8631/newsflash/news", LinkUtil.getLink(1, "news"));
		assertEquals("https://example.org/x", LinkUtil.getLink(1, "https://example.org/x"));
		assertNull(LinkUtil.getLink(0, ""));
		assertNull(LinkUtil.getLink(0, null));
		// Type 2 has no redirect URL, so it gives null like an empty or null path.
		assertNull(LinkUtil.getLink(2, "music"));

		// format trims surrounding whitespace, including the newline, and passes an empty string
		// and null through.
		assertEquals("music", LinkUtil.format(" music\n"));
		assertEquals("", LinkUtil.format(""));
		assertNull(LinkUtil.format(null));
	}

	@Test
	public void searchLinksCarryTheQueryAndAreRecognised() {
		App.getPreferences().setRedirectUrl("http://localhost:8631/shop/");
		App.getPreferences().setSearchPath("search");
		App.getPreferences().setSearchParam("q");
		App.getPreferences().setPreferenceSearchParamNewsflash("s");
		String link = LinkUtil.getSearchLink(0, null, "a b&c");
		// The query is percent-encoded with a space as %20 and & as %26, and getSearchQuery
		// decodes it back to the original text.
		assertEquals("http://localhost:8631/shop/search?q=a%20b%26c", link);
		assertEquals("a b&c", LinkUtil.getSearchQuery(0, link));
		// The same link is not a search link for type 1, whose search parameter is s, nor is a
		// plain shop page for type 0.
		assertNull(LinkUtil.getSearchQuery(1, link));
		assertNull(LinkUtil.getSearchQuery(0, "http://localhost:8631/shop/music"));

		ProductGroup music = new ProductGroup();
		music.setSearchUrl("music/search");
		// A group's own search URL takes the place of the configured search path.
		assertEquals("http://localhost:8631/shop/music/search?q=x", LinkUtil.getSearchLink(0, music, "x"));
	}

	@Test
	public void categoriesAndGroupsAreFoundByTypeAndId() throws Exception {
		homeWithContent();
		// Category m2 is found under type 0 and its group is Music, while type 1 finds neither it
		// nor its group; n1 belongs to type 1.
		GroupCategory category = LinkUtil.getCategoryById(0, "m2");
		assertEquals("New songs", category.getName());
		assertEquals("Music", LinkUtil.getGroupByCategory(0, category).getName());
		assertNull(LinkUtil.getGroupByCategory(1, category));
		assertNull(LinkUtil.getCategoryById(1, "m2"));
		assertEquals("Today", LinkUtil.getCategoryById(1, "n1").getName());
	}

	@Test
	public void fileNamesEndInBinWhenTheTypeIsUnknown() {
		assertEquals("song1.wav", LinkUtil.guessFileName("http://localhost:8631/shop/download/song1.wav", null, null));
		// A URL path without an extension ends in .bin.
		assertTrue(LinkUtil.guessFileName("http://localhost:8631/shop/download/thing", null, null).endsWith(".bin"));
		assertNull(LinkUtil.guessFileName(null, null, null));
	}
}
