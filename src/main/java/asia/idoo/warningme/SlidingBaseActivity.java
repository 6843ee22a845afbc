/*
 * Base for sliding-menu activities: the subclass passes a title resource, onCreate sets it as the
 * title and puts the menu frame layout behind the content, and getSm exposes the menu.
 */
package asia.idoo.warningme;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class SlidingBaseActivity extends SlidingFragmentActivity {
	private int mTitleRes;

	public SlidingBaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitleRes);
		// menu trái: ListNoticeFragment vào menu_frame
		setBehindContentView(R.layout.sliding_menu_frame);
	}

	public SlidingMenu getSm() {
		return getSlidingMenu();
	}
}
