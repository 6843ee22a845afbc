/*
 * Shows a loading screen while it prepares the local database and registers the device, then moves
 * on to SlidingMainActivity. onCreate starts a dot animation, then runs createDB and runApp.
 * createDB copies the database only while the CREATED_DB preference is false. runApp registers the
 * device with the server when no auth key is stored and checks connectivity. A background thread
 * then waits AppSettings.SPLASH_TIME and opens the main activity only if the device was online;
 * when offline, a dialog offers Wi-Fi settings or exit. The CREATED_DB, REG_DEVICE and AUTH_KEY
 * preferences persist, so later launches skip finished steps.
 */
package asia.idoo.warningme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import asia.idoo.api.HttpRequestListener;
import asia.idoo.connection.DataBaseHelper;
import asia.idoo.constants.AppSettings;
import asia.idoo.utils.HelperUtils;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.utils.ServerUtils;
import asia.idoo.utils.UtilsListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
	private TextView txtStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiti_splash);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		PreferenceUtils.saveBool(AppSettings.APP_RUNNING, true);
		// Runs for 5000 ms with a tick every 500 ms, about ten steps; each step adds one dot to
		// the status text, wrapping from three dots back to none. Text matching none of the four
		// strings is left unchanged.
		new CountDownTimer(5000, 500) {

			public void onTick(long millisUntilFinished) {
				if (txtStatus.getText().toString()
						.equalsIgnoreCase("Đang tải   ")) {
					txtStatus.setText("Đang tải.  ");
				} else if (txtStatus.getText().toString()
						.equalsIgnoreCase("Đang tải.  ")) {
					txtStatus.setText("Đang tải.. ");
				} else if (txtStatus.getText().toString()
						.equalsIgnoreCase("Đang tải.. ")) {
					txtStatus.setText("Đang tải...");
				} else if (txtStatus.getText().toString()
						.equalsIgnoreCase("Đang tải...")) {
					txtStatus.setText("Đang tải   ");
				}
			}

			public void onFinish() {

			}
		}.start();
		Log.i("BASEMAP","CREATE SPLASH CREEN");
		
		// kiem tra bo nho, luu co so du lieu
		createDB();
		// chay ung dung
		runApp();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the paid status is requested each time the splash returns to
		// the foreground.
		ServerUtils.getInformationIsPaid(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart(); 

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user comes back to a stopped splash, for example from Wi-Fi settings or after
		// the main screen finishes, the splash closes instead of showing again.
		this.finish();
	}

	/**
	 * Tạo csdl
	 */
	public void createDB() {
		Boolean createDB = PreferenceUtils.getBool(
				"CREATED_DB", false);
		Log.i("Preference CREATED_DB",
				createDB.toString());
		// The flag is saved only after createDataBase succeeds, so a failed copy is tried again on
		// the next launch.
		if (createDB == false) {
			DataBaseHelper myDbHelper = new DataBaseHelper(this);
			try {
				myDbHelper.createDataBase();
				PreferenceUtils.saveBool("CREATED_DB", true);
			} catch (IOException ioe) {
				// The failure is rethrown as an Error, which ends the app rather than letting it
				// continue without a database.
				throw new Error("Unable to create database");
			}
		}
	}

	/**
	 * Register device with Notify notice when message come
	 */
	public void runApp() {
		//Check Device register
		Boolean REG_DEVICE = PreferenceUtils.getBool(AppSettings.REG_DEVICE, false);
		String AUTH_KEY =PreferenceUtils.getString(AppSettings.AUTH_KEY, "");
		
		// Registers when either the flag is false or no key is stored; REG_DEVICE true with an
		// empty key still registers.
		if (REG_DEVICE == false
				|| (AUTH_KEY.isEmpty() || AUTH_KEY.equals(""))) {
		
			ServerUtils.regDevice(getApplicationContext(), new HttpRequestListener<JSONObject>() {

				@Override
				public void onPreExecute() {		
				}

				@Override
				public void onPostExecute(JSONObject result) {
					// A null result saves nothing, so registration is attempted again on the next
					// launch.
					if(result!= null){
						Log.i("BASEMAP", result.toString());
						try {
							// deviceAuthKey is read first: if it is missing, nothing is saved; if
							// only is_paid is missing, the key and REG_DEVICE are saved but
							// isCloseAd is not.
							PreferenceUtils.saveString(AppSettings.AUTH_KEY, result.getString("deviceAuthKey"));
							PreferenceUtils.saveBool(AppSettings.REG_DEVICE, true);
							// An is_paid of 1 maps to true; any other number maps to false.
							PreferenceUtils.saveBool(AppSettings.isCloseAd, (result.getInt("is_paid") ==1?true:false));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
		}
		
		// Read once; both the dialog and the delayed launch depend on this single value, so
		// reconnecting later does not start the main screen.
		boolean isDeviceOnline = HelperUtils.isDeviceOnline(getApplicationContext());	
		
		if(!isDeviceOnline){
			// The positive button opens Wi-Fi settings; the negative one finishes the splash.
			Dialog dialog = HelperUtils.createDialog(this,"Nhắc nhở", "Không có tín hiệu internet...\nVui lòng bật 3G hay WIFI để truy cập.","Cài đặt","Hủy bỏ", 
					new UtilsListener<Void>() {
						
						@Override
						public void onCallback(Void result) {
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						}
					},new UtilsListener<Void>(){
						@Override
						public void onCallback(Void result) {
							finish();
						}
					});
			dialog.show();
			
		}		
		// chuyển đến main screen
		Thread background = new Thread() {
			public void run() {

				// Any exception, including an interrupted sleep, is swallowed, and the main screen
				// is then not opened.
				try {

					// Thread will sleep for 3 seconds
					sleep(AppSettings.SPLASH_TIME);
					
					// When offline, the thread still sleeps but opens nothing, leaving the user on
					// the dialog.
					if(isDeviceOnline){
						// After 3 seconds redirect to another intent
						Intent setup_access = new Intent(
								SplashScreenActivity.this,
								SlidingMainActivity.class);
						// CLEAR_TOP removes activities above an existing SlidingMainActivity in
						// the task instead of stacking another instance.
						setup_access
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(setup_access);
					}
					

				} catch (Exception e) {

				}
			}
		};

		// start thread
		background.start();

	}
	/**
	 * Builds the offline reminder directly with AlertDialog: not cancelable; the positive button
	 * cancels and opens Wi-Fi settings, the negative button cancels and finishes.
	 */
	protected Dialog createDialog(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Nhắc nhở")
	           .setMessage("Không có tín hiệu internet...\nVui lòng bật 3G hay WIFI để truy cập.")
	           .setCancelable(false)
	           .setPositiveButton("Cài đặt", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.cancel();
	            	   startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	                    
	               }
	           })
	           .setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                    finish();
	               }
	           });
	    
	    Dialog dialog = builder.create();
	    return dialog;
		
	}
	
}
