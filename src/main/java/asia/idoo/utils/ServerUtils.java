/*
 * Wraps the app's server calls: registering the device, reporting a node at a location, fetching
 * notices near a location, donating, and refreshing the paid flag. Each call builds an
 * HttpRequestApi for one endpoint, adds string parameters and passes the caller's listener to
 * execute. putNode and liveNotices need a device auth key stored in PreferenceUtils. When none is
 * stored, they register first, save the returned key and call themselves again, so that key is
 * state shared by putNode, liveNotices and donate.
 */
package asia.idoo.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import asia.idoo.api.HttpRequestApi;
import asia.idoo.api.HttpRequestListener;
import asia.idoo.constants.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtils {
	
	/**
	 * The device ID sent is the Android ID followed directly by the telephony device ID, with no
	 * separator; the server's reply goes to the given listener.
	 */
	static public void regDevice(Context context, HttpRequestListener<JSONObject> pHttpRequestListener) {

String android_id = Settings.Secure.getString(context.getContentResolver(),
			            Settings.Secure.ANDROID_ID); 

TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
String device_id = telephonyManager.getDeviceId();

Log.d("BASEMAP","Android ID : "+android_id+"-"+device_id);

HttpRequestApi reAPI = new HttpRequestApi(context, AppSettings.API.REG_DEVICE);
reAPI.addParam("deviceID", (android_id+device_id));
reAPI.addParam("deviceType", "android");
reAPI.execute(pHttpRequestListener);
	}
	
	
	static public void donate(Context context, HttpRequestListener<JSONObject> pHttpRequestListener) {
		HttpRequestApi request = new HttpRequestApi(context, AppSettings.API.DONATE);	
		String deviceAuthKey = PreferenceUtils.getString(AppSettings.AUTH_KEY, "");
		request.addParam("deviceAuthKey", deviceAuthKey);		
		
		// A null listener is replaced by one that ignores the result, so execute always receives a
		// listener.
		request.execute(pHttpRequestListener == null ? 
				new HttpRequestListener<JSONObject>() {

					@Override
					public void onPreExecute() {

					}

					@Override
					public void onPostExecute(JSONObject result) {

					}

				} : pHttpRequestListener);
	}

static public void putNode(final Context context, final HttpRequestListener<JSONObject> pHttpRequestListener, final Double pLat, final Double pLng, final int pCate, final boolean pIsAnonymous) {
	
	final String deviceAuthKey = PreferenceUtils.getString(AppSettings.AUTH_KEY, "");
	String accessTokenFB = PreferenceUtils.getString(AppSettings.ACCESS_TOKEN_FB, "");
	
	if(deviceAuthKey.isEmpty() || deviceAuthKey.equals("")){
		regDevice(context, new HttpRequestListener<JSONObject>() {
			
			@Override
			public void onPreExecute() {
				
			}
			
			@Override
			public void onPostExecute(JSONObject result) {
				if(result != null){
					Log.i("BASEMAP", result.toString());					
					try {
						// Once the key is saved, the recursive call finds it and takes the else
						// branch. A JSON error or a null reply reports null to the caller's
						// listener, which therefore must be non-null.
						PreferenceUtils.saveString(AppSettings.AUTH_KEY, result.getString("deviceAuthKey"));
						PreferenceUtils.saveBool(AppSettings.REG_DEVICE, true);
						ServerUtils.putNode(context, pHttpRequestListener, pLat, pLng, pCate, pIsAnonymous);
					} catch (JSONException e) {
						e.printStackTrace();
						pHttpRequestListener.onPostExecute(null);
					}										
				} else {
					pHttpRequestListener.onPostExecute(null);
				}
			}
		});		
	} else {
		HttpRequestApi reAPI = new HttpRequestApi(context, AppSettings.API.REG_NODE);
		reAPI.addParam("deviceAuthKey", (deviceAuthKey));
		// pLat and pLng are unboxed here, so they must be non-null on this path.
		reAPI.addParam("lat", Double.toString(pLat));
		reAPI.addParam("lng", Double.toString(pLng));
		reAPI.addParam("cateID", Integer.toString(pCate));		
		//accessToken
		if(pIsAnonymous == true && !accessTokenFB.isEmpty()){
			// The stored ACCESS_TOKEN_FB value is sent only when pIsAnonymous is true and the
			// value is non-empty.
			reAPI.addParam("accessToken", accessTokenFB);
		}
		reAPI.execute(pHttpRequestListener);
	}
}

static public void liveNotices(final Context context, final HttpRequestListener<JSONObject> pHttpRequestListener, final Double pLat, final Double pLng) {
	
	String deviceAuthKey = PreferenceUtils.getString(AppSettings.AUTH_KEY, "");
	
	if(deviceAuthKey.isEmpty() || deviceAuthKey.equals("")){
	regDevice(context, new HttpRequestListener<JSONObject>() {
		
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public void onPostExecute(JSONObject result) {
			if(result != null){
				Log.i("BASEMAP", result.toString());					
				
				try {
					PreferenceUtils.saveString(AppSettings.AUTH_KEY, result.getString("deviceAuthKey"));
					// Registration on this path also records the paid state: is_paid equal to 1
					// sets isCloseAd true, and any other number sets it false.
					PreferenceUtils.saveBool(AppSettings.isCloseAd, (result.getInt("is_paid") == 1) ? true : false);
					PreferenceUtils.saveBool(AppSettings.REG_DEVICE, true);
					
					ServerUtils.liveNotices(context, pHttpRequestListener, pLat, pLng);
				} catch (JSONException e) {
					e.printStackTrace();
					pHttpRequestListener.onPostExecute(null);
				}										
			} else {
				pHttpRequestListener.onPostExecute(null);
			}
		}
	});
	} else {
	
	HttpRequestApi reAPI = new HttpRequestApi(context, AppSettings.API.DATA_NOTICES);
	reAPI.addParam("deviceAuthKey", (deviceAuthKey));
	reAPI.addParam("lat", Double.toString(pLat));
	reAPI.addParam("lng", Double.toString(pLng));	
	// inRange is the stored IN_RANGE value times 1000, with a default of 1; a stored 3 is sent as
	// "3000".
	reAPI.addParam("inRange", Integer.toString(PreferenceUtils.getInt(AppSettings.IN_RANGE, 1)  * 1000));
	reAPI.execute(pHttpRequestListener);
	}
}

/**
 * Registers the device again only to refresh isCloseAd from is_paid; a null reply or a JSON error
 * leaves the stored flag unchanged and reports nothing back.
 */
static public void getInformationIsPaid(final Context context){	
		regDevice(context, new HttpRequestListener<JSONObject>() {
			
			@Override
			public void onPreExecute() {
				
			}
			
			@Override
			public void onPostExecute(JSONObject result) {
				if(result != null){
					Log.i("BASEMAP", result.toString());
					try {
						
						PreferenceUtils.saveBool(AppSettings.isCloseAd, (result.getInt("is_paid") == 1) ? true : false);
					
					} catch (JSONException e) {
						e.printStackTrace();
					
					}							
				
				}
			}
		});
	}
}
