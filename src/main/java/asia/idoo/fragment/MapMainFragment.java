/*
 * Shows a Google map of locally stored notices in three categories, lets the user report a new
 * notice at their own position, and lays a settings panel and a Facebook sharing prompt over the
 * map. Setup runs from onActivityCreated through setUpApp, which obtains the map, connects the
 * location client and restores any report cooldowns saved in preferences; onConnected then calls
 * refreshDataForMap. Server replies from ServerUtils are written into DaoNotices, buildMarketToMap
 * redraws every stored notice as a marker, and showArea draws the range circle around the user.
 * The loading banner doubles as a busy flag that most buttons check, flagNotice tells the next
 * redraw to slide a marker in, and mMarkers maps notice ids to markers for selectNotice.
 */
package asia.idoo.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.idoo.api.HttpRequestListener;
import asia.idoo.constants.AppSettings;
import asia.idoo.dao.DaoNotices;
import asia.idoo.entity.NoticeEntity;
import asia.idoo.services.GPSTracker;
import asia.idoo.utils.HelperUtils;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.utils.ServerUtils;
import asia.idoo.warningme.IdooApplication;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;
import asia.idoo.warningme.SplashScreenActivity;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map registers this object for marker clicks, long clicks and my-location button clicks, and
 * the location client uses it for connection callbacks and location updates; the seek bar and drag
 * callbacks are empty, and info-window taps go to an anonymous listener set in setUpMapIfNeeded
 * rather than to onInfoWindowClick here.
 */
public class MapMainFragment extends Fragment implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener,
        SeekBar.OnSeekBarChangeListener, GoogleMap.OnMapLongClickListener {

    /**
     * Platform location manager, assigned at the end of onActivityCreated and used only to ask
     * whether the GPS provider is enabled before moving the camera, refreshing or accepting a
     * report.
     */
    private LocationManager mlocManager;

    /**
     * One request object shared by all instances and passed to requestLocationUpdates in
     * onConnected; onLocationChanged ignores the updates it produces, and positions are read on
     * demand from the map or from getLastLocation instead.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000) // 5 seconds
            .setFastestInterval(16) // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Stays null until setUpMapIfNeeded gets it from the SupportMapFragment with id map;
     * checkReady and enableGoogleMap test it before use.
     */
    private GoogleMap mMap;
    /**
     * Built once by setUpLocationClientIfNeeded; connect is called from setUpApp and onResume and
     * disconnect from onPause, and callers such as putNode and refreshDataForMap check isConnected
     * before calling getLastLocation.
     */
    private LocationClient mLocationClient;

    GPSTracker gps;

    LinearLayout linearLayoutNoticeShareFb;

    /**
     * Added hidden in onActivityCreated; its isHidden state serves as the settings-closed test, so
     * the zoom, location and refresh buttons ignore clicks and the report buttons send nothing
     * while the panel is shown.
     */
    SettingFragment settingFragment;
    ListNoticeFragment listNoticeFragment;

    /**
     * Two overlay frames shown together with the settings panel and hidden again when it closes,
     * when the notice list opens, or when visibleView is called.
     */
    private FrameLayout bg_top;
    private FrameLayout bg_bottom;

    /**
     * Bobbing animation of the message bubble, started in onActivityCreated and cancelled by
     * hideBubbleMsg before the bubble fades out.
     */
    ObjectAnimator bubbleAnimator;

    boolean flagMenuSecond = true;

    /**
     * Shared by the three categories: the restore step in setUpApp adds it to each saved click
     * time, and each report listener builds its CountDownTimer with this length.
     */
    int TIME_PUT_NODE = 0;
    LinearLayout linearLayoutBubbleMsg;

    /**
     * Cooldown timers for the three report buttons, null until the first accepted click of that
     * category; each accepted click replaces the field with a new timer, and the timers started in
     * setUpApp to restore a cooldown are not stored here.
     */
    CountDownTimer timerCAClick;
    CountDownTimer timerTNClick;
    CountDownTimer timerKXClick;

    /**
     * True while a category's cooldown runs; set by the restore step in setUpApp and by each
     * report listener, cleared by the timer's onFinish, and tested first so a second report of the
     * same category is refused.
     */
    boolean flagCAClick = false;
    boolean flagTNClick = false;
    boolean flagKXClick = false;

    /**
     * While true, the next showArea does not move the camera; that call clears it.
     */
    boolean longClickMap = false;
    /**
     * Read only by runTimerSchedule's condition and cleared by hideBubbleMsg.
     */
    boolean flagBubbleMsg = false;
    boolean flagAnimation = false;

    /**
     * Category code of the report just sent, "CA", "KX" or "TN", or empty; buildMarketToMap reads
     * it to slide the first marker into place and then empties it, so only one redraw after a
     * report animates that way.
     */
    String flagNotice = "";
    boolean flagColor = false;

    /**
     * Shown in onPreExecute of each server call and hidden by hideLoading; the handlers for the
     * notice list, settings, sharing and reporting return early while it is visible, so a request
     * in flight blocks those actions.
     */
    private LinearLayout linearLayoutNoticeLoading;

    /**
     * Host activity, set by the one-argument constructor and again in onAttach; used for dialogs,
     * the sliding menu and finishing the screen.
     */
    private SlidingMainActivity act;

    public MapMainFragment() {
    }

    /**
     * Keeps the activity before onAttach runs; onActivityCreated hands the same reference to the
     * new SettingFragment.
     */
    public MapMainFragment(SlidingMainActivity mainActivity) {
        this.act = mainActivity;
    }

    /** A fragment that the system restores comes back through the empty constructor. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SlidingMainActivity; any other activity makes this cast throw
        // ClassCastException.
        this.act = (SlidingMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INITMAP", "KHOI TAO MAP");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main_map, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Looks up package information under the given name with its signatures and logs a
            // Base64 SHA digest of each; a NameNotFoundException or a missing digest algorithm is
            // caught and ignored, so the rest of setup runs either way.
            PackageInfo info = getActivity()
                    .getPackageManager()
                    .getPackageInfo("asia.idoo.fragment.MapMainFragment",
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Reset to false each time the activity is created, before the settings fragment is added
        // below.
        PreferenceUtils.saveBool(AppSettings.IS_ONLINE_FB, false);

        bg_top = (FrameLayout) getView().findViewById(R.id.background_top);
        bg_bottom = (FrameLayout) getView().findViewById(R.id.background_bottom);

        ImageView btnZoomIn = (ImageView) getView().findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zoom is applied only while the settings panel is hidden; map gestures are also
                // off while it is open, through enableGoogleMap.
                if (settingFragment.isHidden())
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });

        ImageView btnZoomOut = (ImageView) getView().findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingFragment.isHidden())
                    mMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });

        linearLayoutBubbleMsg = (LinearLayout) getView().findViewById(
                R.id.linearLayoutBubbleMsg);
        linearLayoutNoticeLoading = (LinearLayout) getView().findViewById(
                R.id.linearLayoutNoticeLoading);

        // Each cycle moves the bubble from its current offset to 20 px up over 300 ms and back the
        // same way, repeating until hideBubbleMsg cancels it.
        PropertyValuesHolder myView_Y = PropertyValuesHolder.ofFloat(
                View.TRANSLATION_Y, -20.0f);
        PropertyValuesHolder myView_X = PropertyValuesHolder.ofFloat(
                View.TRANSLATION_X, 0.0f);
        bubbleAnimator = ObjectAnimator.ofPropertyValuesHolder(
                linearLayoutBubbleMsg, myView_X, myView_Y);
        bubbleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        bubbleAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        bubbleAnimator.setDuration(300);
        bubbleAnimator.start();

        // Replace and hide go in one transaction, so the settings fragment is attached but not
        // visible; the toggle and hideMenu later call settingFragment.getView(), which needs the
        // fragment attached by then.
        settingFragment = new SettingFragment(this.act);
        FragmentTransaction fragSettingTransaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        fragSettingTransaction.replace(R.id.contentSettingFragment, settingFragment);
        fragSettingTransaction.hide(settingFragment);
        fragSettingTransaction.commit();

        // Obtains the map and starts the location client connection; the zoom listeners above only
        // touch mMap when clicked, by which time this has run.
        setUpApp();

        ImageView btnImgeNotice = (ImageView) getView().findViewById(
                R.id.btnImgeNotice);
        btnImgeNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a request is loading; otherwise closes an open settings panel
                // first, puts a fresh notice list into the sliding menu and opens the menu.
                if (linearLayoutNoticeLoading.getVisibility() != View.VISIBLE) {
                    if (!settingFragment.isHidden()) hideMenu();
                    FragmentTransaction t = act.getSupportFragmentManager()
                            .beginTransaction();
                    // A new list fragment is created on every press and replaces whatever the menu
                    // frame held.
                    t.replace(R.id.menu_frame,
                            ListNoticeFragment.newInstance(0, "", act));
                    t.commit();
                    act.getSm().toggle(true);

                    LinearLayout linearLayoutNotis = (LinearLayout) getView()
                            .findViewById(R.id.linearLayoutNotis);
                    // Opening the list resets the badge: it is hidden, its text cleared and both
                    // counters zeroed, which refreshDataForMap reads when it next picks the badge
                    // number.
                    linearLayoutNotis.setVisibility(View.GONE);
                    TextView txtViewNotisNumber = (TextView) getView()
                            .findViewById(R.id.txtViewNotisNumber);
                    txtViewNotisNumber.setText("");
                    AppSettings.NUMBER_NOTICE = 0;
                    AppSettings.NUMBER_NOTICE_MAIN = 0;

                    bg_top.setVisibility(View.GONE);
                    bg_bottom.setVisibility(View.GONE);

                }
            }
        });

        ImageView btnImageSetting = (ImageView) getView().findViewById(
                R.id.btnImageSetting);
        btnImageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the panel: opening shows it with slide_down and freezes map
                // gestures, closing restores gestures and first plays slide_up on the panel body.
                if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                    return;

                try {
                    // Built before the branch so both paths share the custom animation and back
                    // stack entry; the closing path holds it until the animation ends.
                    final FragmentTransaction fragTransaction = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    fragTransaction.setCustomAnimations(R.anim.slide_down, 0);
                    // Adding to the back stack lets the Back key reverse this show or hide.
                    fragTransaction.addToBackStack(null);
                    if (settingFragment.isHidden()) {
                        enableGoogleMap(false);
                        settingFragment.getView()
                                .findViewById(R.id.linearBodySetting)
                                .setVisibility(View.VISIBLE);
                        fragTransaction.show(settingFragment);
                        fragTransaction.commit();

                        bg_top.setVisibility(View.VISIBLE);
                        bg_bottom.setVisibility(View.VISIBLE);

                    } else {
                        // The hide is not committed here: the body slides up while still visible,
                        // and only onAnimationEnd sets it GONE and commits, otherwise the panel
                        // would disappear before the animation could be seen.
                        enableGoogleMap(true);
                        bg_top.setVisibility(View.GONE);
                        bg_bottom.setVisibility(View.GONE);

                        Animation slideUpAnim = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.slide_up);
                        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                settingFragment.getView()
                                        .findViewById(R.id.linearBodySetting)
                                        .setVisibility(View.GONE);
                                fragTransaction.hide(settingFragment);
                                fragTransaction.commit();
                                Log.i("BASEMAP", "HIDE FRAGMENT");
                            }
                        });
                        settingFragment.getView()
                                .findViewById(R.id.linearBodySetting)
                                .startAnimation(slideUpAnim);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The three report buttons are wired by id: btnImgeNoticePolice to caNodeListener,
        // btnImageNoticeJam to kxNodeListener and btnImgeNoticeAccident to tnNodeListener.
        ImageView btnImgeNoticePolice = (ImageView) getView().findViewById(
                R.id.btnImgeNoticePolice);
        btnImgeNoticePolice.setOnClickListener(caNodeListener);

        ImageView btnImageNoticeJam = (ImageView) getView().findViewById(
                R.id.btnImageNoticeJam);
        btnImageNoticeJam.setOnClickListener(kxNodeListener);

        ImageView btnImgeNoticeAccident = (ImageView) getView().findViewById(
                R.id.btnImgeNoticeAccident);
        btnImgeNoticeAccident.setOnClickListener(tnNodeListener);
        mlocManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
    }

    /**
     * Closes the settings panel the same way as the toggle: gestures come back at once, while the
     * hide is committed only after slide_up finishes. The notice list button calls it when the
     * panel is open.
     */
    private void hideMenu() {
        enableGoogleMap(true);

        final FragmentTransaction fragTransaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        fragTransaction.setCustomAnimations(R.anim.slide_down, 0);
        fragTransaction.addToBackStack(null);
        Animation slideUpAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up);
        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settingFragment.getView().findViewById(R.id.linearBodySetting)
                        .setVisibility(View.GONE);
                fragTransaction.hide(settingFragment);
                fragTransaction.commit();
                Log.i("BASEMAP", "HIDE FRAGMENT");
            }
        });
        settingFragment.getView().findViewById(R.id.linearBodySetting)
                .startAnimation(slideUpAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored false under AppSettings.active sends the user to the splash screen with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes this activity; a missing value counts as true.
        boolean check = PreferenceUtils.getBool(AppSettings.active, true);
        if (check == false) {
            Intent intent = new Intent(act, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            act.finish();
        }

        // Setup repeats on every resume; both helpers skip work when their object already exists,
        // and connect pairs with the disconnect in onPause.
        setUpMapIfNeeded();
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
    }

    @Override
    public void onPause() {
        // Disconnecting here means onResume's connect triggers onConnected again after each
        // resume.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // getActivity() is still non-null during onDestroy, since the fragment is detached only
        // later, in onDetach.
        GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(getActivity()
                .getApplicationContext());
        gaInstance.reportActivityStop(getActivity());
        super.onDestroy();

    }

    /**
     * A background Timer waits 3 s, then every second hops to the UI thread for its check; once
     * the fragment is detached and getActivity() returns null, the task cancels its own timer.
     */
    public void runTimerSchedule() {
        final Timer timerBubbleMsg = new Timer();
        timerBubbleMsg.schedule(new TimerTask() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!flagBubbleMsg && !flagCAClick && !flagKXClick) {

                            }
                        }
                    });
                } else {
                    timerBubbleMsg.cancel();
                }
            }
        }, 3000, 1000);
    }

    public void hideSetting() {
        // Unlike hideMenu, this looks the settings fragment up by container id, leaves map
        // gestures as they are and does not add the hide to the back stack; the hide is still
        // committed only after slide_up ends.
        final SettingFragment settingFragment = (SettingFragment) getActivity()
                .getSupportFragmentManager().findFragmentById(
                        R.id.contentSettingFragment);
        final FragmentTransaction fragTransaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        Animation slideUpAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up);
        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settingFragment.getView().findViewById(R.id.linearBodySetting)
                        .setVisibility(View.GONE);
                fragTransaction.hide(settingFragment);
                fragTransaction.commit();
                Log.i("BASEMAP", "HIDE FRAGMENT");
            }
        });
        settingFragment.getView().findViewById(R.id.linearBodySetting)
                .startAnimation(slideUpAnim);
    }

    /**
     * Gets the map and location client going, wires the location, refresh and share controls, then
     * restores each category's cooldown from the click time saved in preferences, so a cooldown
     * survives the screen being recreated.
     */
    private void setUpApp() {
        setUpMapIfNeeded();
        setUpLocationClientIfNeeded();
        mLocationClient.connect();

        ImageView btnMyLocation = (ImageView) getView().findViewById(
                R.id.btnMyLocation);
        // The location button recentres on the last known fix and the refresh button reloads
        // nearby notices; both listeners are fields defined further down.
        btnMyLocation.setOnClickListener(myLocaltionListener);

        ImageView btnMyRefresh = (ImageView) getView().findViewById(
                R.id.btnMyRefresh);
        btnMyRefresh.setOnClickListener(myRefreshListener);

        ImageView btnMenuShareFB = (ImageView) getView().findViewById(
                R.id.btnMenuShareFB);
        btnMenuShareFB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                    return;
                // Looks the settings fragment up by container id instead of using the field and
                // asks it to run onClickLogin; ignored while a request is loading.
                SettingFragment settingFrament = (SettingFragment) getActivity()
                        .getSupportFragmentManager().findFragmentById(
                                R.id.contentSettingFragment);
                settingFrament.onClickLogin();
            }
        });

        // Banner that updateNoticeFB slides in or out depending on the Facebook session; tapping
        // it runs the same login path as the share button.
        linearLayoutNoticeShareFb = (LinearLayout) getView().findViewById(
                R.id.linearLayoutNoticeShareFb);
        linearLayoutNoticeShareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                    return;
                goFaceBook();

            }
        });

        // This is the cooldown after each report, tracked per category: 120000 ms, two minutes.
        // The click timers read it, so it must be set before any report button can be used; until
        // then it is 0.
        TIME_PUT_NODE = AppSettings.TIME_PUT_NODE;
        // One timestamp serves all three checks, so every remaining time is measured against the
        // same instant.
        long currentTimeMillis = System.currentTimeMillis();
        // A saved time of 0, written by a click timer's onFinish or returned as the default, makes
        // the test below false, so no cooldown is restored for that category.
        long timeCANode = PreferenceUtils.getLong(AppSettings.TIME_CA_CLICK, 0);
        if (TIME_PUT_NODE + timeCANode > currentTimeMillis) {
            flagCAClick = true;
            final TextView txtCACountDown = (TextView) getView().findViewById(
                    R.id.txtCACountDown);
            final LinearLayout linearLayoutCACountDown = (LinearLayout) getView()
                    .findViewById(R.id.linearLayoutCACountDown);
            linearLayoutCACountDown.setVisibility(View.VISIBLE);
            // Remaining time is saved click time plus cooldown minus now; for example, with a
            // 120000 ms cooldown and a click saved 45000 ms ago, the timer runs 75000 ms and the
            // first tick shows 01:15.
            new CountDownTimer(timeCANode + TIME_PUT_NODE - currentTimeMillis,
                    1000) {

                public void onTick(long millisUntilFinished) {
                    // Minutes come from integer division and seconds from the remainder of whole
                    // seconds: 75000 ms gives 1 and 15, printed "01:15".
                    long minutes = (millisUntilFinished / 60000);
                    long seconds = (millisUntilFinished / 1000) % 60;
                    String countdown = String.format("%02d:%02d", minutes,
                            seconds);
                    txtCACountDown.setText(countdown);
                }

                public void onFinish() {
                    // Ending a restored cooldown hides the countdown and frees the button; unlike
                    // the click timers, this onFinish leaves the saved time in preferences, where
                    // it is already too old to trigger another restore.
                    linearLayoutCACountDown.setVisibility(View.GONE);
                    flagCAClick = false;
                }
            }.start();
        }

        // Same restore for the category of tnNodeListener, reading TIME_TN_CLICK and using the TN
        // countdown views.
        long timeTNNode = PreferenceUtils.getLong(AppSettings.TIME_TN_CLICK, 0);
        if (TIME_PUT_NODE + timeTNNode > currentTimeMillis) {
            flagTNClick = true;
            final TextView txtTNCountDown = (TextView) getView().findViewById(
                    R.id.txtTNCountDown);
            final LinearLayout linearLayoutTNCountDown = (LinearLayout) getView()
                    .findViewById(R.id.linearLayoutTNCountDown);
            linearLayoutTNCountDown.setVisibility(View.VISIBLE);
            new CountDownTimer(timeTNNode + TIME_PUT_NODE - currentTimeMillis,
                    1000) {

                public void onTick(long millisUntilFinished) {
                    long minutes = (millisUntilFinished / 60000);
                    long seconds = (millisUntilFinished / 1000) % 60;
                    String countdown = String.format("%02d:%02d", minutes,
                            seconds);
                    txtTNCountDown.setText(countdown);
                }

                public void onFinish() {
                    linearLayoutTNCountDown.setVisibility(View.GONE);
                    flagTNClick = false;
                }
            }.start();
        }

        // Same restore for the category of kxNodeListener, reading TIME_KX_CLICK and using the KX
        // countdown views.
        long timeKXNode = PreferenceUtils.getLong(AppSettings.TIME_KX_CLICK, 0);
        if (TIME_PUT_NODE + timeKXNode > currentTimeMillis) {
            flagKXClick = true;
            final TextView txtKXCountDown = (TextView) getView().findViewById(
                    R.id.txtKXCountDown);
            final LinearLayout linearLayoutKXCountDown = (LinearLayout) getView()
                    .findViewById(R.id.linearLayoutKXCountDown);
            linearLayoutKXCountDown.setVisibility(View.VISIBLE);
            new CountDownTimer(timeKXNode + TIME_PUT_NODE - currentTimeMillis,
                    1000) {

                public void onTick(long millisUntilFinished) {
                    long minutes = (millisUntilFinished / 60000);
                    long seconds = (millisUntilFinished / 1000) % 60;
                    String countdown = String.format("%02d:%02d", minutes,
                            seconds);
                    txtKXCountDown.setText(countdown);
                }

                public void onFinish() {
                    linearLayoutKXCountDown.setVisibility(View.GONE);
                    flagKXClick = false;
                }
            }.start();
        }
        // Started last, after all three flags hold their restored values.
        runTimerSchedule();

    }

    /**
     * With no open Facebook session, slides the share banner in and makes the share button start
     * login; with an open session, slides the banner out and blanks the button.
     */
    public void updateNoticeFB() {
        Session session = Session.getActiveSession();
        ImageView btnMenuShareFB = (ImageView) getView().findViewById(
                R.id.btnMenuShareFB);
        if (!session.isOpened()) {
            linearLayoutNoticeShareFb.setVisibility(View.VISIBLE);
            Animation slideDownAnim = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.slide_down);
            linearLayoutNoticeShareFb.startAnimation(slideDownAnim);
            Bitmap bImage = BitmapFactory.decodeResource(getResources(),
                    R.drawable.btn_share_on);
            btnMenuShareFB.setImageBitmap(bImage);
            // Replaces the listener set in setUpApp with one that calls goFaceBook; both end in
            // the settings fragment's onClickLogin.
            btnMenuShareFB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                        return;
                    goFaceBook();
                }
            });
        } else {
            Animation slideUpAnim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_up);
            // animSlideUpListener hides the banner and disables the share button only once the
            // slide-up has finished.
            slideUpAnim.setAnimationListener(animSlideUpListener);
            linearLayoutNoticeShareFb.startAnimation(slideUpAnim);
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // A freshly created ARGB_8888 bitmap starts fully transparent, so this 1 × 1 image
            // makes the button show nothing.
            Bitmap bImage = Bitmap.createBitmap(1, 1, conf);
            btnMenuShareFB.setImageBitmap(bImage);
        }
    }

    /**
     * Same login path as the share button: the settings fragment is found by container id and
     * asked to run onClickLogin.
     */
    private void goFaceBook() {

        SettingFragment settingFrament = (SettingFragment) getActivity()
                .getSupportFragmentManager().findFragmentById(
                        R.id.contentSettingFragment);
        settingFrament.onClickLogin();
    }

    /**
     * Used by updateNoticeFB's slide-up; the banner goes GONE and the share button is disabled at
     * the end of the animation rather than at its start.
     */
    Animation.AnimationListener animSlideUpListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            linearLayoutNoticeShareFb.setVisibility(View.GONE);
            getView().findViewById(R.id.btnMenuShareFB).setEnabled(false);

        }
    };

    /**
     * Acts only while the bubble is visible. It stores FLAG_BUBBLE as false, stops the bobbing,
     * and fades the bubble out over 1 s while returning it to its rest height, then hides it.
     */
    private void hideBubbleMsg() {
        if (linearLayoutBubbleMsg.getVisibility() == View.VISIBLE) {
            flagBubbleMsg = false;
            PreferenceUtils.saveBool(AppSettings.FLAG_BUBBLE, false);
            // Cancelling leaves the bubble at its current offset; the next animator, given only an
            // end value of 0 for translation, starts from that offset and settles the bubble at
            // rest while alpha falls from 1 to 0.
            bubbleAnimator.cancel();
            PropertyValuesHolder myView_Y = PropertyValuesHolder.ofFloat(
                    View.TRANSLATION_Y, 0.0f);
            PropertyValuesHolder myView_Alpha = PropertyValuesHolder.ofFloat(
                    View.ALPHA, 1, 0);
            ObjectAnimator bubbleDownAnimator = ObjectAnimator
                    .ofPropertyValuesHolder(linearLayoutBubbleMsg, myView_Alpha,
                            myView_Y);
            bubbleDownAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Going GONE at the end stops the faded bubble from taking layout space; its
                    // alpha stays at 0 afterwards.
                    linearLayoutBubbleMsg.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            bubbleDownAnimator.setDuration(1000);
            bubbleDownAnimator.start();
        }
    }

    /**
     * Sets up the map if it has not already been instantiated.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // getMap can return null, which leaves mMap null so the next call tries again; the
            // listener and adapter setup below runs once, on the first call that gets a map.
            mMap = ((SupportMapFragment) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // Enables the my-location layer and turns off the built-in zoom controls; the zoom
                // buttons wired in onActivityCreated drive the camera instead.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.setOnMyLocationButtonClickListener(this);

                // Built here, while the fragment is attached, because the adapter's field
                // initializer inflates its view through getActivity().
                mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

                mMap.setOnMarkerClickListener(this);
                mMap.setOnMapLongClickListener(this);

                // Tapping an info window reads the marker snippet as the notice JSON and hands its
                // address and a category number to the settings fragment for a Facebook feed post.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        String address = "";
                        int num = 0;
                        Session session = Session.getActiveSession();
                        String snippet = marker.getSnippet();
                        if (snippet != null) {
                            try {
                                JSONObject noticeJSON = new JSONObject(snippet);
                                address = noticeJSON.getString("noticeAddress");
                                String notice = noticeJSON
                                        .getString("noticeCateCode");
                                // Numbers here are CA 1, TN 2 and KX 3; putNode's numbers pair 2
                                // with KX and 3 with TN instead. A JSON error stops parsing where
                                // it happens, so anything not yet read keeps its default of empty
                                // address or 0.
                                if (notice.equalsIgnoreCase(AppSettings.CTG_CA))
                                    num = 1;
                                else if (notice.equalsIgnoreCase(AppSettings.CTG_TN))
                                    num = 2;
                                else if (notice.equalsIgnoreCase(AppSettings.CTG_KX))
                                    num = 3;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // With an open session the feed dialog is opened directly; otherwise
                        // IS_POST is set and the address and number are saved to preferences
                        // before onClickLogin is called.
                        if (session.isOpened()) {
                            settingFragment.publishFeedDialogFB(address, num);
                        } else {
                            AppSettings.IS_POST = true;
                            PreferenceUtils.saveString(
                                    AppSettings.ADDRESS_NOTICE, address);
                            PreferenceUtils.saveInt(AppSettings.NUM_NOTICE,
                                    num);
                            settingFragment.onClickLogin();
                        }
                    }
                });

                SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById( R.id.map );

                // Hide the map's built-in view with id 2
                mapFragment.getView().findViewById(2).setVisibility(View.GONE);

            }
        }
    }

    /**
     * Sends one report of category pCate at the user's position; with no map, no connected client
     * or no fix, nothing is sent. flag tells whether a Facebook session was open, and when it is
     * false the share prompt may follow the reply.
     */
    private void putNode(final int pCate, boolean flag) {
        if (!checkReady()) {
            return;
        }

        if (mLocationClient == null || !mLocationClient.isConnected()) {
            return;
        }

        // The map's my-location fix is preferred and the client's last known location is the
        // fallback.
        Location myLocation = mMap.getMyLocation();
        if (myLocation == null) {
            myLocation = mLocationClient.getLastLocation();
        }

        Log.i("BASEMAP", myLocation == null ? "null" : myLocation.toString());

        if (myLocation != null) {
            final double dLatitude = myLocation.getLatitude();
            final double dLongitude = myLocation.getLongitude();

            Log.i("BASEMAP", "dLatitude : " + dLatitude);
            Log.i("BASEMAP", "dLongitude : " + dLongitude);

            // The request carries latitude, longitude, category and the session flag; onPreExecute
            // runs before sending and onPostExecute receives the reply, which this code treats as
            // possibly null.
            ServerUtils.putNode(getActivity().getApplicationContext(),
                    new HttpRequestListener<JSONObject>() {
                        @Override
                        public void onPreExecute() {
                            // Showing the banner also locks every button that tests its visibility
                            // until hideLoading runs.
                            linearLayoutNoticeLoading.setVisibility(View.VISIBLE);
                            Animation slide_downAnim = AnimationUtils
                                    .loadAnimation(getActivity(),
                                            R.anim.slide_down);
                            linearLayoutNoticeLoading
                                    .startAnimation(slide_downAnim);
                        }

                        @Override
                        public void onPostExecute(JSONObject result) {
                            // A reply arriving after the fragment was detached is dropped, since
                            // the steps below need getActivity().
                            if (getActivity() == null) {
                                return;
                            }
                            if (result == null) {
                                hideLoading();
                            } else {
                                Log.i("BASEMAP", "result : " + result.toString());
                                // code starts at 0, so when the reply has no integer code the JSON
                                // exception is printed and the success branch below is still
                                // attempted; any nonzero code hides the banner right away.
                                Integer code = 0;
                                try {
                                    code = result.getInt("code");
                                    if (code != 0)
                                        hideLoading();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // -2 means the report could not be sent. The matching cooldown is
                                // cancelled and ended at once through its onFinish (1 police, 2
                                // jam, 3 accident), which clears the saved time and unlocks the
                                // button so the user can try again.
                                if (code == -2) {
                                    Toast.makeText(
                                            getActivity(),
                                            "Không thể gửi được cảnh báo của bạn!\r\nVui lòng thử lại lần nữa.",
                                            Toast.LENGTH_SHORT).show();

                                    if (pCate == 1) {
                                        timerCAClick.cancel();
                                        timerCAClick.onFinish();
                                    }
                                    if (pCate == 2) {
                                        timerKXClick.cancel();
                                        timerKXClick.onFinish();
                                    }
                                    if (pCate == 3) {
                                        timerTNClick.cancel();
                                        timerTNClick.onFinish();
                                    }

                                    hideLoading();

                                }
                                // On success the reply's notice object is saved locally and the
                                // map is redrawn from the database; the redraw reads the
                                // flagNotice set by the clicked listener, so the first marker
                                // drawn slides into place.
                                if (code == 0) {
                                    try {
                                        JSONObject dt = result
                                                .getJSONObject("notice");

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
                                        DaoNotices daoNotice = new DaoNotices(
                                                getActivity()
                                                        .getApplicationContext());
                                        daoNotice
                                                .saveEntity(new NoticeEntity(
                                                        noticeId,
                                                        noticeCateCode,
                                                        noticeName, noticeTime,
                                                        noticeLat,
                                                        noticeLng,
                                                        noticeAddress,
                                                        noticeSum));
                                        // buildMarketToMap clears the map at once, which also
                                        // removes the range circle; showArea then draws the circle
                                        // again.
                                        buildMarketToMap(true);
                                        showArea();
                                        hideLoading();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Runs for every reply that passes the detach check, failures and null
                            // included: a report sent without an open session offers the share
                            // dialog unless IS_SHOW_POPUP_SHARE_FACEBOOK has been stored as true.
                            if (!flag) {
                                if (!PreferenceUtils.getBool(AppSettings.IS_SHOW_POPUP_SHARE_FACEBOOK, false)) {
                                    Dialog caDialog = dialogConfirmShare(3);
                                    caDialog.show();
                                }
                            }
                        }
                    }, dLatitude, dLongitude, pCate, flag);
        }
    }

    /**
     * Moves a marker in a straight line to toPosition over 1100 ms, stepping about every 16 ms on
     * the calling thread's looper, then either hides it or places it beside the user's current
     * position with a small offset chosen by flagNotice2. A null toPosition does nothing.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker, final String flagNotice2) {
        if (toPosition != null) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            // Converting the marker position to a screen point and back gives the start point as
            // the current projection sees it.
            Projection proj = mMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final long duration = 1100;

            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Linear interpolation between start and target: 550 ms into the 1100 ms run,
                    // t is 0.5 and the marker sits at the midpoint; once elapsed reaches 1100 ms,
                    // t is at least 1.0 and the loop ends.
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed
                            / duration);
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            // After the slide, the final spot is taken from the user's location,
                            // map fix first and client fix as fallback, not from toPosition.
                            Location myLocation = mMap.getMyLocation();
                            if (myLocation == null) {
                                myLocation = mLocationClient.getLastLocation();
                            }
                            // Offsets are in degrees: with the user at 10.0, 106.0, a CA marker
                            // ends at 9.9999999, 106.0, a KX marker at 10.00001, 105.99999, and
                            // any other code at 9.999981, 105.99999.
                            if (flagNotice2.equalsIgnoreCase("CA")) {
                                marker.setPosition(new LatLng(myLocation
                                        .getLatitude() - 0.0000001, myLocation
                                        .getLongitude()));
                            } else if (flagNotice2.equalsIgnoreCase("KX")) {
                                marker.setPosition(new LatLng(myLocation
                                        .getLatitude() + 0.00001, myLocation
                                        .getLongitude() - 0.00001));
                            } else {
                                marker.setPosition(new LatLng(myLocation
                                        .getLatitude() - 0.000019, myLocation
                                        .getLongitude() - 0.00001));
                            }

                            marker.setVisible(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * The banner goes GONE only when slide_up ends, so it stays visible, and keeps blocking the
     * buttons, for the length of the animation.
     */
    private void hideLoading() {
        Animation slide_upAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_up);
        slide_upAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayoutNoticeLoading.setVisibility(View.GONE);
            }
        });
        linearLayoutNoticeLoading.startAnimation(slide_upAnim);
    }

    /**
     * Redraws all stored notices: the map is cleared at once on the calling thread, the notices
     * load on a background thread, and the markers are added afterwards in onPostExecute.
     */
    public void buildMarketToMap(final boolean isAdd) {
        mMap.clear();
        // AsyncTask runs doInBackground off the main thread and onPostExecute on it, which is
        // where the map calls below have to happen.
        new AsyncTask<String, Integer, List<NoticeEntity>>() {
            @Override
            protected List<NoticeEntity> doInBackground(String... params) {
                Activity activity = getActivity();
                // Fragment detached while loading
                if (activity == null) {
                    return new ArrayList<NoticeEntity>();
                }
                DaoNotices daoNotice = new DaoNotices(activity
                        .getApplicationContext());
                return daoNotice.getAll();
            }

            @Override
            protected void onPostExecute(List<NoticeEntity> notices) {
                if (getActivity() == null) {
                    return;
                }
                int markerIndex = 0;
                LatLng positionLatLng = null;
                for (NoticeEntity entity : notices) {
                    // Default options anchor the icon at its bottom-left corner and use the
                    // entity's toString as snippet, which the info window adapter and the
                    // info-window click listener parse as JSON.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .anchor(0.0f, 1.0f)
                            .position(
                                    new LatLng(entity.getNoticeLat(), entity
                                            .getNoticeLng()))
                            .title(entity.getNoticeName())
                            .snippet(entity.toString());

                    // The first three markers get special placement. With flagNotice set, each
                    // starts about 0.02012° south of its notice, also 0.01° west for KX or east
                    // for CA, with the default centre-bottom anchor, ready to slide in; without it
                    // they are nudged by 0.00012°: south for the first, east for the second, west
                    // for the third.
                    if (markerIndex == 0) {
                        if (flagNotice.equalsIgnoreCase("KX")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng() - 0.01))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else if (flagNotice.equalsIgnoreCase("CA")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng() + 0.01))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else if (flagNotice.equalsIgnoreCase("TN")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng()))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else {
                            markerOptions = new MarkerOptions()
                                    .anchor(0.0f, 1.0f)
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.00012, entity
                                                    .getNoticeLng()))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        }
                        // positionLatLng is the slide target; for a first notice at 10.0, 106.0
                        // with flagNotice "CA", the marker starts at 9.97988, 106.01 and slides
                        // toward 10.00012, 106.0 before animateMarker moves it beside the user.
                        positionLatLng = new LatLng(entity.getNoticeLat() + 0.00012, entity
                                .getNoticeLng());
                    }
                    if (markerIndex == 1) {
                        if (flagNotice.equalsIgnoreCase("KX")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng() - 0.01))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else if (flagNotice.equalsIgnoreCase("CA")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng() + 0.01))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else if (flagNotice.equalsIgnoreCase("TN")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng()))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else {
                            markerOptions = new MarkerOptions()
                                    .anchor(0.0f, 1.0f)
                                    .position(
                                            new LatLng(entity.getNoticeLat(), entity
                                                    .getNoticeLng() + 0.00012))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        }
                        // For the second notice the slide target is 0.00012° east of the notice;
                        // for the third it is 0.00012° west.
                        positionLatLng = new LatLng(
                                entity.getNoticeLat(), entity
                                .getNoticeLng() + 0.00012);
                    }
                    if (markerIndex == 2) {
                        if (flagNotice.equalsIgnoreCase("KX")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng() - 0.01))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else if (flagNotice.equalsIgnoreCase("CA")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng() + 0.01))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else if (flagNotice.equalsIgnoreCase("TN")) {
                            markerOptions = new MarkerOptions()
                                    .position(
                                            new LatLng(entity.getNoticeLat() - 0.02012, entity
                                                    .getNoticeLng()))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        } else {
                            markerOptions = new MarkerOptions()
                                    .anchor(0.0f, 1.0f)
                                    .position(
                                            new LatLng(entity.getNoticeLat(), entity
                                                    .getNoticeLng() - 0.00012))
                                    .title(entity.getNoticeName())
                                    .snippet(entity.toString());
                        }
                        positionLatLng = new LatLng(
                                entity.getNoticeLat(), entity
                                .getNoticeLng() - 0.00012);
                    }

                    // markerIndex counts the markers placed so far. Only the values 0 to 2 get offsets,
                    // and every later notice uses the plain options from the top of the loop.
                    markerIndex++;
                    // The icon is chosen by category code: CA and KX each have their own drawable
                    // and every other code uses a third; the chosen image is halved in both
                    // dimensions and stamped with the notice's count by makeBitmap.
                    Resources resources = getActivity()
                            .getApplicationContext().getResources();
                    Bitmap bitmap;
                    if (entity.getNoticeCateCode().equals(AppSettings.CTG_CA)) {
                        Bitmap bmIcon = BitmapFactory.decodeResource(resources,
                                R.drawable.marker3_42x66);
                        Bitmap bhalfsize = Bitmap.createScaledBitmap(
                                bmIcon, bmIcon.getWidth() / 2, bmIcon.getHeight() / 2, false);

                        bitmap = makeBitmap(getActivity()
                                .getApplicationContext(), String
                                .valueOf(entity.getNoticeSum()), bhalfsize);
                    } else if (entity.getNoticeCateCode().equals(AppSettings.CTG_KX)) {
                        Bitmap bmIcon = BitmapFactory.decodeResource(resources,
                                R.drawable.marker2_42x66);
                        Bitmap bhalfsize = Bitmap.createScaledBitmap(
                                bmIcon, bmIcon.getWidth() / 2, bmIcon.getHeight() / 2, false);
                        bitmap = makeBitmap(getActivity()
                                .getApplicationContext(), String
                                .valueOf(entity.getNoticeSum()), bhalfsize);
                    } else {
                        Bitmap bmIcon = BitmapFactory.decodeResource(resources,
                                R.drawable.marker1_42x66);
                        Bitmap bhalfsize = Bitmap.createScaledBitmap(
                                bmIcon, bmIcon.getWidth() / 2, bmIcon.getHeight() / 2, false);
                        bitmap = makeBitmap(getActivity()
                                .getApplicationContext(), String
                                .valueOf(entity.getNoticeSum()), bhalfsize);
                    }

                    markerOptions.icon(BitmapDescriptorFactory
                            .fromBitmap(bitmap));
                    // A repeated notice id replaces the earlier entry, so selectNotice finds the
                    // marker from the latest redraw.
                    mMarkers.put(entity.getNoticeId(),
                            mMap.addMarker(markerOptions));
                    // Only the first marker of a redraw that follows a report slides in, because
                    // flagNotice is emptied right after; all the rest get the bounce from
                    // setAnimateMarker.
                    if (flagNotice.equalsIgnoreCase("CA")
                            || flagNotice.equalsIgnoreCase("KX")
                            || flagNotice.equalsIgnoreCase("TN")) {
                        animateMarker(
                                mMarkers.get(entity.getNoticeId()),
                                positionLatLng, false, flagNotice);
                        flagNotice = "";
                    } else {
                        setAnimateMarker(mMarkers.get(entity.getNoticeId()));
                    }

                }

            }
        }.execute("execute");
    }



    /**
     * Returns a mutable copy of bitmap with text drawn in white near its centre; text must parse
     * as an integer, and values above 99 are drawn as "99".
     */
    public Bitmap makeBitmap(Context context, String text, Bitmap bitmap) {

        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;


        // A Canvas can only draw into a mutable bitmap, so the image is copied as mutable
        // ARGB_8888, which also leaves the caller's bitmap untouched.
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int mNumber = Integer.parseInt(text);
        if (mNumber > 99) {
            text = "99";
        }
        Bitmap mBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_maker_notice);
        Canvas canvas = new Canvas(bitmapCopy);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Text size follows screen density: 10 becomes 20 px on a density 2.0 screen.
        paint.setTextSize(10 * scale);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // x and y centre the text's bounding box; for a 21 px wide icon and 9 px wide text, x is
        // 6. drawText treats y as the baseline, so the glyphs sit above that point.
        int x = (bitmapCopy.getWidth() - bounds.width()) / 2;
        int y = (bitmapCopy.getHeight() - bounds.height()) / 2;
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        float scaleWidth = (float) (bitmapCopy.getWidth()) / width / 2;
        float scaleHeight = (float) (bitmapCopy.getHeight()) / height / 3;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        canvas.drawText(text, x, y, paint);
        return bitmapCopy;
    }

    /**
     * Toggles the sliding menu, bounces the notice's marker, opens its info window and jumps the
     * camera to it at zoom 18; an exception thrown here is printed and swallowed.
     */
    public void selectNotice(String noticeId) {
        act.toggle();
        try {
            Marker marker = mMarkers.get(noticeId);
            setAnimateMarker(marker);
            marker.showInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    marker.getPosition(), 18));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Created once and bound to the application context; this fragment serves as both its
     * connection listener and its failure listener.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getActivity()
                    .getApplicationContext(), this, // ConnectionCallbacks
                    this); // OnConnectionFailedListener
        }
    }

    /**
     * Button to get current Location. This demonstrates how to get the current
     * Location as required, without needing to register a LocationListener.
     */
    public void showMyLocation(View view) {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            String msg = "Location = "
                    + mLocationClient.getLastLocation();
            Toast.makeText(getActivity().getApplicationContext(), msg,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implementation of {@link LocationListener}.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Returns the client's last known location, or null when the client is missing or not
     * connected; getLastLocation itself can also return null.
     */
    public Location getLocationForList() {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            return mLocationClient.getLastLocation();
        } else
            return null;
    }

    /**
     * Runs after each successful connect: with GPS on and a last fix it loads notices, with GPS on
     * but no fix yet it creates a GPSTracker, and with GPS off it shows the settings dialog.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        boolean enabled = mlocManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Updates go to onLocationChanged, which ignores them.
        mLocationClient.requestLocationUpdates(REQUEST, this); // LocationListener

        Location loClient = mLocationClient.getLastLocation();
        if (enabled) {
            if (loClient == null) {
                gps = new GPSTracker(getActivity());
            } else {
                refreshDataForMap();
            }
        } else {
            showSettingsGPS();
        }
    }

    /**
     * Reloads notices around the last known fix; it needs GPS on, a connected client and a fix.
     * GPS off shows the settings dialog, a missing client or fix returns quietly, and the camera
     * jumps to the fix at zoom 15 before the request goes out.
     */
    public void refreshDataForMap() {
        boolean enabled = mlocManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (mLocationClient == null || !mLocationClient.isConnected()
                || !enabled) {
            if (!enabled) {
                showSettingsGPS();
                return;
            }
            return;
        }

        Location loClient = mLocationClient.getLastLocation();

        if (loClient == null) {
            return;
        }

        try {
            // If mMap is still null the resulting exception is caught and printed, and the request
            // below is still sent.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    loClient.getLatitude(), loClient.getLongitude()), 15));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final double dLatitude = loClient.getLatitude();
        final double dLongitude = loClient.getLongitude();

        Log.i("BASEMAP", "dLatitude : " + dLatitude);
        Log.i("BASEMAP", "dLongitude : " + dLongitude);

        // A successful reply is handled in this order: delete inactive notices, count new ones for
        // the badge, store all received notices, redraw the markers, draw the range circle, zoom
        // by range.
        ServerUtils.liveNotices(getActivity().getApplicationContext(),
                new HttpRequestListener<JSONObject>() {
                    @Override
                    public void onPreExecute() {
                        linearLayoutNoticeLoading.setVisibility(View.VISIBLE);
                        Animation slide_downAnim = AnimationUtils
                                .loadAnimation(getActivity(),
                                        R.anim.slide_down);
                        linearLayoutNoticeLoading
                                .startAnimation(slide_downAnim);
                    }

                    @Override
                    public void onPostExecute(JSONObject result) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (result == null) {
                            hideLoading();
                        } else {
                            Integer code = 0;
                            try {
                                code = result.getInt("code");
                                if (code != 0)
                                    hideLoading();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (code == 0) {
                                try {
                                    // inactive_ids is passed as one string to deleteEntityByIDs; a
                                    // missing key only skips the deletion.
                                    String ids = result
                                            .getString("inactive_ids");
                                    DaoNotices daoNotice = new DaoNotices(
                                            getActivity()
                                                    .getApplicationContext());
                                    daoNotice.deleteEntityByIDs(ids);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Counting and saving share this try block, so a JSON error
                                // anywhere abandons the rest of both loops, while the redraw below
                                // still runs.
                                try {
                                    Log.i("BASEMAP", result.toString());
                                    JSONArray dataNotices = result
                                            .getJSONArray("notices");
                                    int numberNotis = dataNotices.length();
                                    int numberTerms = 0;

                                    DaoNotices daoNotice = new DaoNotices(
                                            getActivity()
                                                    .getApplicationContext());
                                    // Counting runs before the save loop because a notice counts
                                    // as new only when it is absent from the database; after
                                    // saving, every received notice would be found and the count
                                    // would be 0.
                                    for (int i = 0; i < numberNotis; i++) {
                                        JSONObject dt = dataNotices
                                                .getJSONObject(i);
                                        String noticeId = dt.getString("id");
                                        NoticeEntity ent = daoNotice
                                                .getEntity(noticeId);
                                        if (ent == null)
                                            numberTerms++;
                                    }

                                    // Capped so the badge never exceeds two digits: 150 new
                                    // notices count as 99.
                                    if (numberTerms > 99)
                                        numberTerms = 99;

                                    // Badge example: 3 new notices set NUMBER_NOTICE_MAIN to 3 and
                                    // show 3; 0 new with NUMBER_NOTICE at 5 shows 5; 0 new with
                                    // NUMBER_NOTICE at 0 shows the last NUMBER_NOTICE_MAIN, which
                                    // the notice list button resets to 0.
                                    if (numberTerms != 0)
                                        AppSettings.NUMBER_NOTICE_MAIN = numberTerms;

                                    if (numberTerms == 0
                                            && AppSettings.NUMBER_NOTICE != 0)
                                        numberTerms = AppSettings.NUMBER_NOTICE;
                                    else
                                        numberTerms = AppSettings.NUMBER_NOTICE_MAIN;

                                    LinearLayout linearLayoutNotis = (LinearLayout) getView()
                                            .findViewById(
                                                    R.id.linearLayoutNotis);
                                    // The badge is shown only for a positive number.
                                    linearLayoutNotis
                                            .setVisibility(numberTerms > 0 ? View.VISIBLE
                                                    : View.GONE);
                                    TextView txtViewNotisNumber = (TextView) getView()
                                            .findViewById(
                                                    R.id.txtViewNotisNumber);
                                    txtViewNotisNumber
                                            .setText(String
                                                    .valueOf(numberTerms));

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
                                                        noticeId,
                                                        noticeCateCode,
                                                        noticeName, noticeTime,
                                                        noticeLat,
                                                        noticeLng,
                                                        noticeAddress,
                                                        noticeSum));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                buildMarketToMap(false);
                                showArea();

                                // Zoom by stored range: 1 gives 14.7, 2 gives 13.7, 3 gives 13, 4
                                // gives 12.6 and 5 gives 12.3; any other value leaves the zoom as
                                // it is, and a missing value counts as 1.
                                int inRange = PreferenceUtils.getInt(AppSettings.IN_RANGE, 1);
                                if (inRange == 1) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(14.7f));
                                } else if (inRange == 2) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(13.7f));
                                } else if (inRange == 3) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(13f));
                                } else if (inRange == 4) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(12.6f));
                                } else if (inRange == 5) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(12.3f));
                                }

                                hideLoading();
                            }
                        }
                    }
                }, dLatitude, dLongitude);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Recentres on the last fix at zoom 15 when the settings panel is closed, GPS is on and the
     * client is connected; with GPS off it shows the settings dialog, and a disconnected client is
     * ignored.
     */
    private View.OnClickListener myLocaltionListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (settingFragment.isHidden()) {
                boolean enabled = mlocManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (mLocationClient != null && mLocationClient.isConnected()
                        && enabled) {
                    Location loClient = mLocationClient.getLastLocation();
                    if (loClient != null && mMap != null)
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(loClient.getLatitude(), loClient
                                        .getLongitude()), 15));
                } else {
                    if (!enabled) {
                        showSettingsGPS();
                    }

                }
            }
        }
    };

    /**
     * Reloads notices only while the settings panel is closed.
     */
    private View.OnClickListener myRefreshListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (settingFragment.isHidden())
                refreshDataForMap();
        }
    };

    /**
     * A click is refused while loading, during this category's cooldown or while settings are
     * open, and with GPS off the settings dialog opens instead; an accepted click saves the click
     * time, builds a new cooldown timer, sends the report and starts the countdown.
     */
    private View.OnClickListener caNodeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                return;
            Log.i("BASEMAP", "CA CLICK");
            boolean enabled = mlocManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!flagCAClick && enabled && settingFragment.isHidden()) {
                // Set before putNode so the redraw after a successful reply slides the first
                // marker in.
                flagNotice = "CA";
                hideBubbleMsg();
                final TextView txtCACountDown = (TextView) getView()
                        .findViewById(R.id.txtCACountDown);
                final LinearLayout linearLayoutCACountDown = (LinearLayout) getView()
                        .findViewById(R.id.linearLayoutCACountDown);
                // Saving the click time lets setUpApp restore this cooldown if the screen is
                // created again before it ends.
                PreferenceUtils.saveLong(AppSettings.TIME_CA_CLICK,
                        System.currentTimeMillis());

                // Counts down TIME_PUT_NODE in 1 s ticks, updating the countdown label on each
                // tick.
                timerCAClick = new CountDownTimer(TIME_PUT_NODE, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long minutes = (millisUntilFinished / 60000);
                        long seconds = (millisUntilFinished / 1000) % 60;
                        String countdown = String.format("%02d:%02d", minutes,
                                seconds);
                        txtCACountDown.setText(countdown);
                    }

                    // Resetting the saved time to 0 keeps setUpApp from restoring this cooldown;
                    // putNode also calls this directly when the server answers -2.
                    public void onFinish() {
                        PreferenceUtils.saveLong(AppSettings.TIME_CA_CLICK, 0);
                        linearLayoutCACountDown.setVisibility(View.GONE);
                        flagCAClick = false;
                    }
                };

                // Both branches are the same except for putNode's flag, which is true when a
                // Facebook session is open and then suppresses the share prompt after the reply.
                Session session = Session.getActiveSession();
                if (session.isOpened()) {
                    putNode(1, true);
                    linearLayoutCACountDown.setVisibility(View.VISIBLE);
                    timerCAClick.start();
                    showToast("Bạn đã cảnh báo công an");

                } else {
                    putNode(1, false);
                    linearLayoutCACountDown.setVisibility(View.VISIBLE);
                    timerCAClick.start();
                    showToast("Bạn đã cảnh báo công an");

                }
                // Locks this category until the timer's onFinish clears the flag.
                flagCAClick = true;
            } else {
                if (!enabled) {
                    showSettingsGPS();
                    return;
                }
            }
        }
    };

    /**
     * Same flow as caNodeListener for the KX category, sent as category number 2 and wired to
     * btnImageNoticeJam.
     */
    private View.OnClickListener kxNodeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                return;
            Log.i("BASEMAP", "KX CLICK");
            boolean enabled = mlocManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!flagKXClick && enabled && settingFragment.isHidden()) {
                flagNotice = "KX";
                hideBubbleMsg();

                final TextView txtKXCountDown = (TextView) getView()
                        .findViewById(R.id.txtKXCountDown);
                final LinearLayout linearLayoutKXCountDown = (LinearLayout) getView()
                        .findViewById(R.id.linearLayoutKXCountDown);
                PreferenceUtils.saveLong(AppSettings.TIME_KX_CLICK,
                        System.currentTimeMillis());
                timerKXClick = new CountDownTimer(TIME_PUT_NODE, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long minutes = (millisUntilFinished / 60000);
                        long seconds = (millisUntilFinished / 1000) % 60;
                        String countdown = String.format("%02d:%02d", minutes,
                                seconds);
                        txtKXCountDown.setText(countdown);
                    }

                    public void onFinish() {
                        // Resetting TIME_KX_CLICK to 0 keeps setUpApp from restoring this
                        // cooldown; putNode calls this directly on a -2 reply for category 2.
                        PreferenceUtils.saveLong(AppSettings.TIME_KX_CLICK, 0);
                        linearLayoutKXCountDown.setVisibility(View.GONE);
                        flagKXClick = false;
                    }
                };

                Session session = Session.getActiveSession();
                if (session.isOpened()) {
                    putNode(2, true);
                    linearLayoutKXCountDown.setVisibility(View.VISIBLE);
                    timerKXClick.start();
                    showToast("Bạn đã cảnh báo kẹt xe");

                } else {
                    putNode(2, false);
                    linearLayoutKXCountDown.setVisibility(View.VISIBLE);
                    timerKXClick.start();
                    showToast("Bạn đã cảnh báo kẹt xe");

                }
                flagKXClick = true;
            } else {
                if (!enabled) {
                    showSettingsGPS();
                    return;
                }
            }
        }
    };

    /**
     * Same flow as caNodeListener for the TN category, sent as category number 3 and wired to
     * btnImgeNoticeAccident.
     */
    private View.OnClickListener tnNodeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (linearLayoutNoticeLoading.getVisibility() == View.VISIBLE)
                return;
            Log.i("BASEMAP", "TN CLICK");
            boolean enabled = mlocManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!flagTNClick && enabled && settingFragment.isHidden()) {
                flagNotice = "TN";
                hideBubbleMsg();
                final TextView txtTNCountDown = (TextView) getView()
                        .findViewById(R.id.txtTNCountDown);
                final LinearLayout linearLayoutTNCountDown = (LinearLayout) getView()
                        .findViewById(R.id.linearLayoutTNCountDown);
                PreferenceUtils.saveLong(AppSettings.TIME_TN_CLICK,
                        System.currentTimeMillis());
                timerTNClick = new CountDownTimer(TIME_PUT_NODE, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long minutes = (millisUntilFinished / 60000);
                        long seconds = (millisUntilFinished / 1000) % 60;
                        String countdown = String.format("%02d:%02d", minutes,
                                seconds);
                        txtTNCountDown.setText(countdown);
                    }

                    public void onFinish() {
                        // Resetting TIME_TN_CLICK to 0 keeps setUpApp from restoring this
                        // cooldown; putNode calls this directly on a -2 reply for category 3.
                        PreferenceUtils.saveLong(AppSettings.TIME_TN_CLICK, 0);
                        linearLayoutTNCountDown.setVisibility(View.GONE);
                        flagTNClick = false;
                    }
                };

                Session session = Session.getActiveSession();
                if (session.isOpened()) {
                    putNode(3, true);
                    linearLayoutTNCountDown.setVisibility(View.VISIBLE);
                    timerTNClick.start();
                    showToast("Bạn đã cảnh báo tai nạn");

                } else {
                    putNode(3, false);
                    linearLayoutTNCountDown.setVisibility(View.VISIBLE);
                    timerTNClick.start();
                    showToast("Bạn đã cảnh báo tai nạn");

                }
                flagTNClick = true;
            } else {
                if (!enabled) {
                    showSettingsGPS();
                    return;
                }
            }
        }
    };

    /**
     * Marker for each notice id as placed by buildMarketToMap; selectNotice and the slide or
     * bounce step read it, and put is its only write.
     */
    private final HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();

    /**
     * Drops a marker onto its point with a bounce over 1500 ms by moving its vertical anchor,
     * stepping about every 16 ms on the calling thread's looper.
     */
    public void setAnimateMarker(final Marker marker) {
        try {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final long duration = 1500;

            final Interpolator interpolator = new BounceInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // t starts at 1 and falls toward 0 as the bounce interpolation rises toward 1;
                    // the max keeps it from going negative, and the loop stops once it reaches 0.
                    float t = Math.max(1 - interpolator.getInterpolation((float) elapsed
                            / duration), 0);
                    // anchorV runs from 3 down to 1: at t = 1 the point sits two icon heights
                    // below the image, so the marker appears raised, and at t = 0 the image bottom
                    // rests on the point. The 0.5 horizontal anchor replaces the bottom-left
                    // anchor set in buildMarketToMap.
                    float anchorV = 2 * t + 1;
                    marker.setAnchor(0.5f, anchorV);

                    if (t > 0.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Returns whether the map is available.
     */
    private boolean checkReady() {
        if (mMap == null) {
            return false;
        }
        return true;
    }

    /**
     * Removes all markers and circles; does nothing before the map exists.
     */
    public void onClearMap(View view) {
        if (!checkReady()) {
            return;
        }
        mMap.clear();
    }

    /**
     * buildMarketToMap clears the map again itself, and showArea adds the range circle back.
     */
    public void onResetMap(View view) {
        if (!checkReady()) {
            return;
        }
        // Clear the map because we don't want duplicates of the markers.
        mMap.clear();

        buildMarketToMap(false);
        showArea();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    /**
     * Builds the share prompt from a custom layout; tapping outside or pressing Back cancels it.
     * The button dismisses the dialog and calls onClickLogin on the settings fragment found by
     * container id.
     */
    protected Dialog dialogConfirmShare(final int num) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setCancelable(true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.dialog_custom_facebook, null);

        builder.setView(dialoglayout);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {

            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {

            }
        });
        Button dialogButton = (Button) dialoglayout.findViewById(R.id.btn_share_fb);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SettingFragment settingFrament = (SettingFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.contentSettingFragment);
                settingFrament.onClickLogin();
            }
        });
        CheckBox cbxSettingShowDialog = (CheckBox) dialoglayout.findViewById(R.id.cbx_setting_flag_show_dialog);
        // The checkbox writes its current state to IS_SHOW_POPUP_SHARE_FACEBOOK, which putNode
        // reads; unchecking writes false, so the prompt returns after the next report sent without
        // a session.
        cbxSettingShowDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtils.saveBool(AppSettings.IS_SHOW_POPUP_SHARE_FACEBOOK, true);
                } else {
                    PreferenceUtils.saveBool(AppSettings.IS_SHOW_POPUP_SHARE_FACEBOOK, false);
                }
            }
        });
        return dialog;
    }

    /**
     * A non-cancellable confirmation with a Vietnamese message; accepting calls closeAD on the
     * settings fragment found by container id, and the negative button only closes the dialog.
     */
    protected Dialog dialogConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("Warning Me")
                .setIcon(R.drawable.ic_launcher)
                .setMessage(
                        "Bạn muốn bỏ quảng cáo không (chỉ 20 nghìn đồng) ?")
                .setCancelable(false)
                .setPositiveButton("Chấp nhận",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                SettingFragment settingFrament = (SettingFragment) getActivity()
                                        .getSupportFragmentManager()
                                        .findFragmentById(
                                                R.id.contentSettingFragment);
                                settingFrament.closeAD();

                            }
                        })
                .setNegativeButton("Hủy bỏ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog m = builder.create();

        return m;
    }

    /**
     * With a connected client and a fix, centres the camera on the user at zoom 15 and draws a
     * circle of the chosen range around them; when not connected it only starts a connection, so
     * nothing is drawn on that call.
     */
    public void showArea() {
        if (!mLocationClient.isConnected()) {
            mLocationClient.connect();
        } else {
            Location loClient = mLocationClient.getLastLocation();
            if (loClient != null) {
                double latitude = loClient.getLatitude();
                double longitude = loClient.getLongitude();
                // Each range step is 1000 m of radius: a stored 3 gives 3000 m, and the default 1
                // gives 1000 m.
                int inRange = PreferenceUtils.getInt(AppSettings.IN_RANGE, 1);

                LatLng myLatLong = new LatLng(latitude, longitude);
                if (!longClickMap) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLong, 15));
                }
                longClickMap = false;
                // Each call adds another circle; only buildMarketToMap's clear removes the earlier
                // ones. A stroke width of 0 leaves just the fill visible.
                mMap.addCircle(new CircleOptions().center(myLatLong)
                        .radius(inRange * 1000)
                        .strokeColor(Color.parseColor("#403399FF")).strokeWidth(0)
                        .fillColor(Color.parseColor("#403399FF")));
            }
        }
    }

    /**
     * Offers to open the system location settings; the negative button also finishes the host
     * activity, so declining GPS closes the screen. A new dialog is shown on every call.
     */
    public void showSettingsGPS() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
        alertDialog.setTitle("Bật GPS");
        alertDialog
                .setMessage("GPS trên máy đã tắt . Vui lòng bật GPS để xác định vị trí hiện tại của bạn.");
        alertDialog.setPositiveButton("Đồng ý",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                "android.settings.LOCATION_SOURCE_SETTINGS");
                        act.startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton("Hủy bỏ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        act.finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows a long toast centred on screen and shifted down.
     */
    public void showToast(String msg) {
        Toast mToast = Toast.makeText(getActivity().getApplicationContext(),
                msg,
                Toast.LENGTH_LONG);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The shift is a sixth of the screen height: on a 1920 px tall display the toast sits 320
        // px below the centre.
        mToast.setGravity(Gravity.CENTER, 0, displaymetrics.heightPixels / 6);
        mToast.show();
    }

    /**
     * Turns every map gesture on or off; a null map is skipped. The settings toggle and hideMenu
     * use it to freeze the map while the panel covers it.
     */
    public void enableGoogleMap(boolean flag) {
        if (mMap != null) {
            mMap.getUiSettings().setAllGesturesEnabled(flag);
        }
    }

    /**
     * Hides both overlay frames without touching the settings fragment.
     */
    public void visibleView() {
        bg_bottom.setVisibility(View.GONE);
        bg_top.setVisibility(View.GONE);
    }

    /**
     * Draws the whole info window from the notice JSON in the marker snippet; one view is inflated
     * per adapter and refilled on every call.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow = getActivity().getLayoutInflater().inflate(
                R.layout.notice_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * The title gets the notice name plus its report count, with counts over 99 replaced by a
         * fixed text, and address, time and icon come from the same JSON. With a null snippet only
         * address and time are cleared, so the title and icon from the previous marker stay in the
         * reused view.
         */
        private void render(Marker marker, View view) {
            String title = marker.getTitle();
            TextView titleUi = ((TextView) view
                    .findViewById(R.id.noticeInfoWinTitle));
            String snippet = marker.getSnippet();
            TextView txtNoticeAddress = ((TextView) view
                    .findViewById(R.id.noticeInfoWinAddress));
            TextView txtNoticeTime = ((TextView) view
                    .findViewById(R.id.noticeInfoWinTime));
            if (snippet != null) {
                try {
                    JSONObject noticeJSON = new JSONObject(snippet);
                    String mSum = noticeJSON.getString("noticeSum");
                    if (title != null) {
                        // noticeSum must parse as an integer: a count of 150 shows the over-99
                        // text, while 7 is shown as 7.
                        if (Integer.parseInt(mSum) > 99) {
                            titleUi.setText(title + " (Hơn 99 người cảnh báo)");
                        } else {
                            titleUi.setText(title + " (" + mSum +" người cảnh báo" + ")");
                        }
                    } else {
                        titleUi.setText("");
                    }

                    txtNoticeAddress.setText(noticeJSON
                            .getString("noticeAddress"));

                    // The stored time string is turned into hours and minutes by
                    // HelperUtils.getHourMinString before display.
                    String time = HelperUtils.getHourMinString(noticeJSON
                            .getString("noticeTime"));
                    txtNoticeTime.setText(time);

                    String noticeCateCode = noticeJSON
                            .getString("noticeCateCode");
                    if (noticeCateCode.equals(AppSettings.CTG_CA)) {
                        ImageView iv = ((ImageView) view
                                .findViewById(R.id.noticeIcon));
                        iv.setImageResource(R.drawable.icon_police);
                    } else if (noticeCateCode.equals(AppSettings.CTG_KX)) {
                        ImageView iv = ((ImageView) view
                                .findViewById(R.id.noticeIcon));
                        iv.setImageResource(R.drawable.icon_jam);
                    } else {
                        ImageView iv = ((ImageView) view
                                .findViewById(R.id.noticeIcon));
                        iv.setImageResource(R.drawable.icon_accident);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                txtNoticeAddress.setText("");
                txtNoticeTime.setText("");
            }
        }
    }

    /**
     * Loads notices around the pressed point instead of the user's fix, with the same reply
     * handling as refreshDataForMap.
     */
    @Override
    public void onMapLongClick(LatLng position) {
        // Set before the request so that showArea, called from the reply, leaves the camera where
        // the user pressed; the range zoom that follows still changes the zoom level.
        longClickMap = true;
        ServerUtils.liveNotices(getActivity().getApplicationContext(),
                new HttpRequestListener<JSONObject>() {
                    @Override
                    public void onPreExecute() {
                        linearLayoutNoticeLoading.setVisibility(View.VISIBLE);
                        Animation slide_downAnim = AnimationUtils
                                .loadAnimation(getActivity(),
                                        R.anim.slide_down);
                        linearLayoutNoticeLoading
                                .startAnimation(slide_downAnim);
                    }

                    @Override
                    public void onPostExecute(JSONObject result) {
                        if (getActivity() == null) {
                            return;
                        }

                        if (result == null) {
                            hideLoading();
                        } else {
                            Integer code = 0;
                            try {
                                code = result.getInt("code");
                                if (code != 0)
                                    hideLoading();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (code == 0) {
                                try {
                                    String ids = result
                                            .getString("inactive_ids");
                                    DaoNotices daoNotice = new DaoNotices(
                                            getActivity()
                                                    .getApplicationContext());
                                    daoNotice.deleteEntityByIDs(ids);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Log.i("BASEMAP", result.toString());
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
                                        NoticeEntity ent = daoNotice
                                                .getEntity(noticeId);
                                        if (ent == null)
                                            numberTerms++;
                                    }

                                    if (numberTerms > 99)
                                        numberTerms = 99;

                                    if (numberTerms != 0)
                                        AppSettings.NUMBER_NOTICE_MAIN = numberTerms;

                                    if (numberTerms == 0
                                            && AppSettings.NUMBER_NOTICE != 0)
                                        numberTerms = AppSettings.NUMBER_NOTICE;
                                    else
                                        numberTerms = AppSettings.NUMBER_NOTICE_MAIN;

                                    LinearLayout linearLayoutNotis = (LinearLayout) getView()
                                            .findViewById(
                                                    R.id.linearLayoutNotis);
                                    linearLayoutNotis
                                            .setVisibility(numberTerms > 0 ? View.VISIBLE
                                                    : View.GONE);
                                    TextView txtViewNotisNumber = (TextView) getView()
                                            .findViewById(
                                                    R.id.txtViewNotisNumber);
                                    txtViewNotisNumber
                                            .setText(String
                                                    .valueOf(numberTerms));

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
                                                        noticeId,
                                                        noticeCateCode,
                                                        noticeName, noticeTime,
                                                        noticeLat,
                                                        noticeLng,
                                                        noticeAddress,
                                                        noticeSum));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                buildMarketToMap(false);
                                showArea();

                                int inRange = PreferenceUtils.getInt(AppSettings.IN_RANGE, 1);
                                if (inRange == 1) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(14.7f));
                                } else if (inRange == 2) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(13.7f));
                                } else if (inRange == 3) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(13f));
                                } else if (inRange == 4) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(12.6f));
                                } else if (inRange == 5) {
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(12.3f));
                                }
                                hideLoading();
                            }
                        }
                    }
                }, position.latitude, position.longitude);

    }

    //Google Analytics
    @Override
    public void onStart() {
        // Sends one screen view to the app tracker each time the fragment starts, before
        // super.onStart runs.
        Tracker t = ((IdooApplication) getActivity().getApplication()).getTracker(IdooApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("MapMainFragment");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        super.onStart();
    }
}
