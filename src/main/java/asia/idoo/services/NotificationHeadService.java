/*
 * Shows an incoming alert as a draggable floating window drawn over other apps and the lock
 * screen. Each start command inflates the overlay, fills it from the "text" extra and adds it to
 * the window manager, replacing any overlay from an earlier start. Both buttons cancel status
 * notification 1235, remove the overlay, stop vibration and stop the service; the open button also
 * launches the splash activity. The chatHead field is shared by the start path, the button
 * listeners and onDestroy.
 */
package asia.idoo.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import asia.idoo.utils.VibrationUtils;
import asia.idoo.warningme.IdooApplication;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SplashScreenActivity;

public class NotificationHeadService extends Service {
	
	private WindowManager windowManager;
	private LayoutInflater inflater;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		inflater = LayoutInflater.from(NotificationHeadService.this);
		
	}

	View chatHead;
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A sticky restart by the system can pass a null intent; there is no text to show then, so
		// no overlay is created.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		
		// Removes the previous overlay first, so a second alert replaces the first instead of
		// leaving an untracked window on screen.
		if (chatHead != null)
			windowManager.removeView(chatHead);
		chatHead = inflater.inflate(R.layout.notification_head, null);
		
		final TextView txt_text = (TextView) chatHead.findViewById(R.id.notification_content);
		String text = intent.getStringExtra("text");
		txt_text.setText(text);
		
		chatHead.findViewById(R.id.btn_notification_dismiss).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NotificationManager notifyManager = (NotificationManager) IdooApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
				// Id 1235 matches the notification posted by NotifyExpireDeal, so dismissing the
				// overlay also clears the status bar entry.
				notifyManager.cancel(1235);
				
				windowManager.removeView(chatHead);
				chatHead = null;
				
				VibrationUtils.cancel();
				NotificationHeadService.this.stopSelf();
			}
		});
		
		chatHead.findViewById(R.id.btn_notification_open_app).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NotificationManager notifyManager = (NotificationManager) IdooApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
				notifyManager.cancel(1235);
				
				windowManager.removeView(chatHead);
				chatHead = null;
				
				Intent i = new Intent(NotificationHeadService.this, SplashScreenActivity.class);
				// NEW_TASK is required because the activity is started from a service context
				// rather than an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				
				VibrationUtils.cancel();
				NotificationHeadService.this.stopSelf();
			}
		});
		
		// The same params object is captured by the drag listener below, which edits x and y in
		// place before each layout update.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
		        WindowManager.LayoutParams.WRAP_CONTENT,
		        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
		        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
		        PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		
		// The title acts as a drag handle, and with CENTER gravity x and y are offsets from the
		// centre: a press at raw (100, 200) with params at (0, 0), then a move to (130, 260), sets
		// x = 30 and y = 60.
		chatHead.findViewById(R.id.notification_title).setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
		    private int initialY;
		    private float initialTouchX;
		    private float initialTouchY;

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		            initialX = params.x;
		            initialY = params.y;
		            initialTouchX = event.getRawX();
		            initialTouchY = event.getRawY();
		            return true;
		        case MotionEvent.ACTION_UP:
		            return true;
		        case MotionEvent.ACTION_MOVE:
		            params.x = initialX + (int) (event.getRawX() - initialTouchX);
		            params.y = initialY + (int) (event.getRawY() - initialTouchY);
		            windowManager.updateViewLayout(chatHead, params);
		            return true;
		        }
		        return false;
		    }
		});
		
		windowManager.addView(chatHead, params);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * new Handler() binds to the calling thread's looper, so this must be called from a thread
	 * that has one.
	 */
	public void fadeIn(final View notificationView, final WindowManager.LayoutParams params) {
		final long startTime = System.currentTimeMillis();
		final Handler handler = new Handler();  
		handler.postDelayed(new Runnable() {
			public void run() {
				fadeInHandler(notificationView, params, startTime);
			};
		}, 25);
    }
	
	/**
	 * Alpha is elapsed milliseconds divided by 1000, capped at 1, and the step reposts itself
	 * every 25 ms while under 250 ms have passed; a step at 125 ms sets 0.125, and one at 260 ms
	 * sets 0.26 and schedules nothing more.
	 */
	public void fadeInHandler(final View notificationView, final WindowManager.LayoutParams params, final long startTime) {
		final long timeNow = System.currentTimeMillis();
		float alpha = (float)(timeNow - startTime)/1000;
		if (alpha>=1f)
			alpha = 1f;
		
		params.alpha = alpha;
		windowManager.updateViewLayout(notificationView, params);
		
		if ((timeNow - startTime)<250) {
			final Handler handler = new Handler();  
			handler.postDelayed(new Runnable() {
				public void run() {
					fadeInHandler(notificationView, params, startTime);
				};
			}, 25);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// After a button press the view is already removed and the field nulled, so only a
		// still-attached overlay is removed here.
		if (chatHead != null)
			windowManager.removeView(chatHead);
	}
}
