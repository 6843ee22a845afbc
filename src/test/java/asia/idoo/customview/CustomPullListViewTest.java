/*
 * Drives a real CustomPullListView with synthetic touch sequences and the main looper's clock,
 * counting Refresh and loadMore calls in the two fields.
 */
package asia.idoo.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pull rules: a pull refreshes only from the top and only once until it completes; the end loads more. */
@RunWith(RobolectricTestRunner.class)
public class CustomPullListViewTest {
	private int refreshes, loads;

	@Test
	public void pullRefreshesOnlyFromTheTopAndOnceUntilCompleteAndTheEndLoadsMore() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Built in code, so the header is added before the adapter is set.
		final CustomPullListView list = new CustomPullListView(activity, null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 60; i++) {
			rows.add("row " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setonRefreshListener(new CustomPullListView.OnRefreshListener() {
			public void Refresh() {
				refreshes++;
			}

			public void loadMore() {
				loads++;
			}
		});
		activity.setContentView(list);
		idle(100);

		// The first drag from the top refreshes: at density 1 the threshold is 60 px and the 300
		// px drag gives a pull of 150. The second drag comes while the list is still refreshing
		// and is ignored.
		drag(list, 300);
		drag(list, 300);
		assertEquals(1, refreshes);
		list.onRefreshComplete();
		drag(list, 300);
		assertEquals(2, refreshes);
		list.onRefreshComplete();

		// Upward drags scroll toward the end, at most 40 of them; each idle lets the scroll
		// settle, so the idle state fires loadMore.
		for (int i = 0; i < 40 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, -300);
			idle(500);
		}
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		assertTrue(loads > 0);
		// A downward drag at the end only scrolls back a little, so the list is not at the top and
		// no refresh follows.
		drag(list, 300);
		idle(500);
		assertEquals(2, refreshes);
	}

	/** A finger moved down (dy > 0) or up through the window, slowly so it scrolls without a fling. */
	private static void drag(View view, int dy) {
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The finger starts 20 px inside the edge it moves away from, so the whole drag can stay
		// inside the list.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + (dy > 0 ? 20 : view.getHeight() - 20);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 100 ms apart, each a tenth of dy further, then the lift at the full dy
			// after 1100 ms.
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y + dy, 0));
		idle(50);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
