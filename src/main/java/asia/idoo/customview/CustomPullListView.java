/*
 * Tracks a downward drag from the top of the list through three fields: startY marks where
 * tracking began, pull holds the header's current top padding, and refreshing locks out new pulls
 * until the owner calls onRefreshComplete. Touches still reach ListView afterwards, so the list
 * scrolls as usual, and the view is its own scroll listener.
 */
package asia.idoo.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import asia.idoo.warningme.R;

/**
 * ListView with pull to refresh. Pulling down at the top of the list past PULL_THRESHOLD_DP and
 * letting go calls Refresh() once; the header shows it is loading until onRefreshComplete().
 * Scrolling to the last row calls loadMore().
 */
public class CustomPullListView extends ListView implements
		AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void Refresh();

		void loadMore();
	}

	/** The header follows the finger at half speed, so the finger moves twice this far. */
	public static final int PULL_THRESHOLD_DP = 60;

	private OnRefreshListener onRefreshListener;
	private LinearLayout header;
	private ProgressBar headerProgress;
	private TextView headerText;
	private int threshold;
	private float startY = -1;
	private int pull = 0;
	private boolean refreshing = false;

	public CustomPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Turns dp into pixels: at density 2 the threshold is 120 px of padding, so 240 px of
		// finger travel.
		threshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context);
		headerText = new TextView(context);
		header.addView(headerProgress);
		header.addView(headerText);
		// The header is not selectable and is added before any adapter, so it sits at position 0.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
		resetHeader();
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		resetHeader();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!refreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press below the top is not tracked; -1 means no tracking.
				startY = isAtTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Tracking can start during a move once the list has been scrolled back to the
				// top.
				if (startY < 0 && isAtTop())
					startY = ev.getY();
				if (startY >= 0) {
					// The distance is cast to int before halving: a drag of 101 px gives 50, and
					// an upward drag is clamped to 0.
					pull = Math.max(0, (int) (ev.getY() - startY) / 2);
					headerText.setVisibility(pull > 0 ? View.VISIBLE : View.GONE);
					headerText.setText(pull >= threshold ? R.string.pull_release
							: R.string.pull_down);
					header.setPadding(0, pull, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// A release short of the threshold, or with no listener set, only collapses the
				// header.
				if (pull >= threshold && onRefreshListener != null) {
					refreshing = true;
					header.setPadding(0, 0, 0, 0);
					headerProgress.setVisibility(View.VISIBLE);
					headerText.setText(R.string.pull_loading);
					onRefreshListener.Refresh();
				} else {
					resetHeader();
				}
				pull = 0;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// Position 0 is the header; it counts as the top when that row's top is at or below the
		// list's top, or when there are no children yet.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void resetHeader() {
		header.setPadding(0, 0, 0, 0);
		headerProgress.setVisibility(View.GONE);
		headerText.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header, so a list that holds only the header never asks for more.
		if (scrollState == SCROLL_STATE_IDLE && onRefreshListener != null
				&& getCount() > getHeaderViewsCount()
				&& getLastVisiblePosition() == getCount() - 1) {
			onRefreshListener.loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
