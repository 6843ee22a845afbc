package asia.idoo.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings as onSwipeLeft / onSwipeRight. Other events go on
 * to the view, so taps and scrolls still reach it; the lift that ends a swipe reaches it as a
 * cancel, so a swipe over a list row is not also a tap on it.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	static final int SWIPE_DISTANCE = 100;
	static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			v.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return false;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
				if (e1 == null)
				return false;
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > Math.abs(diffY)
					&& Math.abs(diffX) > SWIPE_DISTANCE
					&& Math.abs(velocityX) > SWIPE_VELOCITY) {
				if (diffX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
