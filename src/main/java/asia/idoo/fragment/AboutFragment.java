/*
 * Shows the app's about screen: it fills a text view with the installed version name and returns
 * the user to the main content when the back image is clicked or the body is swiped right. Both
 * actions go through the sliding menu of the hosting SlidingMainActivity. The fragment gets that
 * activity from its constructor or from onAttach.
 */
package asia.idoo.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import asia.idoo.utils.OnSwipeTouchListener;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;

/**
 * Lop fragment den information app
 * 
 */
public class AboutFragment extends Fragment {
	private SlidingMainActivity act;

	/**
	 * Khoi tao
	 * 
	 * @param mainActivity
	 */
	public AboutFragment(SlidingMainActivity mainActivity) {
		act = mainActivity;
	}

	public AboutFragment() {
	}

	/** A fragment that the system restores comes back through the empty constructor. */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a SlidingMainActivity; any other host throws
		// ClassCastException here.
		act = (SlidingMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			PackageInfo pInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			// This view is looked up through the activity rather than through this fragment's
			// view. If the package lookup fails, the text keeps whatever the layout gave it.
			TextView tvtVersion = (TextView) getActivity().findViewById(
					R.id.tvt_version_app);
			tvtVersion.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ImageView btnAboutBack = (ImageView) getView().findViewById(
				R.id.btnAboutBack);
		btnAboutBack.setOnClickListener(aboutBackListener);
		LinearLayout linearBodyAboutUs = (LinearLayout) getView().findViewById(
				R.id.linearBodyAboutUs);
		linearBodyAboutUs.setOnTouchListener(new OnSwipeTouchListener(getActivity()
				.getApplicationContext()) {

			@Override
			public void onSwipeRight() {
				act.getSm().showContent();
			}
		});
	}

	/**
	 * Reads act at click time, so it uses the activity set by onAttach even though the listener is
	 * built when the fragment is constructed.
	 */
	private View.OnClickListener aboutBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			act.getSm().showContent();
		}
	};
}
