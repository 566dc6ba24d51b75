/*
 * Image view showing an animated loading indicator, which holds loading requests until its first
 * draw. Before that draw, setLoading only records the wanted state. The first onDraw hides the
 * view unless loading is pending, and otherwise replays the pending request.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import at.sms.android.apps.content.R;

public class ContentLoadingView extends ImageView {

  /**
   * Set at the first draw; until then setLoading changes neither visibility nor drawable.
   */
  private boolean drawed = false;
  private boolean loadPending = false;

  public ContentLoadingView(Context context) {
    super(context);
  }

  public ContentLoadingView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public void setLoading(boolean loading) {
    if (!drawed) {
      loadPending = loading;
    } else {
      setVisibility(loading ? View.VISIBLE : View.GONE);

      if (loading) {
        setImageResource(R.drawable.content_loading);
      }

      if (getDrawable() instanceof AnimationDrawable) {
        AnimationDrawable animation = (AnimationDrawable) getDrawable();
        if (loading) {
          animation.start();
        } else {
          animation.stop();
          // Clearing the image after stopping leaves nothing drawn; the next start sets the
          // resource again.
          setImageResource(0);
        }
      }
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    if (!drawed && !loadPending) {
      setVisibility(View.GONE);
    }
    drawed = true;
    if (loadPending) {
      loadPending = false;
      setLoading(true);
    }
  }
}
