package at.sms.android.apps.content.util;

import android.net.Uri;
import android.webkit.URLUtil;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.ProductGroup;

/**
 * Builds the links of the two content types (0 = content, 1 = newsflash) from the redirect urls
 * and search settings in Preferences, and resolves categories and groups for the web screen.
 */
public class LinkUtil {

	/**
	 * Trims surrounding white space. Null stays null and "" stays "", since several url columns
	 * are NOT NULL.
	 */
	public static String format(String url) {
		return url == null ? null : url.trim();
	}

	/**
	 * An absolute url is returned unchanged; a relative one is joined to the redirect url of the
	 * type with exactly one slash. Null for an empty url or an unknown type.
	 */
	public static String getLink(int type, String url) {
		// Only types 0 and 1 have a redirect url. Any other type gives null, not a link.
		if (url == null || url.length() == 0 || (type != 0 && type != 1)) {
			return null;
		}
		if (Uri.parse(url).isAbsolute()) {
			return url;
		}
		String base = getRedirectUrl(type);
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + (url.startsWith("/") ? url : "/" + url);
	}

	public static String getLink(ProductGroup group, GroupCategory category) {
		return getLink(group.getType(), category.getUrl());
	}

	/**
	 * The group's search url when it has one, else the type's search path, with the type's search
	 * parameter set to the query.
	 */
	public static String getSearchLink(int type, ProductGroup group, String query) {
		// An empty group search url counts as none.
		String path = group != null && group.getSearchUrl() != null && group.getSearchUrl().length() > 0
				? group.getSearchUrl() : getSearchPath(type);
		String link = getLink(type, path);
		// Without a query, the bare search link is returned.
		if (link == null || query == null) {
			return link;
		}
		// appendQueryParameter encodes the query and keeps any parameters the link already has.
		return Uri.parse(link).buildUpon().appendQueryParameter(getSearchParam(type), query).build().toString();
	}

	/**
	 * The decoded search query of a search link of the type, else null.
	 */
	public static String getSearchQuery(int type, String url) {
		if (url == null || (type != 0 && type != 1)) {
			return null;
		}
		Uri uri = Uri.parse(url);
		// Opaque uris such as "mailto:x" have no query, and getQueryParameter throws on them.
		return uri.isHierarchical() ? uri.getQueryParameter(getSearchParam(type)) : null;
	}

	public static GroupCategory getCategoryById(int type, String id) {
		for (GroupCategory category : App.getContentManager().getCategories()) {
			// Categories without an id never match, so a null id finds nothing.
			if (category.getType() == type && category.getCategoryId() != null && category.getCategoryId().equals(id)) {
				return category;
			}
		}
		return null;
	}

	public static ProductGroup getGroupByCategory(int type, GroupCategory category) {
		for (ProductGroup group : App.getContentManager().getGroups()) {
			// Both the type and the group id must match.
			if (group.getType() == type && group.getId() == category.getGroupId()) {
				return group;
			}
		}
		return null;
	}

	/**
	 * The file name Android guesses for the url; it ends in ".bin" when the type can't be told.
	 */
	public static String guessFileName(String url, String contentDisposition, String mimeType) {
		return url == null ? null : URLUtil.guessFileName(url, contentDisposition, mimeType);
	}

	private static String getRedirectUrl(int type) {
		Preferences pref = App.getPreferences();
		// Any type other than 0 reads the newsflash setting. The public methods filter the type
		// first.
		return type == 0 ? pref.getRedirectUrl() : pref.getPreferenceRedirectUrlNewsflash();
	}

	private static String getSearchPath(int type) {
		Preferences pref = App.getPreferences();
		return type == 0 ? pref.getSearchPath() : pref.getSearchPathNewsflash();
	}

	private static String getSearchParam(int type) {
		Preferences pref = App.getPreferences();
		return type == 0 ? pref.getSearchParam() : pref.getPreferenceSearchParamNewsflash();
	}
}
