// Stand-in for SlidingMenu's CustomViewAbove: the layer that holds the content above the menus.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class CustomViewAbove extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);
	}

	public CustomViewAbove(Context context) {
		super(context);
	}
}
