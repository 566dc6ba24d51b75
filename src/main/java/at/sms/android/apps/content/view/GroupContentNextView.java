/*
 * A tappable tile that opens WebActivity with the link built from its url and type, both set by
 * the caller before a tap.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import at.sms.android.apps.content.activity.WebActivity;
import at.sms.android.apps.content.util.LinkUtil;

/**
 * The "next" tile at the end of a group's strip; a tap opens the group's next page.
 */
public class GroupContentNextView extends LinearLayout implements View.OnClickListener {
  private String url;
  /**
   * Stays 0, the content type in LinkUtil, until setType is called.
   */
  private int type;

  public GroupContentNextView(Context context) {
    super(context);
  }

  public GroupContentNextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Set here, so only a tile inflated from a layout gets the click listener.
    setOnClickListener(this);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void onClick(View v) {
    Intent intent = new Intent(getContext(), WebActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    // LinkUtil resolves a relative url against the type's redirect url and yields null for a null
    // or empty url, so the url extra may be null.
    intent.putExtra(WebActivity.INTENT_EXTRA_URL, LinkUtil.getLink(type, url));
    intent.putExtra(WebActivity.INTENT_EXTRA_TYPE, type);
    getContext().startActivity(intent);
  }
}
