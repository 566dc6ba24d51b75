/*
 * A side panel that slides in a category list for a chosen group. The category layout may come
 * already inflated or from a ViewStub that is inflated the first time the panel opens. Listeners
 * are stored so they can be attached after that late inflation. The opened flag keeps repeated
 * open or close calls from running the animations again.
 */
package at.sms.android.apps.content.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.ProductGroup;

public class SideBarView extends FrameLayout {

	private CategoryListView categoryListView;

	private CategoryListView.OnCategorySelectedListener onCategorySelectedListener;

	private CategoryListLayout.OnCloseListener onCloseListener;

	private CategoryListLayout categoryLayout;

	private View categoryAnim;

	private ViewStub categoryLayoutStub;

	private boolean opened = false;

	public SideBarView(Context context) {
		super(context);
	}

	public SideBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * If the layout is still a stub, the category views are null here and are looked up again in
	 * showSideBar().
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		categoryLayoutStub = (ViewStub) findViewById(R.id.categoryLayout);
		categoryAnim = findViewById(R.id.categoryAnim);
		categoryLayout = (CategoryListLayout) findViewById(R.id.categoryLayoutInflated);
		categoryListView = (CategoryListView) findViewById(R.id.categoryList);
	}

	/**
	 * The listener is kept even when the layout is not yet inflated, so showSideBar() can attach
	 * it later.
	 */
	public void setOnCloseListener(CategoryListLayout.OnCloseListener listener) {
		this.onCloseListener = listener;
		if (categoryLayout != null) {
			categoryLayout.setOnCloseListener(onCloseListener);
		}
	}

	public void setOnCategorySelectedListener(CategoryListView.OnCategorySelectedListener listener) {
		this.onCategorySelectedListener = listener;
		if (categoryListView != null) {
			categoryListView.setOnCategorySelectedListener(onCategorySelectedListener);
		}
	}

	/**
	 * Does nothing if already open. The anim and list views are searched again after the stub is
	 * inflated because they live inside the inflated layout.
	 */
	public synchronized void showSideBar(ProductGroup group) {
		if (!opened) {
			if (categoryLayout == null) {
				categoryLayout = (CategoryListLayout) categoryLayoutStub.inflate();
				categoryAnim = findViewById(R.id.categoryAnim);
				categoryListView = (CategoryListView) findViewById(R.id.categoryList);
				categoryLayout.setOnCloseListener(onCloseListener);
				categoryListView.setOnCategorySelectedListener(onCategorySelectedListener);
			}

			categoryListView.setGroup(group);

			Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.categories_main_open);

			categoryLayout.setVisibility(VISIBLE);

			in.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// Focus moves to the panel only after the slide-in finishes.
				@Override
				public void onAnimationEnd(Animation animation) {
					categoryAnim.requestFocus();
				}
			});

			categoryAnim.startAnimation(in);

			opened = true;
		}
	}

	/**
	 * The layout is set to GONE and the listener is called only at the end of the close animation,
	 * but opened is cleared at once, so a showSideBar() call during the close runs again.
	 */
	public void hideSideBar(final OnAnimationEndListener listener) {
		if (opened) {
			Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.categories_main_close);

			out.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					categoryLayout.setVisibility(GONE);

					if (listener != null) {
						listener.onAnimationEnd();
					}
				}
			});

			categoryAnim.startAnimation(out);

			opened = false;
		}
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Never intercepts touches, so the children always receive them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	public interface OnAnimationEndListener {
		public void onAnimationEnd();
	}
}
