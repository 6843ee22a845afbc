// Stand-in for the Instabug SDK's InstabugPreferences: the reporter's own shared preferences.
package com.instabug.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class InstabugPreferences {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("instabug", Context.MODE_PRIVATE);
    }
}
