/*
 * A clickable group header with a title, an optional right-hand text, a group button and a loading
 * indicator. Its child views are looked up once the layout has been inflated. A click opens the
 * category list for the group when a group and a listener are both set. Otherwise it opens the
 * link, either in an external browser or in the in-app web screen.
 */
package at.sms.android.apps.content.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.activity.WebActivity;
import at.sms.android.apps.content.data.Link;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.util.LinkUtil;

public class GroupHeaderView extends LinearLayout implements View.OnClickListener {

	private TextView textView;

	private ContentLoadingView loadingView;

	private View groupButton;

	private View rightTextLayout;

	private TextView rightText;

	private ProductGroup group;

	private Link link;

	private OnShowCategoriesListener onShowCategoriesListener;

	public GroupHeaderView(Context context) {
		super(context);
	}

	public GroupHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Child views are looked up here, so the setters that use them without a null check (right
	 * text, group button, loading) only work after inflation.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textView = (TextView) findViewById(R.id.text);
		loadingView = (ContentLoadingView) findViewById(R.id.loading);
		rightTextLayout = findViewById(R.id.rightTextLayout);
		rightText = (TextView) findViewById(R.id.rightText);
		groupButton = findViewById(R.id.groupButton);

		// The whole header is the click target, not any single child view.
		setOnClickListener(this);
	}

	public void setGroup(ProductGroup group) {
		this.group = group;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public void setText(int stringResId) {
		if (textView != null) {
			textView.setText(stringResId);
		}
	}

	public void setText(CharSequence text) {
		if (textView != null) {
			textView.setText(text);
		}
	}

	public void setRightText(CharSequence text) {
		rightTextLayout.setVisibility(VISIBLE);
		rightText.setText(text);
	}

	public void setOnShowCategoriesListener(OnShowCategoriesListener l) {
		onShowCategoriesListener = l;
	}

	/**
	 * Showing categories takes precedence over the link; with neither a group-plus-listener pair
	 * nor a link, a click does nothing.
	 */
	public void onClick(View v) {
		if (group != null && onShowCategoriesListener != null) {
			onShowCategoriesListener.onShowCategories(group);
		} else if (link != null) {
			// A link without a group uses type 0, and the same type is passed both to LinkUtil and
			// to the web screen.
			int type = 0;
			if (group != null) {
				type = group.getType();
			}

			String url = LinkUtil.getLink(type, link.getUrl());

			Intent intent;

			// Browser links use a generic VIEW intent on the parsed URL; all other links open
			// WebActivity with the URL, the link text as title, and the type as extras.
			if (link.useBrowser()) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} else {
				intent = new Intent(getContext(), WebActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra(WebActivity.INTENT_EXTRA_URL, url);
				intent.putExtra(WebActivity.INTENT_EXTRA_TITLE, link.getText());
				intent.putExtra(WebActivity.INTENT_EXTRA_TYPE, type);
			}

			// If no activity can handle the intent, a warning is logged and the click is otherwise
			// ignored.
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				App.warn("no activity found to open url");
			}
		}
	}

	public void setGroupButtonVisible(boolean visible) {
		groupButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setLoading(boolean loading) {
		loadingView.setLoading(loading);
	}

	/**
	 * Callback used when a header with a group is clicked, receiving that group.
	 */
	public interface OnShowCategoriesListener {
		public void onShowCategories(ProductGroup group);
	}
}
