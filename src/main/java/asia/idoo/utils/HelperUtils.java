/*
 * Static helpers for screens and network code. They build API endpoint URLs from the server base
 * plus a path for each endpoint, check connectivity, cut the time out of a timestamp string, and
 * build a two-button dialog that reports the user's choice through UtilsListener callbacks.
 */
package asia.idoo.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import asia.idoo.constants.AppSettings;

public class HelperUtils {

	/**
	 * Joins the server base and the path for the given endpoint; an enum value with no case here
	 * yields null.
	 */
	static public String getAPIUri(AppSettings.API enumAPI){
		String uri = null;

		switch(enumAPI){

		case REG_DEVICE:
			uri = AppSettings.API_SERVER + AppSettings.API_REG_DEVICE;
			break;
		case DATA_NOTICES:
			uri = AppSettings.API_SERVER + AppSettings.API_DATA_NOTICES;
			break;
		case REG_NODE:
			uri = AppSettings.API_SERVER + AppSettings.API_REG_NODE;
			break;
		case DONATE:
			uri = AppSettings.API_SERVER + AppSettings.API_DONATE;
			break;

		}

		return uri;
	}

	static public boolean isDeviceOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * For input shaped "YYYY-MM-DD HH:MM:SS", characters 11 to 15 are "HH:MM"; strings shorter
	 * than 16 characters throw StringIndexOutOfBoundsException.
	 */
	static public String getHourMinString(String timer){
		String hourmin;

		// [YYYY-MM-DD HH:MM:SS]
		hourmin = timer.substring(11, 16);

		return hourmin;
	}

	static public Dialog createDialog(Context context,
			String title,
			String message,
			String btnOkName,
			String btnCancelName,
			final UtilsListener<Void> pCallbackOk,
			final UtilsListener<Void> pCallbackCancel
			){

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The dialog is not cancelable, so only the buttons close it; each button dismisses the
		// dialog before calling its listener, and both listeners must be non-null.
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(btnOkName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
				pCallbackOk.onCallback(null);

			}
		})
		.setNegativeButton(btnCancelName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
				pCallbackCancel.onCallback(null);

			}
		});
		Dialog dialog = builder.create();

		return dialog;
	}
}
