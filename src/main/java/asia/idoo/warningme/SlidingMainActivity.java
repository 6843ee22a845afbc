/*
 * Hosts the main screen: a sliding menu with a notice list on the left, a map in the content area
 * and an about panel on the right. It also binds to the Google Play in-app billing service to find
 * out whether the ads-removal product is owned. When the binding completes, onServiceConnected
 * stores the interface and runs isPaidAds, which sets adsRemoved before iabConnected is raised. A
 * caller that waits for isIABConnected therefore sees the finished purchase check. Lifecycle
 * callbacks record in preferences whether the activity is running and which callback ran last.
 */
package asia.idoo.warningme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import asia.idoo.constants.AppSettings;
import asia.idoo.fragment.AboutFragment;
import asia.idoo.fragment.ListNoticeFragment;
import asia.idoo.fragment.MapMainFragment;
import asia.idoo.services.NotifyExpireDeal;
import asia.idoo.utils.PreferenceUtils;

import com.android.vending.billing.IInAppBillingService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import org.json.JSONObject;

public class SlidingMainActivity extends SlidingBaseActivity  implements
		ServiceConnection {

	public SlidingMainActivity() {
		super(R.string.warning_me);
	}
	/**
	 * Set only by isPaidAds, and only from false to true; nothing here resets it.
	 */
	boolean adsRemoved = false;
	/**
	 * Becomes true once the first connection has run its purchase check; onServiceDisconnected
	 * leaves it set while mIABService goes back to null.
	 */
	boolean iabConnected =false;
	

	public boolean isAdsRemoved() {
		return adsRemoved;
	}


	

	public boolean isIABConnected() {
		return iabConnected;
	}




	/**
	 * Null until the billing service connects and again after it disconnects; onDestroy unbinds
	 * only while it is non-null.
	 */
	IInAppBillingService mIABService;
	
	
	public IInAppBillingService getmIABService() {
		return mIABService;
	}

	public void setmIABService(IInAppBillingService mIABService) {
		this.mIABService = mIABService;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Turns the raw binder into the AIDL billing proxy, which the purchase query on the next
		// line needs.
		mIABService =IInAppBillingService.Stub.asInterface(service);
		isPaidAds();
		iabConnected =true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mIABService =null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();  
		if(mIABService != null) {
			unbindService(this);
		}
		PreferenceUtils.saveBool(AppSettings.APP_RUNNING,false);
		PreferenceUtils.saveString(AppSettings.STATE_APP, "Detroy");
	}

	/**
	 * Check các sản phẩm của user mua
	 */
	public void isPaidAds() {
		try {
			// Asks billing API version 3 for owned one-time ("inapp") products of this package; a
			// null continuation token requests the first page of results.
			Bundle ownedItems = mIABService.getPurchases(3,
					this.getPackageName(), "inapp",
					null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// A response code of 0 means the query succeeded; any other code leaves adsRemoved
			// unchanged.
			if (response == 0) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					Log.i("IN-APP","purchaseData: " + purchaseDataList.get(i));

					// Each entry is a JSON purchase record; a malformed one throws here and lands
					// in the outer catch, which ends the loop over the remaining entries.
					JSONObject obj = new JSONObject(purchaseData);
					
					// This inner catch only covers field access, so an entry with a wrongly typed
					// field is skipped and the loop goes on.
					try {
						if (obj.has("productId") && obj.has("purchaseState")) {
							
							// Ads count as removed only for product warningme_remove_ads with
							// purchaseState 0; a record with any other state leaves the flag
							// false.
							if(obj.getString("productId").equals("warningme_remove_ads") && obj.getInt("purchaseState") == 0)
								adsRemoved = true;
							
								
						}
					} catch (Exception e) {
						
					}

				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			Log.i("IN-APP",e.toString());
		}

	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_content_frame);
		
		// Above Gingerbread, installs a thread policy that permits everything, so StrictMode does
		// not flag blocking work on the UI thread, such as the synchronous getPurchases call.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		
		
		// The explicit package is needed because newer Android versions reject binding to a
		// service through an implicit intent.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		
		this.bindService(serviceIntent, this, 1);
		startService(new Intent(this, NotifyExpireDeal.class));

		
		// Turns on both the left and the right menu; the right menu's layout and shadow are set
		// just below.
		getSm().setMode(SlidingMenu.LEFT_RIGHT);
		getSm().setTouchModeAbove(1);
		

		getSm().setSecondaryMenu(R.layout.sliding_menu_frame_two);
		getSm().setSecondaryShadowDrawable(R.drawable.shadowright);

		// Fragments are added only on first creation; after recreation the fragment manager
		// restores them itself, and adding them again would stack duplicates.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			ListNoticeFragment fr = ListNoticeFragment.newInstance(0,"",
					this);
			t.replace(R.id.menu_frame, fr);
			t.commit();
			
			this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MapMainFragment(this)).commit();
			
			this.getSupportFragmentManager().beginTransaction()
			.replace(R.id.menu_frame_two, new AboutFragment(this)).commit();		
			
			
		}
		
		// Turns off swipe gestures for opening the menus.
		getSm().setSlidingEnabled(false);
		

		PreferenceUtils.saveBool(AppSettings.APP_RUNNING, true);
		PreferenceUtils.saveString(AppSettings.STATE_APP, "Create");
		
	}
	

	
	protected void onRestart(){
		super.onRestart();
		Log.i("BASEMAP","RESTART APP");
		PreferenceUtils.saveBool(AppSettings.APP_RUNNING,true);
		PreferenceUtils.saveString(AppSettings.STATE_APP, "Restart");
	}
	
	protected void onPause(){
		// Written before super.onPause, so the not-running state is stored as soon as the activity
		// leaves the foreground; onRestart sets it back to true.
		PreferenceUtils.saveBool(AppSettings.APP_RUNNING,false);
		PreferenceUtils.saveString(AppSettings.STATE_APP, "Pause");
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// The activity finishes only if the user confirms in the dialog, not on the back press
		// itself.
		Dialog dialog = createDialog();
		dialog.show();
	}
	public Dialog createDialog(){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Not cancelable, so the dialog closes only through its buttons; the positive one also
	    // finishes the activity, the negative one only dismisses the dialog.
	    builder.setTitle("Warning Me")
	           .setIcon(R.drawable.ic_launcher)
	           .setMessage("Bạn muốn thoát ứng dụng?")
	           .setCancelable(false)
	           .setPositiveButton("Chấp nhận", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                    finish();
	               }
	           })
	           .setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });


	    Dialog dialog = builder.create();
	    return dialog;

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	

}
