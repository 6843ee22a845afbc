// Stand-in for SlidingMenu (com.jeremyfeinstein): content above, a left menu behind and a right
// (secondary) menu; exactly one of the three layers is shown at a time.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mSecondary;
	private final CustomViewAbove mAbove;
	private Drawable mSecondaryShadow;
	private int mMode;
	private int mTouchModeAbove;
	private boolean mSlidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mSecondary = new FrameLayout(context);
		mAbove = new CustomViewAbove(context);
		addView(mBehind);
		addView(mSecondary);
		addView(mAbove);
		setWillNotDraw(false);
		showContent();
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setSecondaryMenu(int res) {
		mSecondary.removeAllViews();
		mSecondary.addView(LayoutInflater.from(getContext()).inflate(res, mSecondary, false));
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setMode(int mode) {
		mMode = mode;
		if (mMode != LEFT_RIGHT && mSecondary.getVisibility() == VISIBLE) {
			showContent();
		}
	}

	/** Kept: there is no drag here, the menus open from code only, so these two change nothing shown. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void showContent() {
		show(mAbove);
	}

	public void showMenu() {
		show(mBehind);
	}

	/** The right menu exists only in LEFT_RIGHT mode. */
	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT && mSecondary.getChildCount() > 0) {
			show(mSecondary);
		}
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (mAbove.getVisibility() == VISIBLE) {
			showMenu();
		} else {
			showContent();
		}
	}

	private void show(View layer) {
		mBehind.setVisibility(layer == mBehind ? VISIBLE : GONE);
		mSecondary.setVisibility(layer == mSecondary ? VISIBLE : GONE);
		mAbove.setVisibility(layer == mAbove ? VISIBLE : GONE);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// the shadow runs along the left edge of the right menu while it shows
		if (mSecondaryShadow != null && mSecondary.getVisibility() == VISIBLE) {
			mSecondaryShadow.setBounds(0, 0, mSecondaryShadow.getIntrinsicWidth(), getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}
}
