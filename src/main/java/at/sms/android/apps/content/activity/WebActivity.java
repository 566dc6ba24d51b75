/*
 * Shows web content for a product group or category in a WebView driven by SmsAtClient, with a
 * header, a category sidebar, search and an error view with retry. onCreate wires the views and
 * listeners, builds the client for the type extra, then hands the intent to handleIntent, which
 * either runs a search or loads a URL. URL loads, back navigation and retries run on new
 * background threads. The client reports back through onLoading, onDataReceived and
 * onCategoryIdChanged, and these update the group, category and categoryId fields that
 * updateHeader reads.
 */
package at.sms.android.apps.content.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.util.ContentManager;
import at.sms.android.apps.content.util.LinkUtil;
import at.sms.android.apps.content.util.SmsAtClient;
import at.sms.android.apps.content.view.CategoryListLayout;
import at.sms.android.apps.content.view.CategoryListView;
import at.sms.android.apps.content.view.ContentUpdatingLayout;
import at.sms.android.apps.content.view.GroupHeaderView;
import at.sms.android.apps.content.view.SideBarView;

public class WebActivity extends Activity implements View.OnClickListener, GroupHeaderView.OnShowCategoriesListener,
		CategoryListView.OnCategorySelectedListener, SmsAtClient.OnLoadingListener {
	private GroupHeaderView header;
	private View homeButton;
	private TextView groupName;
	private View searchButton;
	private SideBarView sidebar;
	private WebView webView;
	private View errorView;
	private View retry;
	private ContentUpdatingLayout updatingLayout;

	private String title;
	/**
	 * Content type from the intent, 0 when absent; it is passed to the client and to every
	 * LinkUtil lookup.
	 */
	private int type;

	private SmsAtClient client;
	private ProductGroup group;
	private GroupCategory category;
	/**
	 * Last category id accepted by onCategoryIdChanged; a repeated id is ignored.
	 */
	private String categoryId;
	/**
	 * Once a category name has been shown, updateHeader no longer replaces the header text with
	 * the generic text when category later becomes null.
	 */
	private boolean hadCategory = false;
	private boolean isItem = false;

	public static final String INTENT_EXTRA_IS_ITEM = "is_item";
	public static final String INTENT_EXTRA_TITLE = "title";
	public static final String INTENT_EXTRA_URL = "url";
	public static final String INTENT_EXTRA_CATEGORY_ID = "category_id";
	public static final String INTENT_EXTRA_TYPE = "type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_activity);
		homeButton = findViewById(R.id.home);
		searchButton = findViewById(R.id.search);
		groupName = (TextView) findViewById(R.id.groupName);
		errorView = findViewById(R.id.errorView);
		retry = findViewById(R.id.retry);

		// The overlay stays in updating state until the client calls onDataReceived.
		updatingLayout = (ContentUpdatingLayout) ((ViewStub) findViewById(R.id.updatingLayout)).inflate();
		updatingLayout.setUpdating(true);

		header = (GroupHeaderView) ((ViewStub) findViewById(R.id.header)).inflate();
		header.setOnShowCategoriesListener(this);
		sidebar = (SideBarView) findViewById(R.id.sidebar);
		sidebar.setOnCategorySelectedListener(this);
		sidebar.setOnCloseListener(new CategoryListLayout.OnCloseListener() {
			public void onClose() {
				sidebar.hideSideBar(null);
			}
		});

		searchButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		groupName.setOnClickListener(this);
		retry.setOnClickListener(this);

		type = getIntent().getIntExtra(INTENT_EXTRA_TYPE, 0);
		webView = (WebView) findViewById(R.id.webview);
		// Needs webView from the line above, and runs before the client exists, so every load
		// already sends the changed user agent.
		setUserAgentString();
		client = new SmsAtClient(this, webView, type);
		client.setOnLoadingListener(this);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Starts the page at 100 percent scale.
		webView.setInitialScale(100);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Reset so that an intent without a title does not keep the previous one.
		title = null;
		if(intent.hasExtra(INTENT_EXTRA_TITLE)) {
			title = intent.getStringExtra(INTENT_EXTRA_TITLE);
			groupName.setText(R.string.application_name);
			header.setText(title);
			setHeaderEnabled(false);
		}
		isItem = intent.getBooleanExtra(INTENT_EXTRA_IS_ITEM, false);
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			search(query);
			// The search link is built from whatever group an earlier intent or load left, which
			// may be null.
			setHeaderEnabled(false);
		} else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			String url = intent.getStringExtra(INTENT_EXTRA_URL);
			// A null product key makes the lookup go through LinkUtil; the resolved header is
			// applied later from the posted runnable, so updateHeader below still sees the current
			// group.
			onCategoryIdChanged(intent.getStringExtra(INTENT_EXTRA_CATEGORY_ID), null);
			setHeaderEnabled(true);
			updateHeader();
			loadUrl(url);
		}
	}

	private void setHeaderEnabled(boolean enabled) {
		header.setGroupButtonVisible(enabled);
		header.setClickable(enabled);
		header.setFocusable(enabled);
	}

	/**
	 * A null URL is skipped; the load runs off the UI thread, so this returns at once.
	 */
	private void loadUrl(final String url) {
		if(url != null) {
			new Thread() {
				@Override
				public void run() {
					client.loadUrl(url);
				}
			}.start();
		}
	}

	private void goBack() {
		new Thread() {
			@Override
			public void run() {
				client.goBack();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in this order: close the sidebar, dismiss the error view, go back in web
		// history, otherwise the default action.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(sidebar.isOpened()) {
				sidebar.hideSideBar(null);
				return true;
			} else if(errorView.isShown()) {
				errorView.setVisibility(View.GONE);
				// clearTop returns the remaining history count; with 2 entries back is consumed,
				// with 0 it falls through to the default handling.
				int history = client.clearTop();
				if(history > 0)
					return true;
			} else if(client.canGoBack()) {
				goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.category_options, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem downloads = menu.findItem(R.id.downloads);
		if(downloads != null) {
			// Checked each time the menu is shown, so the item follows
			// DownloadsActivity.isEnabled.
			downloads.setEnabled(DownloadsActivity.isEnabled(this));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.home:
			handled = true;
			goHome();
			break;
		case R.id.downloads:
			handled = true;
			startActivity(new Intent(this, DownloadsActivity.class));
			break;
		case R.id.settings:
			handled = true;
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		}
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// Inserts the app indicator before the first closing parenthesis of the user agent
	@SuppressWarnings("deprecation")
	private void setUserAgentString() {
		String agent = webView.getSettings().getUserAgentString();
		String appIndicator = getString(R.string.app_ua_indicator);
		// Only the first ")" is replaced, so "(Linux; Android)" becomes "(Linux; Android; X)"
		// where X is the indicator; an agent without ")" is left unchanged.
		agent = agent.replaceFirst("\\)", "; " + appIndicator + ")");
		webView.getSettings().setUserAgentString(agent);
	}

	private void goHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// These flags bring back an existing HomeActivity and finish the activities above it
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by comparing with the four views that got this listener in onCreate.
		if(v.equals(searchButton)) {
			onSearchRequested();
		} else if(v.equals(homeButton)) {
			goHome();
		} else if(v.equals(groupName)) {
			reloadGroup();
		} else if(v.equals(retry)) {
			retry();
		}
	}

	private void search(String query) {
		String url = LinkUtil.getSearchLink(type, group, query);
		loadUrl(url);
	}

	private void reloadGroup() {
		// Does nothing after a search, because onLoading clears group.
		if(group != null) {
			String url = LinkUtil.getLink(type, group.getUrl());
			loadUrl(url);
		}
	}

	private void retry() {
		// Hidden before retrying so that a new error can show it again.
		errorView.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				client.retry();
			}
		}.start();
	}

	@Override
	public void onShowCategories(ProductGroup group) {
		sidebar.showSideBar(group);
	}

	public void onCategorySelected(ProductGroup group, GroupCategory category) {
		sidebar.hideSideBar(null);
		// Only category is stored; the link below uses the group passed in, while the header uses
		// the group field.
		this.category = category;
		updateHeader();
		String catLink = LinkUtil.getLink(group, category);
		loadUrl(catLink);
	}

	/**
	 * The header spinner follows loading. When the client handles a URL that LinkUtil reads as a
	 * search, the header shows the query and group and category are cleared; a non-search URL
	 * re-enables the header. The error view appears only when a load ends with error set.
	 */
	public void onLoading(boolean loading, String url, boolean error, boolean clientHandling) {
		header.setLoading(loading);
		if(loading) {
			if(clientHandling) {
				String query = LinkUtil.getSearchQuery(type, url);
				setHeaderEnabled(query == null);
				if(query != null) {
					groupName.setText(R.string.search_header);
					header.setText(getString(R.string.search_result_text, query));
					group = null;
					category = null;
					header.setGroup(null);
				}
			}
		} else {
			if(error) {
				errorView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDataReceived() {
		updatingLayout.setUpdating(false);
	}

	public void onCategoryIdChanged(final String catId, final String productKey) {
		// A null id or the id already handled leaves all state untouched.
		if(catId != null && !catId.equals(categoryId)) {
			runOnUiThread(new Runnable() {
				public void run() {
					ContentManager cm = App.getContentManager();
					if(productKey == null) {
						// If no category matches, category becomes null and group keeps its
						// previous value.
						category = LinkUtil.getCategoryById(type, catId);
						if(category != null) {
							group = LinkUtil.getGroupByCategory(type, category);
						}
					} else {
						// A match needs the category and group to share the type, the group id and
						// the product key; break leaves only the group loop, so later matching
						// categories can still overwrite the result.
						for(GroupCategory _category : cm.getCategories()) {
							if(_category.getType() == type && _category.getCategoryId().equals(catId)) {
								for(ProductGroup _group : cm.getGroups()) {
									if(_group.getType() == type && _category.getGroupId() == _group.getId()) {
										if(_group.getProductKey() != null && productKey.equals(_group.getProductKey())) {
											group = _group;
											category = _category;
											break;
										}
									}
								}
							}
						}
					}
					updateHeader();
				}
			});
			// Set on the calling thread right away, before the posted lookup runs.
			categoryId = catId;
		}
	}

	private void updateHeader() {
		// Without a group the header is left as it is.
		if(group != null) {
			header.setGroup(group);
			groupName.setText(group.getName());
			if(category != null) {
				hadCategory = true;
				header.setText(category.getName());
			} else {
				// For example, if category A was shown and a later load has no category, A's name
				// stays instead of the generic text.
				if(!hadCategory) {
					if(isItem) {
						header.setText(R.string.webview_header_text_item);
					} else {
						header.setText(R.string.webview_header_text);
					}
				}
			}
		}
	}
}
