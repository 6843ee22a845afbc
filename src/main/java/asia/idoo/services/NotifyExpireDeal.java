/*
 * Keeps a long-running link between the device and an alert server. The first start command
 * connects a fused location client and opens a WebSocket; later starts return at once. Each socket
 * reply is parsed as a notice, and one that is unknown or whose time changed raises the overlay
 * from NotificationHeadService, posts status notification 1235, vibrates and is stored through
 * DaoNotices. Location fixes go through onLocationChanged, which sends coordinates over the socket
 * once the device is more than 250 metres from the last reported point.
 */
package asia.idoo.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import asia.idoo.constants.AppSettings;
import asia.idoo.dao.DaoNotices;
import asia.idoo.entity.NoticeEntity;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.utils.VibrationUtils;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyExpireDeal extends IntentService implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {

	private final String SOCKET_SERVER = "wss://api.alerts.example:7781";
	private WebSocket mWebSocket;
	public final static String LOCATION_RECEIVED = "fused.location.received";
	/**
	 * Interval and fastest interval of 0 ask for fixes as often as the provider delivers them.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(0).setFastestInterval(0).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	private Long now;
    
    private LocationClient mLocationClient;

	public NotifyExpireDeal() {
		super("notify");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("notify", "service");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A non-null client means setup already ran, so repeated starts do not open a second
		// client or socket.
		if (mLocationClient != null)
			return START_STICKY;
		now = System.currentTimeMillis();
		mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();
        getDataFromServerSocket();

		return START_STICKY;
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	@Override
	public void onConnected(Bundle arg0) {
		// Updates can only be requested on a connected client, so the request waits for this
		// callback.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {

	}
	
	/**
	 * Reference point for the distance check: the first fix, then each fix that was sent.
	 */
	private Location location;
	private Object lock = new Object();
	
	@Override
	public void onLocationChanged(Location loc) {
		// The first fix only becomes the baseline (below), and the baseline moves only when a fix
		// is sent; with baseline A, a fix 300 m away is sent and becomes the baseline, while a
		// later fix 100 m beyond it sends nothing.
		if (location != null)
			synchronized (lock)
			{
				Log.d("FusedLocationService", "Location received successfully [" + loc.getLatitude() + "," + loc.getLongitude() + "] in " + (System.currentTimeMillis() - now) + " ms");
				double diff = distance(new LatLng(location.getLatitude(), location.getLongitude()),
						new LatLng(loc.getLatitude(), loc.getLongitude()));

                // Only report to the server after moving more than 250 metres from the place last sent
                if ((diff > 250) && (mWebSocket != null)) {
                    JSONObject obj = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        obj.put("action", "client_update");
                        data.put("authKey", PreferenceUtils.getString(AppSettings.AUTH_KEY, ""));
                        data.put("lat", loc.getLatitude());
                        data.put("lng", loc.getLongitude());
                        obj.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mWebSocket.send(obj.toString());
                    location = loc;
                }
			}

		if (location == null)
			location = loc;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationClient.isConnected())
            mLocationClient.disconnect();
        if (mWebSocket != null)
            mWebSocket.close();
    }

	/**
	 * All eight fields must be present with a usable type; a missing one throws JSONException
	 * before the entity is built, so nothing is saved.
	 */
	private void saveDB(JSONObject obj, DaoNotices dao) {
		try {
			String noticeId = obj.getString("id");
			String noticeCateCode = obj.getString("cate_code");
			String noticeName = obj.getString("name");
			String noticeTime = obj.getString("time");
			double noticeLat = obj.getDouble("lat");
			double noticeLng = obj.getDouble("lng");
			String noticeAddress = obj.getString("address");
			int noticeSum = obj.getInt("sum");
			
			NoticeEntity entity = new NoticeEntity(noticeId, noticeCateCode, noticeName, noticeTime, noticeLat, noticeLng, noticeAddress, noticeSum);
			
			dao.saveEntity(entity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected LocationManager locationManager;

	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	

	Context context;

	public boolean canGetLocation() {
		return canGetLocation;
	}
	
	/**
	 * On failure mWebSocket stays null and location reports are not sent. On success the socket is
	 * stored only after the opening message and string callback are in place, so onLocationChanged
	 * cannot send before that first message.
	 */
	private void getDataFromServerSocket() {
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		client.websocket(SOCKET_SERVER, "RFC6455", new AsyncHttpClient.WebSocketConnectCallback() {
			@Override
			public void onCompleted(Exception ex, WebSocket webSocket) {
				if (ex != null) {
					ex.printStackTrace();
					return;
				}

				JSONObject obj = new JSONObject();
				try {
					obj.put("action", "client_update");
					JSONObject data = new JSONObject();
					data.put("authKey", PreferenceUtils.getString(AppSettings.AUTH_KEY, ""));
					obj.put("data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				webSocket.send(obj.toString());

				webSocket.setStringCallback(new WebSocket.StringCallback() {
					@Override
					public void onStringAvailable(final String s) {
						try {
							JSONObject result = new JSONObject(s);
							processData(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				mWebSocket = webSocket;
			}
		});
	}

	/**
	 * Expects {"notice": {...}} and sets term to 0 or 1: a stored time "10:00" against an incoming
	 * "10:05", compared ignoring case, gives 1 and triggers overlay, notification, vibration and
	 * save; equal times give 0 and nothing happens.
	 */
	private void processData(JSONObject result) {
		try {
			if (result != null) {
				JSONObject data = result.getJSONObject("notice");
				
				Log.i("BASEMAP", "SERVICE: LENGTH NOTIS ="+ data.length());
				int term = 0;

				DaoNotices dao = new DaoNotices(getApplicationContext());
				String time = null;
				String id = data.getString("id");

				NoticeEntity ent = dao.getEntity(id);
				if (ent == null) {
					term++;
				} else {
					time = ent.getNoticeTime();
					String cTime = data.getString("time");
					if (!time.equalsIgnoreCase(cTime)) {
						term++;
					}
				}
				// The shared count is only overwritten when there is something new.
				if (term != 0) {
					AppSettings.NUMBER_NOTICE = term;
				}
				if (term > 0) {
					// Starting the overlay service while an overlay is shown replaces it with this
					// text.
					Intent intent = new Intent(this, NotificationHeadService.class);
					intent.putExtra("text", "B\u1ea1n c\u00f3 " + term + " c\u1ea3nh b\u00e1o m\u1edbi!");
					startService(intent);
					
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(getApplicationContext())
					        .setAutoCancel(true)
					        .setSmallIcon(R.drawable.icon_notification)
					        .setContentTitle("Warning Me")
					        .setContentText("B\u1ea1n c\u00f3 " + term + " c\u1ea3nh b\u00e1o m\u1edbi!");
					
					Intent resultIntent = new Intent(getApplicationContext(), SlidingMainActivity.class);

					// The parent stack lets Back from the opened activity reach its declared
					// parent; FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

					stackBuilder.addParentStack(SlidingMainActivity.class);

					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent =
					        stackBuilder.getPendingIntent(
					            0,
					            PendingIntent.FLAG_UPDATE_CURRENT
					        );
					mBuilder.setContentIntent(resultPendingIntent);
					
					// Sound is on by default when the preference was never set.
					boolean statusRingTone = PreferenceUtils.getBool(AppSettings.MODE_RINGTONE, true);
					if (statusRingTone) {
						try {
							Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
							mBuilder.setSound(uri);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				    NotificationManager mNotificationManager =
				        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				    
				    Notification note = mBuilder.build();
				    
				    // Posting under the same id replaces an earlier alert, and the overlay buttons
				    // cancel it by this id.
				    mNotificationManager.notify(1235, note);
				    VibrationUtils.vibration((Vibrator) getSystemService(VIBRATOR_SERVICE));
					
					// Saving records the new time, so the same notice arriving again unchanged
					// yields term 0.
					saveDB(data, dao);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Haversine: a is the squared half-chord, c the central angle in radians, scaled by 6366000 to
	 * the figure compared against 250 metres; points 0.001 degrees of latitude apart give c of
	 * about 1.745e-5 and a result near 111.
	 */
	public static double distance(LatLng StartP, LatLng EndP) {
		double lat1 = StartP.latitude;
		double lat2 = EndP.latitude;
		double lon1 = StartP.longitude;
		double lon2 = EndP.longitude;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return 6366000 * c;
	}
}
