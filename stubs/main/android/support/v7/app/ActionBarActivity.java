// Stand-in for appcompat's ActionBarActivity: support-v4 FragmentActivity with the platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
