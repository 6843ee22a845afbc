/*
 * Shows the saved notices in a pull-to-refresh list inside the sliding menu and links that list to
 * the map fragment found at R.id.content_frame. On start it reads every notice from DaoNotices on
 * a background thread and builds the adapter. A pull calls reloadData, which asks the server for
 * notices near the map's location, replaces the saved rows on success, reloads the adapter from
 * the database and asks the map to refresh. Clicking an item selects that notice on the map; the
 * back image or a left swipe redraws the map markers and closes the menu. The activity is held in
 * a static field shared by every instance.
 */
package asia.idoo.fragment;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import asia.idoo.adapter.NoticeAdapter;
import asia.idoo.api.HttpRequestApi;
import asia.idoo.constants.AppSettings;
import asia.idoo.customview.CustomPullListView;
import asia.idoo.dao.DaoNotices;
import asia.idoo.entity.NoticeEntity;
import asia.idoo.utils.OnSwipeTouchListener;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;

import com.jeremyfeinstein.slidingmenu.lib.CustomViewAbove;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lớp fragment đến danh sách vị trí
 */
public class ListNoticeFragment extends Fragment implements
		CustomViewAbove.OnPageChangeListener {

	/**
	 * newInstance sets this, so the last call decides which activity all instances use, and every
	 * map lookup in this class goes through it.
	 */
	private static SlidingMainActivity act;
	NoticeAdapter adapter;
	CustomPullListView myList;
	/**
	 * Kept only so that a refresh still running when a new one starts can be cancelled.
	 */
	AsyncTask<String, Integer, List<NoticeEntity>> myAsyncTask;

	/**
	 * Khởi tạo
	 * 
	 * @param title
	 * @param message
	 * @param mainActivity
	 * @return
	 */
	public static final ListNoticeFragment newInstance(int title,
			String message, SlidingMainActivity mainActivity) {
		act = mainActivity;
		ListNoticeFragment f = new ListNoticeFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's own layout parameters are not resolved against a parent.
		return inflater.inflate(R.layout.fragment_list_notice, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		myList = (CustomPullListView) view.findViewById(R.id.listView);
		myList.setDividerHeight(0);
		myList.setonRefreshListener(listenerRefresh);
		// A left swipe does the same as the back image: it rebuilds the markers with false, shows
		// the area and returns to the content.
		myList.setOnTouchListener(new OnSwipeTouchListener(
				getActivity().getApplicationContext()) {
			public void onSwipeLeft() {
				MapMainFragment mFrag = (MapMainFragment) act
						.getSupportFragmentManager().findFragmentById(
								R.id.content_frame);
				mFrag.buildMarketToMap(false);
				mFrag.showArea();
				act.getSm().showContent();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new AsyncTask<String, Integer, List<NoticeEntity>>() {

			@Override
			protected List<NoticeEntity> doInBackground(String... params) {
				List<NoticeEntity> list;
				// The task may run after the fragment is detached; returning an empty list then
				// avoids touching a missing context.
				if (getActivity() == null) {
					list = new ArrayList<NoticeEntity>();
				} else {
					DaoNotices daoNotice = new DaoNotices(getActivity()
							.getApplicationContext());
					list = daoNotice.getAll();
				}
				return list;
			}

			protected void onPostExecute(List<NoticeEntity> notices) {
				if (getView() != null) {
					LinearLayout linearProgress = (LinearLayout) getView()
							.findViewById(R.id.linearProgress);
					linearProgress.setVisibility(View.GONE);
					// The adapter is created here; reloadData later clears and refills this same
					// object instead of making a new one.
					adapter = new NoticeAdapter(getActivity(), notices);
					adapter.notifyDataSetChanged();
					myList.setAdapter(adapter);
					myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							MapMainFragment mFrag = (MapMainFragment) act
									.getSupportFragmentManager()
									.findFragmentById(R.id.content_frame);
							// The map fragment uses the item's noticeId to select the notice.
							NoticeEntity entity = (NoticeEntity) myList
									.getItemAtPosition(position);
							mFrag.selectNotice(entity.getNoticeId());
						}
					});
				}
			}
		}.execute("execute");

		ImageView btn_noticeBack = (ImageView) getView().findViewById(
				R.id.btn_noticeBack);
		btn_noticeBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Looks up the map fragment at click time, so the fragment currently in
				// R.id.content_frame must be a MapMainFragment.
				MapMainFragment mFrag = (MapMainFragment) act
						.getSupportFragmentManager().findFragmentById(
								R.id.content_frame);
				mFrag.buildMarketToMap(false);
				mFrag.showArea();
				act.getSm().showContent();
			}
		});
	}

	/**
	 * Required by CustomViewAbove.OnPageChangeListener; page changes need no handling here.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	/**
	 * Refresh ends the pull indicator 2000 ms later no matter how far the reload has got. The
	 * reload's own onPostExecute updates the list when it finishes.
	 */
	CustomPullListView.OnRefreshListener listenerRefresh = new CustomPullListView.OnRefreshListener() {

		@Override
		public void Refresh() {
			reloadData();
			myList.postDelayed(new Runnable() {

				@Override
				public void run() {
					myList.onRefreshComplete();
				}
			}, 2000);
		}

		@Override
		public void loadMore() {
			// Loading more only writes a log line.
			Log.i("BASEMAP", "LOAD MORE");
		}

	};

	/**
	 * Takes the location from the map fragment; when it is null, nothing is requested and the list
	 * stays as it is. An earlier task that is still running is cancelled first, and a cancelled
	 * AsyncTask skips onPostExecute, so only the newest result reaches the adapter.
	 */
	public void reloadData() {
		final MapMainFragment mFrag = (MapMainFragment) act
				.getSupportFragmentManager().findFragmentById(
						R.id.content_frame);
		final Location loClient = mFrag.getLocationForList();
		if (myAsyncTask != null
				&& myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			myAsyncTask.cancel(true);
		}
		if (loClient != null) {
			myAsyncTask = new AsyncTask<String, Integer, List<NoticeEntity>>() {
				@Override
				protected List<NoticeEntity> doInBackground(String... params) {
					if (getActivity() != null) {
						DaoNotices daoLocaltion = new DaoNotices(
								getActivity().getApplicationContext());
						// Toa do client
						double dLatitude = loClient.getLatitude();
						double dLongitude = loClient.getLongitude();
						// goi api
						HttpRequestApi reAPI = new HttpRequestApi(
								getActivity().getApplicationContext(),
								AppSettings.API.DATA_NOTICES);
						reAPI.addParam("deviceAuthKey",
								PreferenceUtils.getString(
										AppSettings.AUTH_KEY, ""));
						reAPI.addParam("lat", Double.toString(dLatitude));
						reAPI.addParam("lng", Double.toString(dLongitude));
						// The stored range is multiplied by 1000 before sending: the default of 1
						// sends inRange=1000, and a stored 5 sends 5000.
						reAPI.addParam("inRange", Integer
								.toString(PreferenceUtils.getInt(
										AppSettings.IN_RANGE, 1) * 1000));
						JSONObject result = reAPI.doRequest();
						if (result != null) {
							// If the reply has no readable code, getInt throws, the catch prints
							// it and code stays 0, so the reply is handled as a success.
							Integer code = 0;
							try {
								code = result.getInt("code");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							if (code == 0) {
								// Success
								try {
									JSONArray dataNotices = result
											.getJSONArray("notices");
									int numberNotis = dataNotices.length();
									int numberTerms = 0;
									DaoNotices daoNotice = new DaoNotices(
											getActivity()
													.getApplicationContext());
									for (int i = 0; i < numberNotis; i++) {
										JSONObject dt = dataNotices
												.getJSONObject(i);
										String noticeId = dt.getString("id");
										NoticeEntity n = daoNotice
												.getEntity(noticeId);
										if (n == null) {
											numberTerms += 1;
										}
									}
									// Only a successful reply replaces the saved notices; after
									// null or a nonzero code the list keeps what it had.
									daoLocaltion.deleteEntity();
									// Each saved NoticeEntity is built from the item's id,
									// cate_code, name, time, lat, lng, address and sum keys.
									for (int i = 0; i < numberNotis; i++) {
										JSONObject dt = dataNotices
												.getJSONObject(i);
										String noticeId = dt.getString("id");
										String noticeCateCode = dt
												.getString("cate_code");
										String noticeName = dt
												.getString("name");
										String noticeTime = dt
												.getString("time");
										double noticeLat = dt.getDouble("lat");
										double noticeLng = dt.getDouble("lng");
										String noticeAddress = dt
												.getString("address");
										int noticeSum = dt.getInt("sum");
										daoNotice
												.saveEntity(new NoticeEntity(
														noticeId, noticeCateCode,
														noticeName, noticeTime,
														noticeLat, noticeLng,
														noticeAddress, noticeSum));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Fragment detached while loading
					if (getActivity() == null) {
						return new ArrayList<NoticeEntity>();
					}
					DaoNotices daoNotice = new DaoNotices(getActivity()
							.getApplicationContext());
					// The list shown comes from the database, so it holds what was saved above, or
					// after a failed reply the notices kept from before.
					return daoNotice.getAll();
				}

				@Override
				protected void onPostExecute(List<NoticeEntity> notices) {
					// The fragment may be gone by the time the reply arrives; in that case nothing
					// is updated.
					if (getView() == null) {
						return;
					}
					LinearLayout linearProgress = (LinearLayout) getView()
							.findViewById(R.id.linearProgress);
					linearProgress.setVisibility(View.GONE);
					adapter.clear();
					adapter.addAll(notices);
					adapter.notifyDataSetChanged();
					// Called after the adapter is refilled, once for each reload that completes.
					mFrag.refreshDataForMap();
				};

			}.execute("execute");
		}
	}
}
