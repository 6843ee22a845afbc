/*
 * Shows a stored screenshot on an annotation canvas, lets the user draw on it in one of six
 * colors, collects a comment and an optional email, and submits them as a bug report through the
 * Instabug singleton. Every layout, view, menu, drawable and color id is obtained from idResolver
 * by passing a name constant and a type constant. onCreate locks the orientation, binds the views,
 * copies the action bar styling onto the bottom bars, wires the listeners and loads the screenshot
 * named in the intent extras; onDestroy schedules that file's deletion and drops view and drawable
 * references. The colors and composer sliding layers are kept from being open together, and both
 * the menu done item and the keyboard done action end in sendBugReport.
 */
package com.instabug.wrapper.impl.v10;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.db.AsyncTasks.DeleteScreenshotTask;
import com.instabug.library.db.AsyncTasks.LoadScreenshotTask;
import com.instabug.library.pref.InstabugPreferences;
import com.instabug.library.util.InstabugIdentifierResolver;
import com.instabug.library.view.AnnotationView;
import com.instabug.library.view.SlidingLayer;

public class InstabugAnnotationActivity extends ActionBarActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    
    /**
     * ID, LAYOUT, MENU, COLOR and DRAWABLE are the type strings passed as the second argument to
     * idResolver.getIdentifier; the name constants below are passed as the first argument.
     */
    public static final String ID = "id";
    
    public static final String LAYOUT = "layout";
    
    public static final String MENU = "menu";
    
    public static final String COLOR = "color";
    
    public static final String DRAWABLE = "drawable";
    
    /**
     * Each name must resolve under the type it is paired with at its call site, e.g.
     * ACTIVITY_INSTABUG with LAYOUT in setContentView and ANNOTATION_ACTIVITY_MENU with MENU when
     * inflating the options menu.
     */
    public static final String ACTIVITY_INSTABUG = "activity_instabug";
    
    public static final String ANNOTATION_ACTIVITY_MENU = "annotation_activity_menu";
    
    public static final String MENU_ANNOTATION_DONE = "menu_annotation_done";
    
    public static final String IC_ACTION_BUG = "ic_action_bug";
    
    public static final String ANNOTATION_VIEW = "annotation_view";
    
    public static final String ANNOTATION_VIEW_HOLDER = "annotation_view_holder";
    
    public static final String OPTIONS_HOLDER = "options_holder";
    
    public static final String COLORS_SLIDING_LAYER = "colors_sliding_layer";
    
    public static final String COMPOSER_SLIDING_LAYER = "composer_sliding_layer";
    
    public static final String COLOR_BLUE_BUTTON = "color_blue_button";
    
    public static final String COLOR_RED_BUTTON = "color_red_button";
    
    public static final String COLOR_GREEN_BUTTON = "color_green_button";
    
    public static final String COLOR_YELLOW_BUTTON = "color_yellow_button";
    
    public static final String COLOR_ORANGE_BUTTON = "color_orange_button";
    
    public static final String COLOR_GRAY_BUTTON = "color_gray_button";
    
    public static final String BUTTON_PICK_COLOR = "button_pick_color";
    
    public static final String BUTTON_ADD_MESSAGE = "button_add_message";
    
    public static final String BUTTON_CLEAR_ALL = "button_clear_all";
    
    public static final String PROGRESS_SPINNER = "progress_spinner";
    
    public static final String USER_EMAIL = "user_email";
    
    public static final String TEXT_COMPOSER = "text_composer";
    
    public static final String COLOR_SELECTOR_CONTAINER = "color_selector_container";
    
    public static final String BRUSH_STROKE = "brush_stroke";
    
    public static final String BRUSH_ICON = "brush_icon";
    
    /**
     * Color names used by onClick to pick the brush color; IG_BLUE is also the initial brush
     * stroke color and the fallback for a view that matches no color button.
     */
    public static final String IG_BLUE = "ig_blue";
    
    public static final String IG_RED = "ig_red";
    
    public static final String IG_GREEN = "ig_green";
    
    public static final String IG_YELLOW = "ig_yellow";
    
    public static final String IG_ORANGE = "ig_orange";
    
    public static final String IG_GRAY = "ig_gray";

    public static final String EMAIL_SEPARATOR = "email_separator";
    
    int defaultDoneColor;

    AnnotationView mAnnotationView;

    LinearLayout mOptionsHolder;

    SlidingLayer mColorsSlidingLayer;

    SlidingLayer mComposerSlidingLayer;

    FrameLayout mBlueButton;

    FrameLayout mRedButton;

    FrameLayout mGreenButton;

    FrameLayout mYellowButton;

    FrameLayout mOrangeButton;

    FrameLayout mGrayButton;

    FrameLayout mOpenColorSelector;

    ImageButton mOpenMessageComposer;

    ImageButton mClearAnnotations;

    EditText mUserEmail;

    View mEmailSeparator;

    EditText mUserText;

    ProgressBar mProgressIndicator;

    LinearLayout mColorSelectorContainer;

    View mBrushStroke;

    ImageView mBrushIcon;

    FrameLayout mAnnotationViewContainer;

    /**
     * Read from the action bar style in applyStyle and used for the bottom bars only when the
     * split background is null.
     */
    Drawable actionBarBackground;

    InstabugIdentifierResolver idResolver;

    /**
     * Screenshot file path taken from the SNAPSHOT_FILE_PATH extra; onCreate loads it and
     * onDestroy hands it to DeleteScreenshotTask.
     */
    private String path;

    private Drawable actionBarSplitBackground;

    /**
     * Tracks whether the composer forced the soft keyboard open, so onOpened and onClosed issue
     * their toggle calls in pairs; the back key in onEditorAction also clears it.
     */
    boolean keyboardOpened = false;

    /**
     * Set in applyStyle from the action bar title's text color and used to tint the bottom bar
     * icons and the done menu icon; 0 means no tint is applied to the menu icon.
     */
    private int doneButtonColor;

    /**
     * Closes the colors layer first so that at most one layer is open; toggle then opens the
     * composer, or closes it if it was already open.
     */
    public void onOpenComposerLayer() {

        if (mColorsSlidingLayer.isOpened()) {
            mColorsSlidingLayer.closeLayer(true);
        }

        mComposerSlidingLayer.toggle(true);
    }

    /**
     * Mirror of onOpenComposerLayer: closes the composer before toggling the colors layer.
     */
    public void onOpenColorsLayer() {
        if (mComposerSlidingLayer.isOpened()) {
            mComposerSlidingLayer.closeLayer(true);
        }

        mColorsSlidingLayer.toggle(true);
    }


    public void changeColor(Button b) {

    }
    /**
     * SRC_ATOP paints doneButtonColor over the icon's opaque pixels only, so the icon keeps its
     * shape but takes the title text color. Returning true makes the menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(idResolver.getIdentifier(ANNOTATION_ACTIVITY_MENU, MENU), menu);

        final MenuItem item = menu.findItem(idResolver.getIdentifier(MENU_ANNOTATION_DONE, ID));
        if (item != null && doneButtonColor != 0) {
            final Drawable drawable = getResources().getDrawable(idResolver.getIdentifier(IC_ACTION_BUG, DRAWABLE));
            drawable.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
            item.setIcon(drawable);

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean handled = true;


        // The home button finishes without sending anything; the done item is matched by an id
        // resolved again on every call.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == idResolver.getIdentifier(MENU_ANNOTATION_DONE, ID)) {

            sendBugReport();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void sendBugReport() {

        if (Instabug.getInstance().isCommentRequired() &&
                (mUserText.getText().toString().trim().isEmpty())) {

            if (!mComposerSlidingLayer.isOpened()) mComposerSlidingLayer.openLayer(true);
            Toast commentRequired = Toast.makeText(InstabugAnnotationActivity.this, Instabug.getInstance().getCommentRequiredError(), Toast.LENGTH_LONG);
            commentRequired.setGravity(Gravity.CENTER, 0, 0);
            commentRequired.show();
            mUserText.requestFocus();

        } else if (Instabug.getInstance().isEmailRequired() &&
                !Patterns.EMAIL_ADDRESS.matcher(mUserEmail.getText().toString()).matches()) {

            if (!mComposerSlidingLayer.isOpened()) mComposerSlidingLayer.openLayer(true);
            Toast emailRequired = Toast.makeText(InstabugAnnotationActivity.this, Instabug.getInstance().getIncorrectEmailError(), Toast.LENGTH_LONG);
            emailRequired.setGravity(Gravity.CENTER, 0, 0);
            emailRequired.show();
            mUserEmail.requestFocus();

        } else {

            if (mComposerSlidingLayer.isOpened()) mComposerSlidingLayer.closeLayer(true);
            // The dialog is not cancelable, so the user cannot dismiss it while the report is
            // sending; only the send callback dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(InstabugAnnotationActivity.this, null, Instabug.getInstance().getPleaseWaitMessage(), false, false);
            // Rendering mAnnotationView rather than reloading the file captures the user's drawing
            // on top of the screenshot.
            Bitmap screenshot = Instabug.getInstance().viewToBitmap(mAnnotationView);

            // The email is sent only when the email field is enabled, otherwise as an empty
            // string. The callback dismisses the dialog and finishes the activity whether or not
            // isSuccessful is true.
            Instabug.getInstance().reportBug(screenshot, mUserText.getText().toString(), Instabug.getInstance().isEmailEnabled() ? mUserEmail.getText().toString() : "", new Instabug.OnSendBugReportListener() {
                @Override
                public void onBugReportSent(boolean isSuccessful, String message) {
                    progressDialog.dismiss();
                    InstabugAnnotationActivity.this.finish();
                }
            });
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any other lookup, because every resource id below comes from idResolver.
        idResolver = new InstabugIdentifierResolver(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(Instabug.getInstance().getAnnotationActivityTitle());

        // Called before the layout is set, so the activity starts in the orientation the device is
        // already in.
        lockOrientation();

        setContentView(idResolver.getIdentifier(ACTIVITY_INSTABUG, LAYOUT));

        mAnnotationView = (AnnotationView) findViewById(idResolver.getIdentifier(ANNOTATION_VIEW, ID));
        mOptionsHolder = (LinearLayout) findViewById(idResolver.getIdentifier(OPTIONS_HOLDER, ID));

        mColorsSlidingLayer = (SlidingLayer) findViewById(idResolver.getIdentifier(COLORS_SLIDING_LAYER, ID));
        mComposerSlidingLayer = (SlidingLayer) findViewById(idResolver.getIdentifier(COMPOSER_SLIDING_LAYER, ID));

        mBlueButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_BLUE_BUTTON, ID));
        mRedButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_RED_BUTTON, ID));
        mGreenButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_GREEN_BUTTON, ID));
        mYellowButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_YELLOW_BUTTON, ID));
        mOrangeButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_ORANGE_BUTTON, ID));
        mGrayButton = (FrameLayout) findViewById(idResolver.getIdentifier(COLOR_GRAY_BUTTON, ID));
        mOpenColorSelector = (FrameLayout) findViewById(idResolver.getIdentifier(BUTTON_PICK_COLOR, ID));
        mOpenMessageComposer = (ImageButton) findViewById(idResolver.getIdentifier(BUTTON_ADD_MESSAGE, ID));
        mClearAnnotations = (ImageButton) findViewById(idResolver.getIdentifier(BUTTON_CLEAR_ALL, ID));
        mProgressIndicator = (ProgressBar) findViewById(idResolver.getIdentifier(PROGRESS_SPINNER, ID));
        mUserEmail = (EditText) findViewById(idResolver.getIdentifier(USER_EMAIL, ID));
        mEmailSeparator = findViewById(idResolver.getIdentifier(EMAIL_SEPARATOR, ID));

        // Hiding the field does not turn off the isEmailRequired check in sendBugReport, which
        // tests the hidden field's text regardless.
        if (!Instabug.getInstance().isEmailEnabled()) {
        	mUserEmail.setVisibility(View.GONE);
        	mEmailSeparator.setVisibility(View.GONE);
        } else {
        	mUserEmail.setHint(Instabug.getInstance().getEmailHint());
        }
        
        mUserText = (EditText) findViewById(idResolver.getIdentifier(TEXT_COMPOSER, ID));
        mUserText.setHint(Instabug.getInstance().getCommentHint());
        mColorSelectorContainer = (LinearLayout) findViewById(idResolver.getIdentifier(COLOR_SELECTOR_CONTAINER, ID));

        mBrushStroke = findViewById(idResolver.getIdentifier(BRUSH_STROKE, ID));
        mBrushIcon = (ImageView) findViewById(idResolver.getIdentifier(BRUSH_ICON, ID));
        mAnnotationViewContainer = (FrameLayout) findViewById(idResolver.getIdentifier(ANNOTATION_VIEW_HOLDER, ID));

        // applyStyle runs only after the bottom bar views and icons are bound, because it sets
        // their backgrounds and tints.
        applyStyle();

        mUserEmail.setOnEditorActionListener(this);
        mUserText.setOnEditorActionListener(this);

        // A default email is filled in only when it is non-blank after trimming, and it is stored
        // trimmed.
        if (Instabug.getInstance().getDefaultEmail() != null && Instabug.getInstance().getDefaultEmail().trim().length() > 0)
            mUserEmail.setText(Instabug.getInstance().getDefaultEmail().trim());

        mClearAnnotations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnnotationView.deleteAnnotations();
            }
        });

        mOpenColorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenColorsLayer();
            }
        });

        // Starts the stroke preview as blue, matching the fallback color in onClick.
        mBrushStroke.setBackgroundColor(getResources().getColor(idResolver.getIdentifier(IG_BLUE, COLOR)));
        mOpenMessageComposer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenComposerLayer();
            }
        });

        mComposerSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onOpened() {
            	if(Instabug.getInstance().isEmailEnabled()) {
	                if (Instabug.getInstance().getDefaultEmail() == null) {
	                    mUserEmail.requestFocus();
	                } else if (!Instabug.getInstance().getDefaultEmail().trim().equals(mUserEmail.getText().toString().trim())) {
	                    mUserEmail.requestFocus();
	                } else
	                    mUserText.requestFocus();
            	} else {
            		mUserText.requestFocus();
            	}
                //show the keyboard only once when the composer is opened
                if (!keyboardOpened) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard up until it is explicitly hidden; onClosed
                    // hides it using the same flag.
                    imm.toggleSoftInputFromWindow(mUserText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

                    keyboardOpened = true;
                }

            }

            @Override
            public void onClosed() {
                if (keyboardOpened) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    keyboardOpened = false;
                }
            }
        });

        // All six color buttons share this activity's onClick, which tells them apart by identity.
        mBlueButton.setOnClickListener(this);
        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mOrangeButton.setOnClickListener(this);
        mYellowButton.setOnClickListener(this);
        mGrayButton.setOnClickListener(this);

        //load the screenshot in the background and show it when ready
        LoadScreenshotTask loadScreenshotTask = new LoadScreenshotTask() {
            @Override
            protected void onPostExecute(Bitmap result) {
                // A screen left before the load finished has had its views cleared in onDestroy.
                if (mAnnotationView == null)
                    return;
                // onPostExecute runs on the UI thread, so the views can be updated directly.
                mAnnotationView.setImageBitmap(result);
                mAnnotationView.setVisibility(View.VISIBLE);
                mProgressIndicator.setVisibility(View.GONE);
                // Posted so that the width is read after the layout pass has measured the
                // annotation view. The container is then narrowed to the image's measured width.
                mAnnotationView.post(new Runnable() {

                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = mAnnotationViewContainer.getLayoutParams();
                        params.width = mAnnotationView.getMeasuredWidth();
                        mAnnotationViewContainer.setLayoutParams(params);
                    }
                });
            }
        };


        Bundle b = getIntent().getExtras();
        path = b.getString("SNAPSHOT_FILE_PATH");
        // Without the extra no load starts, and the progress spinner is never hidden by this code.
        if (path != null)
            loadScreenshotTask.execute(path);


        //show the tutorial on the first run
        SharedPreferences prefs = InstabugPreferences.getPrefs(this);
        // A missing flag counts as a first run. commit writes the flag synchronously before the
        // tutorial is shown, so later launches skip it.
        if (prefs.getBoolean("ib_first_run", true)) {
            prefs.edit().putBoolean("ib_first_run", false).commit();
            Instabug.getInstance().showAnimatedTutorial(this);
        }

    }

    /**
     * Apply the properties of the ActionBar to the bottom bar in Annotation Activity in order to be consistent with the ActionBar
     */
    private void applyStyle() {

        // The order of this array matters: getDrawable(0) reads background and getDrawable(1)
        // reads backgroundSplit.
        int[] backgrounds = new int[]{android.R.attr.background, android.R.attr.backgroundSplit};

        int styleId = 0;

        // From Honeycomb on, the framework attributes are used. Before it, attributes of the same
        // names are looked up in this app's package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            backgrounds[0] = android.R.attr.background;
            backgrounds[1] = android.R.attr.backgroundSplit;
            styleId = android.R.attr.actionBarStyle;
        } else {
            Resources r = this.getResources();
            backgrounds[0] = r.getIdentifier("background", "attr", this.getPackageName());
            backgrounds[1] = r.getIdentifier("backgroundSplit", "attr", this.getPackageName());
            styleId = r.getIdentifier("actionBarStyle", "attr", this.getPackageName());
        }

        TypedValue value = new TypedValue();
        // Resolves actionBarStyle to a style resource, then reads both background attributes from
        // that style.
        this.getTheme().resolveAttribute(styleId, value, true);
        TypedArray a = this.getTheme().obtainStyledAttributes(value.resourceId, backgrounds);

        actionBarBackground = a.getDrawable(0);
        actionBarSplitBackground = a.getDrawable(1);

        a.recycle();

        // setBackground exists only from Jelly Bean, so older versions go through the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            setBottomBarBackgroundGB();
        else
            setBottomBarBackground();


        //get styling for text elements
        int titleId = 0;
        // The title TextView id is looked up by name, from the framework on Honeycomb and later
        // and from this app's package before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        } else {
            titleId = getResources().getIdentifier("action_bar_title", "id", this.getPackageName());
        }

        TextView abTitle = (TextView) this.findViewById(titleId);

        // The title's current text color becomes the tint for the brush, composer and clear icons,
        // and it is stored for the done menu icon.
        doneButtonColor = abTitle.getCurrentTextColor();
        mBrushIcon.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mOpenMessageComposer.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);
        mClearAnnotations.setColorFilter(doneButtonColor, PorterDuff.Mode.SRC_ATOP);


    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBottomBarBackground() {
        // Prefers the split background and falls back to the main action bar background when it is
        // null.
        mOptionsHolder.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackground(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);

    }

    /**
     * This option is used for compatibility with Gingerbread and other older Android versions
     */
    @SuppressWarnings("deprecation")
    private void setBottomBarBackgroundGB() {
        // Same choice as setBottomBarBackground, using the pre-Jelly Bean setter.
        mOptionsHolder.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
        mColorSelectorContainer.setBackgroundDrawable(actionBarSplitBackground == null ? actionBarBackground : actionBarSplitBackground);
    }

    @Override
    public void onClick(View view) {
        // Toggles the colors layer on every click, whichever color was chosen.
        mColorsSlidingLayer.toggle(true);

        // Starts as blue, so a view matching none of the buttons paints the stroke preview blue
        // and leaves the annotation color unchanged.
        int selectedColorId = idResolver.getIdentifier(IG_BLUE, COLOR);

        if (view.equals(mBlueButton)) {
            // changeColor is passed the color resource id, not a resolved color value.
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_BLUE, COLOR));
            selectedColorId = idResolver.getIdentifier(IG_BLUE, COLOR);
        } else if (view.equals(mRedButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_RED, COLOR));
            selectedColorId = idResolver.getIdentifier(IG_RED, COLOR);
        } else if (view.equals(mGreenButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_GREEN, COLOR));
            selectedColorId = idResolver.getIdentifier(IG_GREEN, COLOR);
        } else if (view.equals(mGrayButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_GRAY, COLOR));
            selectedColorId = idResolver.getIdentifier(IG_GRAY, COLOR);
        } else if (view.equals(mYellowButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_YELLOW, COLOR));
            selectedColorId = idResolver.getIdentifier(IG_YELLOW, COLOR);
        } else if (view.equals(mOrangeButton)) {
            mAnnotationView.changeColor(idResolver.getIdentifier(IG_ORANGE, COLOR));
            selectedColorId = idResolver.getIdentifier(IG_ORANGE, COLOR);
        }

        // getColor turns the chosen resource id into the ARGB value shown in the stroke preview.
        mBrushStroke.setBackgroundColor(getResources().getColor(selectedColorId));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            //KeyEvent can be empty when the user presses done button
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                keyboardOpened = false;
            }
            // The done action on either the email or the comment field submits the report through
            // the same validation as the menu item.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendBugReport();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
    }


    @Override
    protected void onDestroy() {
        // The screenshot file is scheduled for deletion on every destroy, whether or not a report
        // was sent.
        DeleteScreenshotTask deleteScreenshotTask = new DeleteScreenshotTask();
        deleteScreenshotTask.execute(path);

        try {
            // Clearing drawable callbacks stops drawables from keeping a reference to their views.
            // Each try block also covers a null view or drawable, and the field is set to null
            // either way. A null mAnnotationView is what makes a late onPostExecute return early.
            mAnnotationView.getDrawable().setCallback(null);
            mAnnotationView = null;
        } catch (Exception e) {
            mAnnotationView = null;
        }

        mOptionsHolder = null;
        mColorsSlidingLayer = null;
        mComposerSlidingLayer = null;

        try {
            // The first null background jumps to the catch block, which nulls all six fields, so
            // callbacks on the remaining buttons stay set.
            mBlueButton.getBackground().setCallback(null);
            mBlueButton = null;
            mRedButton.getBackground().setCallback(null);
            mRedButton = null;
            mGreenButton.getBackground().setCallback(null);
            mGreenButton = null;
            mYellowButton.getBackground().setCallback(null);
            mYellowButton = null;
            mOrangeButton.getBackground().setCallback(null);
            mOrangeButton = null;
            mGrayButton.getBackground().setCallback(null);
            mGrayButton = null;
        } catch (Exception e) {
            mBlueButton = null;
            mRedButton = null;
            mGrayButton = null;
            mGreenButton = null;
            mYellowButton = null;
            mOrangeButton = null;
        }

        mOpenColorSelector = null;

        try {
            mOpenMessageComposer.getDrawable().setCallback(null);
            mOpenMessageComposer = null;
        } catch (Exception e) {
            mOpenMessageComposer = null;
        }

        try {
        	mClearAnnotations.getDrawable().setCallback(null);
            mClearAnnotations = null;
        } catch (Exception e) {
        	mClearAnnotations = null;
        }

        try {
            mProgressIndicator.getProgressDrawable().setCallback(null);
            mProgressIndicator.getIndeterminateDrawable().setCallback(null);
            mProgressIndicator = null;
        } catch (Exception e) {
            mProgressIndicator = null;
        }
        mUserEmail = null;
        
        try {
        	mEmailSeparator.getBackground().setCallback(null);
        	mEmailSeparator = null;
        } catch(Exception e) {
        	mEmailSeparator = null;
        }
        mUserText = null;
        mColorSelectorContainer = null;

        try {
            mBrushStroke.getBackground().setCallback(null);
            mBrushStroke = null;
        } catch (Exception e) {
            mBrushStroke = null;
        }

        try {
            mBrushIcon.getDrawable().setCallback(null);
            mBrushIcon = null;
        } catch (Exception e) {
            mBrushIcon = null;
        }

        try {
            mAnnotationViewContainer.getBackground().setCallback(null);
            mAnnotationViewContainer = null;
        } catch (Exception e) {
            mAnnotationViewContainer = null;
        }

        try {
            // When the split background is null, the exception skips the main background and the
            // catch block nulls both fields; when both calls succeed, the fields keep their
            // drawables.
            actionBarSplitBackground.setCallback(null);
            actionBarBackground.setCallback(null);
        } catch (Exception e) {
            actionBarBackground = null;
            actionBarSplitBackground = null;
        }

        idResolver = null;

        // super.onDestroy runs last, after all references are released.
        super.onDestroy();
    }

    /**
     * Locks the Orientation of the current activity to the current orientation.
     */
    private void lockOrientation() {

        // Combines the configuration orientation with the display rotation to request a fixed
        // orientation that matches how the device is held.
        int myOrientation = getResources().getConfiguration().orientation;

        switch (myOrientation) {
            //Portrait Orientation
            case Configuration.ORIENTATION_PORTRAIT:

                // getRotation is used only from Froyo on; older versions can lock only to the
                // normal portrait or landscape orientation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {

                    int rotation = getWindowManager().getDefaultDisplay()
                            .getRotation();

                    // In portrait, rotation 90 or 180 means reverse portrait. Rotation 0 or 270
                    // keeps normal portrait.
                    if (rotation == Surface.ROTATION_90
                            || rotation == Surface.ROTATION_180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                break;

            //Landscape Orientation
            case Configuration.ORIENTATION_LANDSCAPE:

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    int rotation = getWindowManager().getDefaultDisplay()
                            .getRotation();

                    // In landscape, rotation 0 or 90 means normal landscape. Rotation 180 or 270
                    // means reverse landscape.
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }

            // The landscape case has no break and falls through to here, which only breaks. Other
            // orientations request nothing.
            default:
                break;
        }
    }

}
