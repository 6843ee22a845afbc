/*
 * Thin static wrappers that read and write typed values in one named preference file, reached
 * through the application-wide context from IdooApplication. Every call reopens the file with
 * MODE_MULTI_PROCESS rather than keeping a SharedPreferences instance, and every save commits
 * synchronously, so a following read sees the new value.
 */
package asia.idoo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import asia.idoo.warningme.IdooApplication;

public class PreferenceUtils {


	/**
	 * Save file preferences all
	 */
	private static String mPrefName = "idoo_preference_warningme";

	/**
	 * Each save opens its own editor and calls commit(), which blocks until the value is written;
	 * writes to several keys are never batched together.
	 */
	static public void saveString(String key, String value) {
		SharedPreferences pref = IdooApplication.getContext()
				.getSharedPreferences(mPrefName, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	static public void saveInt(String key, int value) {
		SharedPreferences pref = IdooApplication.getContext()
				.getSharedPreferences(mPrefName, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	static public void saveLong(String key, long value) {
		SharedPreferences pref = IdooApplication.getContext()
				.getSharedPreferences(mPrefName, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	static public void saveBool(String key,boolean value) {
		SharedPreferences pref = IdooApplication.getContext()
				.getSharedPreferences(mPrefName, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Getters return defValue when the key is absent; a key stored with a different type makes the
	 * SharedPreferences getter throw ClassCastException.
	 */
	static public boolean getBool(String key, boolean defValue) {
		SharedPreferences settings = IdooApplication
				.getContext().getSharedPreferences(mPrefName,
						Context.MODE_MULTI_PROCESS);
	return settings.getBoolean(key, defValue);
	}

	static public int getInt(String key, int defValue) {
		SharedPreferences settings = IdooApplication
				.getContext().getSharedPreferences(mPrefName,
						Context.MODE_MULTI_PROCESS);
	return settings.getInt(key, defValue);
	}

	static public String getString(String key, String defValue) {
	SharedPreferences settings = IdooApplication.getContext()
				.getSharedPreferences(mPrefName, Context.MODE_MULTI_PROCESS);
	String result = settings.getString(key, defValue);
	return result;
	}

	static public long getLong(String key, long defValue) {
		SharedPreferences settings = IdooApplication
				.getContext().getSharedPreferences(mPrefName,
						Context.MODE_MULTI_PROCESS);
		return settings.getLong(key, defValue);
	}

	/**
	 * Unlike getString, this first checks that the application context exists and returns defValue
	 * instead of failing when there is none.
	 */
	static public String getStringPref(String key, String defValue) {
	String result = defValue;

	if (IdooApplication.getContext() != null) {
			SharedPreferences settings = IdooApplication.getContext()
					.getSharedPreferences(mPrefName,
							Context.MODE_MULTI_PROCESS);
			result = settings.getString(key, defValue);
		} 

	return result;
	}
}
