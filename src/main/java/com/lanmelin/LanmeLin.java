/*
 * Drives the app's home screen. It restores the saved language and voice settings and inflates
 * three summary pages (plan, month, quarter) side by side inside a horizontal scroller. The user
 * switches pages by tapping a label, dragging or flinging, and each path ends at a multiple of the
 * scroller's width with one label selected. initTable fills whichever page viewIndex names,
 * building the month and quarter models on background threads. onStart routes to a running
 * workout, first-run setup or registration, then greets and fetches a feed count. Buttons, menu
 * items and dialogs start child activities, most with RESET_TABLE, so the tables are rebuilt when
 * they return.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetec.JaldeTecActivity;
import com.galberia.model.IActivityType;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.HeartBeatController;
import com.lanmelin.controllers.QuarterMonthAdapter;
import com.lanmelin.controllers.QuarterViewController;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.Version;
import com.lanmelin.jerry.Kramer;
import com.lanmelin.jerry.LaunchCanvas;
import com.lanmelin.livekey.LiveKeyReceiver;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Module;
import com.lanmelin.model.MonthViewModel;
import com.lanmelin.model.MonthYear;
import com.lanmelin.model.PlanViewModel;
import com.lanmelin.model.QuarterViewModel;
import com.lanmelin.model.Settings;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.YearCollection;
import com.lanmelin.model.antplus.AntPlusProtocol;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.model.web.ApiResponse;
import com.lanmelin.model.web.FeedsResponse;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.BackgroundWorkerEx;
import com.lanmelin.util.CheckConnection;
import com.lanmelin.util.SubscriptionNotificationManager;
import com.lanmelin.util.SystemUtils;
import com.lanmelin.util.UnknownCauseException;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.ITypeSelector;
import com.lanmelin.view.IconContainerView;
import com.lanmelin.view.OnActivitySelectedListener;
import com.lanmelin.view.TextBar;
import com.lanmelin.view.VoiceInstallDialog;
import com.lanmelin.weather.controller.ActivityWeatherSetting;
import com.brariMex.spapi.WebApiActivity;

import java.util.Calendar;
import java.util.LinkedList;

import org.json.JSONException;

/**
 * Main Activity for SportyPal application
 *
 * 
 */
public class LanmeLin extends SportyPalActivity implements View.OnClickListener, OnActivitySelectedListener, Runnable,
        AdapterView.OnItemClickListener, IWorkoutStarter {

	/**
	 * Key of an int counter in the private preferences file; storePocketChange adds to it and
	 * reportPocketChange reads it to decide how many update calls to make.
	 */
	private static final String KEY_PC_COUNTER = "PocketChangeCounter";

    /**
     * Request code for child activities whose return should rebuild the summary tables;
     * onActivityResult calls resetTable for it.
     */
    public static final int RESET_TABLE = 1;
	private static final String SP_POCKET_CHANGE = "PocketChange";
    /**
     * Must stay equal to VOICE_DIALOG, because onStart launches the voice check with VOICE_DIALOG
     * as the request code and onActivityResult matches the result against VOICE_CODE.
     */
    private static final int VOICE_CODE = 5;
    private static final String TAG = "LanmeLin";
    /**
     * Index (0 to 2) of the page the scroller is showing; drag snapping, flings and scrollTo all
     * keep it in step with the scroll position.
     */
    private int mActiveFeature = 0;
    /**
     * While true, onStart skips the first-run and registration redirects; onDestroy clears it when
     * the activity is really finishing.
     */
    public static boolean isSkip = false;
    /**
     * Target x offset of the last drag snap, always mActiveFeature times featureWidth.
     */
    private int scrollToo;
    /**
     * Guards the month bar's fade sequence so only one runs at a time; set when it starts and
     * cleared when the fade-out ends.
     */
    private boolean isActive = false;
    /**
     * Set by the quit menu item so that finish() also ends the process.
     */
    private boolean quitting;
    /**
     * True after the plan page was chosen, false after the quarter page; the month label's tap
     * animation reads it to slide in from the correct side.
     */
    private boolean srollPosition = false;
    /**
     * Each anim flag is true when tapping that label should animate the scroller; the flag of the
     * page on screen is false, so tapping the current label again does not replay the slide.
     */
    private boolean animPlan = true;
    private boolean animMonth = false;
    private boolean animQuarter = true;
    /**
     * Kept in a field because the fade-out's end listener replays this same fade-in after swapping
     * the bar text.
     */
    private AlphaAnimation animFadeIn;
    private AlphaAnimation animFadeOut;

    /**
     * Once true, onStart stops launching the voice data check for the rest of the process, or
     * until the activity finishes.
     */
    private static boolean promptedForVoice = false;
    /**
     * Set through setTableResetFlag; onResume rebuilds the tables once and clears it.
     */
    private static boolean resetTable = false;
    /**
     * Page that initTable fills: 0 for plan, MONTH or QUARTER. It is static, so it survives the
     * activity being recreated.
     */
    private static int viewIndex = 1;
    /**
     * Updated by onActivitySelected (portrait only) and by run().
     */
    private static ActivityType currentType = ActivityType.RUNNING;
    /**
     * When true, initTable leaves the plan widgets as they are. Every page change clears it;
     * filling the plan and any message on jsonFromInternetHandler set it.
     */
    private static boolean isPlanRefreshed = false;
    /**
     * True from onCreate until finish(); read through isRunning().
     */
    private static boolean isRunning;

    /**
     * Dialog ids passed to safelyShowDialog and built in onCreateDialog; they must stay distinct
     * from each other.
     */
    private static final int SELECT_ADVANCED_DIALOG = 8;
    private static final int VOICE_DIALOG = 5;
    private static final int INDOOR_DISABLED = 6;
    private static final int UNFINISHED_WORKOUT_DIALOG = 4;
    private static final int NO_GPS_DIALOG = 2;
    private static final int NO_USER_DIALOG = 1;
    private static final int ABOUT_DIALOG = 7;
    /**
     * Page indices, which double as positions in tables and labels and as values of viewIndex.
     */
    private static final int MONTH = 1;
    private static final int QUARTER = 2;
    private static final int GOAL = 0;

    /**
     * Assigned on the background thread that builds the quarter adapter. The adapter is attached
     * only afterwards, so item clicks read a filled collection.
     */
    private static YearCollection<QuarterViewModel> yearModelCollection;

    /**
     * Activity-type selector; every workout start takes the chosen type from it.
     */
    private ITypeSelector scrollingMenu;

    /**
     * The three inflated pages in page order: plan, month, quarter.
     */
    private View[] tables;
    /**
     * Used only inside the scroller's touch listener. It is created later in onCreate, before any
     * touch event can be delivered.
     */
    private GestureDetector mGestureDetector;
    /**
     * Main-thread handler that posts the delayed fade-out of the month bar.
     */
    private Handler m_Handler;
    /**
     * Stays null if the player class cannot be loaded; every use checks for null.
     */
    private TextToSpeechVoicePlayer tts;


    /**
     * Makes the welcome toast appear at most once; dontSayHi sets it ahead of time to suppress the
     * toast.
     */
    private static boolean saidHi = false;
    /**
     * Request code for the first-run settings and registration screens; onActivityResult ignores
     * it.
     */
    private static final int MOVE_SCROLL = 2;
    /**
     * Chooses the pressed and unpressed button drawables, and is passed as the "orientation" extra
     * to the workout screens.
     */
    private boolean portrait;
    private LinearLayout table;
    private HorizontalScrollView hScroll;
    /**
     * Width of one page, which is the scroller's measured width; page n starts at x = n *
     * featureWidth.
     */
    private int featureWidth;
    /**
     * A fling counts only when the finger travels more than SWIPE_MIN_DISTANCE pixels horizontally
     * and moves faster than this many pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 900;
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * View ids of the three tab labels in page order, so labels[n] is the label of page n.
     */
    private static final int labels[] = {
            R.id.goal, R.id.month, R.id.quarter
    };

    /**
     * Releases the voice player every time the activity is destroyed. Only on a real finish (not a
     * configuration change) does it reset the static prompt, greeting, suicide and skip flags, so
     * a fresh launch greets and prompts again, and it redraws the launch canvas on an attached
     * external screen.
     */
    @Override
    protected void onDestroy() {
        if (tts != null) {
            tts.release();
        }
        if (isFinishing()) {
            promptedForVoice = false;
            saidHi = false;
            suicide = false;
            isSkip = false;
            ExternalScreenController externalScreen = ExternalScreenController.getInstance(this.getApplicationContext());
            if (externalScreen.hasExternalScreen()) {
                try {
                    final LaunchCanvas lCanvas = new LaunchCanvas(this);
                    externalScreen.setCanvas(lCanvas);
                    lCanvas.draw();
                    externalScreen.send();
                } catch (OutOfMemoryError oome) {
                    Log.w(TAG, "Could not initialize LiveView canvas", oome);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Closes the heart-rate controller and the AntPlusProtocol connections and detaches the
     * live-key listener before finishing. isRunning is cleared afterwards. If quit was chosen, the
     * flag is reset and the process exits with System.exit(0), which also discards every static
     * field.
     */
    @Override
    public void finish() {
        HeartBeatController.asyncClose();
        AntPlusProtocol.disconnectAll();
        LiveKeyReceiver.setOnLiveKeyActionListener(null);
        super.finish();
        isRunning = false;
		if (quitting) {
			quitting = false;
			System.exit(0);
		}
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marked first, so isRunning() reports true while the rest of creation runs.
        isRunning = true;
        // The locale receiver is off while the saved language is applied; the finally block turns
        // it back on even when the restore throws.
        LocaleChangeReceiver.setEnabled(false);
        try {
            Settings.restoreLanguage(this);
        } catch (StackOverflowError soe) {
            Log.e(TAG, "Could not restore language", soe);
        } finally {
            LocaleChangeReceiver.setEnabled(true);
        }
        super.onCreate(savedInstanceState);
        try {
            // When the player class is missing, the NoClassDefFoundError is logged and tts stays
            // null.
            tts = TextToSpeechVoicePlayer.getInstance(getApplicationContext());
            if (Settings.getInstance().isVoiceEnabled(this)) {
                // With voice enabled, the hardware volume keys control the stream that spoken
                // prompts use.
                setVolumeControlStream(tts.getStreamId());
            }
        } catch (NoClassDefFoundError noClassDefFoundError) {
            Log.w(TAG, "Cannot get an instance of TextToSpeechVoicePlayer", noClassDefFoundError);
        }
        // All view wiring below depends on the layout being set; if safelySetContentView returns
        // false, none of it happens.
        if (safelySetContentView(R.layout.main)) {
            // The configuration tells portrait from landscape. rotate() flips this flag as well.
            portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            m_Handler = new Handler();

            // The API frame is hidden below Froyo (API 8). onStart likewise fetches feeds only
            // from Froyo up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                View apiFrame = findViewById(R.id.apiFrame);
                if (apiFrame != null) {
                    apiFrame.setVisibility(View.GONE);
                }
            }
            LayoutInflater inflater = getLayoutInflater();
            // The pages are stored in page order, so index n matches labels[n] and viewIndex n.
            tables = new View[3];
            tables[0] = inflater.inflate(R.layout.plan_table, (ViewGroup) findViewById(R.layout.plan_table));
            tables[1] = inflater.inflate(R.layout.month_table, (ViewGroup) findViewById(R.layout.month_table));
            tables[2] = inflater.inflate(R.layout.quarter_table, (ViewGroup) findViewById(R.layout.quarter_table));
            table = (LinearLayout) findViewById(R.id.tableFrame);
            hScroll = ((HorizontalScrollView) findViewById(R.id.hScroll));
            scrollingMenu = (ITypeSelector) findViewById(R.id.scrollingMenuBackground);
            scrollingMenu.setOnActivitySelectedListener(this);
            // When the SystemUtils check holds, a long click on any of the three cycling types
            // opens BikeMountGuide; other types ignore it.
            if (SystemUtils.isXperiaActive()) {
                scrollingMenu.setOnActivityLongClickedListener(new OnActivitySelectedListener() {
                    public void onActivitySelected(IActivityType type) {
                        if (type == ActivityType.CYCLING || type == ActivityType.ROADCYCLING || type == ActivityType.MTB) {
                            startActivity(new Intent(LanmeLin.this, BikeMountGuide.class));
                        }
                    }
                });
            }
            // Children are cleared first, then the three pages are appended in order, so page n
            // sits at x = n * page width inside the scroller.
            table.removeAllViews();
            for (int i = 0; i < 3; i++) {
                table.addView(tables[i]);
            }
            // Fills the month and quarter pages; the plan page is filled only when it is selected.
            resetTable();
            scrollingMenu = (ITypeSelector) findViewById(R.id.scrollingMenuBackground);
            scrollingMenu.setOnActivitySelectedListener(this);
            // Coming back to the plan page forces it to be repopulated on its next fill.
            if (viewIndex == 0) {
                isPlanRefreshed = false;
            }
            View apiBtn = findViewById(R.id.apiBtn);
            if (apiBtn != null) {
                apiBtn.setOnClickListener(this);
            }
            findViewById(R.id.rotateBtn).setOnClickListener(this);
            findViewById(R.id.competeBtn).setOnClickListener(this);
            // Swaps to the pressed drawable on ACTION_DOWN and back on ACTION_UP, picking the
            // portrait or landscape art. Out-of-memory and missing-resource errors are only
            // logged.
            findViewById(R.id.competeBtn).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            if (portrait) {
                                view.setBackgroundResource(R.drawable.blue_button_select);
                            } else {
                                view.setBackgroundResource(R.drawable.blue_button_goal_select);
                            }
                        } catch (OutOfMemoryError oome) {
                            Log.e(TAG, "Not enough memory to change background image for pressed goal button");
                        } catch (Resources.NotFoundException e) {
                            Log.e(TAG, "Error setting goal button image. Could we be misreading the screen orientation?", e);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            if (portrait) {
                                view.setBackgroundResource(R.drawable.blue_button);
                            } else {
                                view.setBackgroundResource(R.drawable.blue_button_goal);
                            }
                        } catch (OutOfMemoryError oome) {
                            Log.e(TAG, "Not enough memory to change background image for unpressed goal button");
                        } catch (Resources.NotFoundException e) {
                            Log.e(TAG, "Error setting goal button image. Could we be misreading the screen orientation?", e);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the click listener set above
                    // still fires.
                    return false;
                }
            });
            findViewById(R.id.startBtn).setOnClickListener(this);
            // Same press feedback for the start button, which uses a single drawable pair for both
            // orientations.
            findViewById(R.id.startBtn).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            findViewById(R.id.startBtn).setBackgroundResource(R.drawable.green_button_select);
                        } catch (OutOfMemoryError oome) {
                            Log.e(TAG, "Not enough memory to change background image for pressed green button");
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        try {
                            findViewById(R.id.startBtn).setBackgroundResource(R.drawable.green_button);
                        } catch (OutOfMemoryError oome) {
                            Log.e(TAG, "Not enough memory to change background image for unpressed green button");
                        }
                    }
                    return false;
                }
            });
            findViewById(R.id.trackBtn).setOnClickListener(this);
            // The track button's press feedback. Only missing resources are caught here;
            // out-of-memory errors are not.
            findViewById(R.id.trackBtn).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (portrait) {
                                view.setBackgroundResource(R.drawable.blue_button_select);
                            } else {
                                view.setBackgroundResource(R.drawable.blue_button_tracks_select);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (portrait) {
                                view.setBackgroundResource(R.drawable.blue_button);
                            } else {
                                view.setBackgroundResource(R.drawable.blue_button_tracks);
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e(TAG, "Could not set track button resource (wrong orientation?)", e);
                    }
                    return false;
                }
            });
            // These buttons are wired only when the layout contains settingsBtn; a layout without
            // it skips the whole group.
            View settingsBtn = findViewById(R.id.settingsBtn);
            if (settingsBtn != null) {
                settingsBtn.setOnClickListener(this);
                findViewById(R.id.helpBtn).setOnClickListener(this);
                findViewById(R.id.musicPlayerBtn).setOnClickListener(this);
                findViewById(R.id.popUpMenuBtn).setOnClickListener(this);
                findViewById(R.id.weatherBtn).setOnClickListener(this);
                findViewById(R.id.heartBtn).setOnClickListener(this);
                findViewById(R.id.quitBtn).setOnClickListener(this);
                findViewById(R.id.indoorBtn).setOnClickListener(this);
                // Passing a null listener still makes the popup clickable, so taps on it are
                // consumed instead of reaching the views beneath.
                findViewById(R.id.popUpMenu).setOnClickListener(null);
            }
            // A fling recognised by the gesture detector is fully handled there. Otherwise, when
            // the finger lifts or the touch is cancelled, the scroller snaps to the nearest page.
            // Other events return false, so the scroller follows the finger as usual.
            hScroll.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (mGestureDetector.onTouchEvent(event)) {
                        scrollingMenu.refresh();
                        return true;
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            int scrollX = hScroll.getScrollX();
                            // v is the scroller itself, so one page is as wide as the scroller.
                            featureWidth = v.getMeasuredWidth();
                            // Rounds to the nearest page by adding half a page before the integer
                            // division. With a width of 480, scrollX 700 gives (700+240)/480 = 1
                            // and snaps to 480, while scrollX 230 gives 470/480 = 0 and snaps to
                            // 0.
                            mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
                            scrollToo = mActiveFeature * featureWidth;
                            hScroll.smoothScrollTo(scrollToo, 0);
                            for (int i = 0; i < 3; i++) {
                                View currentView = findViewById(labels[i]);
                                boolean selected = false;
                                // Keeps the labels lookup in range; if the index is past the last
                                // label, no label is selected.
                                if (mActiveFeature < labels.length) {
                                    selected = currentView.equals(findViewById(labels[mActiveFeature]));
                                }
                                currentView.setSelected(selected);
                                isPlanRefreshed = false;

                                if (selected) {
                                    // Dragging onto the plan page refills it; the month and
                                    // quarter pages are not reloaded here.
                                    if (mActiveFeature == 0) {
                                        viewIndex = mActiveFeature;
                                        initTable();
                                        animPlan = false;
                                        animMonth = true;
                                        animQuarter = true;
                                        srollPosition = true;
                                    }
                                    if (mActiveFeature == 1) {
                                        animPlan = true;
                                        animMonth = false;
                                        animQuarter = true;
                                    }
                                    if (mActiveFeature == 2) {
                                        animPlan = true;
                                        animMonth = true;
                                        animQuarter = false;
                                        srollPosition = false;
                                    }
                                }
                            }
                            scrollingMenu.refresh();
                            return true;
                        }
                    }
                    // Unconsumed events fall through to the scroller's own scrolling.
                    return false;
                }
            });
            mGestureDetector = new GestureDetector(this.getApplicationContext(), new MyGestureDetector());

            // Handles a tap on a label. It selects that label and slides the scroller to its page
            // with a 300 ms CountDownTimer that ticks about every millisecond. Each tick places
            // the scroller at the target offset plus or minus the remaining milliseconds, and
            // onFinish lands exactly on the target. A label whose anim flag is false gets no
            // slide.
            View.OnClickListener pmqClick = new View.OnClickListener() {
                public void onClick(final View viewParam) {
                    for (int i = 0; i < 3; i++) {
                        View currentView = findViewById(labels[i]);
                        boolean selected = currentView.equals(viewParam);
                        currentView.setSelected(selected);
                        isPlanRefreshed = false;
                        if (selected) {
                            // Captured as final so the timers can use it. It is also the width of
                            // one page.
                            final int hScrollWidth = hScroll.getMeasuredWidth();

                            if (currentView.equals(findViewById(labels[0])) && animPlan) {
                                animPlan = false;
                                animMonth = true;
                                animQuarter = true;
                                // Slides toward 0 from at most 300 pixels to the right.
                                new CountDownTimer(300, 1) {
                                    public void onTick(long millisUntilFinished) {
                                        hScroll.scrollTo((int) (0 + millisUntilFinished), 0);

                                    }

                                    public void onFinish() {
                                        hScroll.scrollTo(0, 0);

                                    }
                                }.start();
                                srollPosition = true;

                            }

                            if (currentView.equals(findViewById(labels[MONTH])) && animMonth) {
                                animPlan = true;
                                animMonth = false;
                                animQuarter = true;
                                // Coming from the plan page, the slide approaches from the left.
                                // With a width of 480 it starts near 180 and ends at 480.
                                // Otherwise it approaches from the right, starting near 780.
                                if (srollPosition) {
                                    new CountDownTimer(300, 1) {
                                        public void onTick(long millisUntilFinished) {
                                            hScroll.scrollTo((int) (hScrollWidth - millisUntilFinished), 0);
                                        }

                                        public void onFinish() {
                                            hScroll.scrollTo(hScrollWidth, 0);
                                        }
                                    }.start();
                                } else {
                                    new CountDownTimer(300, 1) {
                                        public void onTick(long millisUntilFinished) {
                                            hScroll.scrollTo((int) (hScrollWidth + millisUntilFinished), 0);
                                        }

                                        public void onFinish() {
                                            hScroll.scrollTo(hScrollWidth, 0);
                                        }
                                    }.start();
                                }
                            }

                            if (currentView.equals(findViewById(labels[QUARTER])) && animQuarter) {
                                animPlan = true;
                                animMonth = true;
                                animQuarter = false;
                                // Slides to the quarter page at twice the width, from the left.
                                // With a width of 480 it goes from about 660 to 960.
                                new CountDownTimer(300, 1) {

                                    public void onTick(long millisUntilFinished) {
                                        hScroll.scrollTo((int) (hScrollWidth * 2 - millisUntilFinished), 0);
                                    }

                                    public void onFinish() {
                                        hScroll.scrollTo(hScrollWidth * 2, 0);
                                    }
                                }.start();
                                srollPosition = false;
                            }
                            // Only the plan label triggers a fill here, with viewIndex set to 0
                            // (that label's index).
                            if (currentView.equals(findViewById(labels[0]))) {
                                viewIndex = i;
                                initTable();
                            }
                        }
                    }
                    scrollingMenu.refresh();
                }
            };
            // All three labels share one listener and tell themselves apart by comparing views.
            for (int label : labels) {
                findViewById(label).setOnClickListener(pmqClick);
            }
            // Restores the power mode held by Kramer's singleton, but only when Kramer.hasJerry
            // reports true and that singleton exists.
            if (Kramer.hasJerry(this) && Kramer.singletonOne != null) {
                Kramer.singletonOne.restorePowerMode();
            }
            HeartBeatController.setReinitFlag();
        }
    }

    /**
     * Builds the dialog for each id; unknown ids go to the superclass. Every button that starts a
     * child activity here uses RESET_TABLE, so the tables refresh on return.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case NO_USER_DIALOG:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.no_user_info)
                        .setMessage(R.string.no_user_text)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent i = new Intent(LanmeLin.this, RegisterLoginEditSkip.class);
                                i.putExtra("fatherActivity", "LanmeLin");
                                LanmeLin.this.startActivity(i);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            // No still lets the workout start, using the same GPS check as
                            // showStartWorkout.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (Settings.isGpsEnabled(LanmeLin.this)) {
                                    startWorkout();
                                } else {
                                    safelyShowDialog(NO_GPS_DIALOG);
                                }
                            }
                        }).create();
                break;
            case NO_GPS_DIALOG:
                dialog = DialogController.makeNoGpsDialog(this);
                break;
            // Offers to resume the last autosaved workout in the portrait goal screen, passing its
            // id as "resuming".
            case UNFINISHED_WORKOUT_DIALOG:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.unfinished_workout_detected).
                        setMessage(R.string.unfinished_workout_dialog).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(LanmeLin.this, GoalStartPortrait.class);
                        long lastAutowWorkoutID = Settings.getLastAutosavedWorkoutID(LanmeLin.this);
                        intent.putExtra("resuming", lastAutowWorkoutID);
                        intent.putExtra("orientation", portrait);
                        startActivityForResult(intent, RESET_TABLE);
                    }
                }).setNegativeButton(R.string.no, new SimpleDialogDismiss()).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling and dismissing both clear the in-progress flag. Dismiss also
                    // follows the yes button, so the flag is cleared on every path and the dialog
                    // does not come back on the next onStart.
                    public void onCancel(DialogInterface dialog) {
                        Settings.setWorkoutInProgress(LanmeLin.this, false);
                    }
                }).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        Settings.setWorkoutInProgress(LanmeLin.this, false);
                    }
                });
                break;
            case VOICE_DIALOG:
                dialog = new VoiceInstallDialog(this);
                break;
            case INDOOR_DISABLED:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.indoor)
                        .setMessage(R.string.indoor_disabled)
                        .setPositiveButton(R.string.ok, new SimpleDialogDismiss())
                        .create();
                break;
            case ABOUT_DIALOG:
                // The about text is HTML built from the app name and the current version, then
                // formatted with Html.fromHtml.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.about_title)
                        .setMessage(Html.fromHtml(getString(R.string.about_string, getString(R.string.app_name), Version.getCurrent(this))))
                        .setPositiveButton(R.string.ok, new SimpleDialogDismiss()).create();
                break;
            case SELECT_ADVANCED_DIALOG:
                // Offers three choices whose positions map to track (0), goal (1) and interval
                // training (2). Each passes the selected type's value as "wt" and the orientation
                // flag.
                dialog = new AlertDialog.Builder(this)
                        .setItems(new String[]{getString(R.string.track), getString(R.string.goal), getString(R.string.interval_training)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        switch (i) {
                                            case 0:
                                                Intent intent = new Intent(LanmeLin.this, MyTrack.class)
                                                        .putExtra("wt", scrollingMenu.getSelectedType().value())
                                                        .putExtra("orientation", portrait);
                                                startActivityForResult(intent, RESET_TABLE);
                                                break;
                                            case 1:
                                                Intent i2 = new Intent(LanmeLin.this, SetGoal.class)
                                                        .putExtra("wt", scrollingMenu.getSelectedType().value())
                                                        .putExtra("orientation", portrait);
                                                startActivityForResult(i2, RESET_TABLE);
                                                break;
                                            case 2:
                                                startActivityForResult(
                                                        new Intent(LanmeLin.this, IntervalTraining.class)
                                                                .putExtra("wt", scrollingMenu.getSelectedType().value())
                                                                .putExtra("orientation", portrait),
                                                        RESET_TABLE);
                                                break;
                                        }
                                    }
                                })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && scrollingMenu != null) {
            scrollingMenu.refresh();
            scrollTo();

            try {
                scrollingMenu.pleaseSelectTheType(Settings.getInstance().getLastChoseWorkoutType(this));

            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Not enough memory to select the activity type", e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The external screen is only redrawn when no goal or bike workout is running. The
        // hasExternalScreen query runs on a background thread; drawing and sending happen in
        // onPostExecute on the main thread.
        if (!GoalStart.getWorkoutState().inProgress && !BikeStart.isWorkoutInProgress()) {
            final ExternalScreenController externalScreen = ExternalScreenController.getInstance(getApplicationContext());
            new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... voids) {
                    return externalScreen.hasExternalScreen();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        try {
                            final LaunchCanvas lCanvas = new LaunchCanvas(LanmeLin.this);
                            externalScreen.setCanvas(lCanvas);
                            lCanvas.draw();
                            externalScreen.send();
                        } catch (OutOfMemoryError oome) {
                            Log.e(TAG, "Could not initialize LiveView canvas", oome);
                        }
                    }
                }
            }.execute();
        }
        // A pending suicide flag finishes the activity at once, skipping every routing step below.
        if (suicide) {
            finish();
        } else {
            final GoalStart.WorkoutState workoutState = GoalStart.getWorkoutState();
            // A running workout takes priority: its screen is brought back in the orientation it
            // was started in. Request code 42 has no case in onActivityResult.
            if (workoutState.inProgress) {
                startActivityIfNeeded(new Intent(this, workoutState.portraitOrientation ? GoalStartPortrait.class :
                        GoalStartLandscape.class), 42);
            } else if (BikeStart.isWorkoutInProgress()) {
                startActivityIfNeeded(new Intent(this, BikeStart.class), 42);
            } else {
                final Settings settings = Settings.getInstance();
                boolean registered = settings.getRegistered(this);
                // First launch goes to the measurement settings. Later launches by an unregistered
                // user go to registration. isSkip bypasses both redirects.
                if (!isSkip) {
                    if (!settings.getStartedApp(this)) {
                        startActivityForResult(new Intent(this, SettingsMeasurment.class), MOVE_SCROLL);
                    } else if (!registered) {
                        Intent i = new Intent(this, RegisterLoginEditSkip.class);
                        i.putExtra("fatherActivity", "register");
                        startActivityForResult(i, MOVE_SCROLL);
                    }
                }
                // A pending autosaved workout shows the resume dialog instead of the greeting,
                // voice and live-key steps.
                if (Settings.isWorkoutInProgress(this)) {
                    safelyShowDialog(UNFINISHED_WORKOUT_DIALOG);
                } else {
                    // The welcome toast appears only when a user record exists and checkAndNotify
                    // returns false. saidHi is set even if showing the toast fails, so it is tried
                    // only once.
                    if (!saidHi && registered) {
                        try {
                            UserInfoController controller = UserInfoController.getInstance(this.getApplicationContext());
                            UserInfo user = controller.getUserInfo();
                            if (user != null && !SubscriptionNotificationManager.checkAndNotify(this)) {
                                Toast.makeText(this,
                                        String.format(getString(R.string.welcome_message), user.name, user.email), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to show welcome toast", e);
                        }
                        saidHi = true;
                    }
                    // Launches the system voice-data check while the nag setting is on; its result
                    // arrives in onActivityResult under VOICE_CODE.
                    if (!promptedForVoice && Settings.getVoiceNag(this)) {
                        try {
                            startActivityForResult(TextToSpeechVoicePlayer.getVoiceCheckIntent(), VOICE_DIALOG);
                        } catch (ActivityNotFoundException anfe) {
                            promptedForVoice = true; //Prevent endless loop preventing the app from starting
                            Log.w(TAG, "TTS activity seems to be missing", anfe);
                        }
                    }
                    final Bundle extras = getIntent().getExtras();
                    // Launched with the "LiveKey" extra, the activity shows a hint toast and, when
                    // the voice player exists, speaks it for the last chosen workout type.
                    if (extras != null && extras.getBoolean("LiveKey", false)) {
                        Toast.makeText(this, R.string.livekey_initial, Toast.LENGTH_LONG).show();
                        if (tts != null) {
                            SystemVoiceNotifications svn = new SystemVoiceNotifications(tts, this.getApplicationContext());
                            svn.playMessage(SystemVoiceNotifications.MessageType.LIVEKEY_INITIAL,
                                    new ActivityType[]{Settings.getInstance().getLastChoseWorkoutType(this.getApplicationContext())});
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // On API 14 and 15 the feed is not fetched and the badge is hidden. On other
                    // Froyo-or-later versions it is fetched only with connectivity, and hidden
                    // without it.
                    if (Build.VERSION.SDK_INT != 14 && Build.VERSION.SDK_INT != 15) {
                        if (CheckConnection.checkInternetConnectivity(this.getApplicationContext())) {
                            new BackgroundWorkerEx<FeedsResponse>().run(new BackgroundWorkerEx.TaskHandler<FeedsResponse>() {
                                public FeedsResponse backgroundTask() throws Exception {
                                    return WebProvider.feeds(LanmeLin.this.getApplicationContext());
                                }

                                public void onComplete(FeedsResponse feedsResponse) {
                                    // A count above zero is shown on the badge, while zero hides
                                    // it. A JSON error is routed to onError, and an invalid
                                    // response is only logged.
                                    if (feedsResponse.isValid()) {
                                        try {
                                            int notificationCount = feedsResponse.getNewItemCount();
                                            final TextView textView = ((TextView) findViewById(R.id.notification));
                                            if (textView != null) {
                                                if (notificationCount > 0) {
                                                    textView.setText(String.valueOf(feedsResponse.getNewItemCount()));
                                                    textView.setVisibility(View.VISIBLE);
                                                } else {
                                                    textView.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            onError(e);
                                        }
                                    } else {
                                        Log.e(TAG, "Could not get feed response: " + feedsResponse.toString());
                                    }
                                }

                                public void onError(Exception e) {
                                    Log.e(TAG, "Could not retrieve feeds data", e);
                                }
                            });
                        } else {
                            final View textView = findViewById(R.id.notification);
                            if (textView != null) {
                                textView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
                        final View textView = findViewById(R.id.notification);
                        if (textView != null) {
                            textView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            if (viewIndex == 0) {
                isPlanRefreshed = false;
            }
        }
    }

    /**
     * All counter reads and writes go through this private preferences file.
     */
    private SharedPreferences getPocketChangePreferences() {
        return getSharedPreferences(SP_POCKET_CHANGE, MODE_PRIVATE);
    }

    /**
     * Makes one update call for each unit in the stored counter. Every successful call lowers the
     * local counter by one, and the total is then added back to the stored value. With a stored
     * value of 3 and two successes, counter ends at -2 and the stored value becomes 1. Failed or
     * null responses and exceptions leave their unit stored.
     */
    private void reportPocketChange() {
        int counter = 0;
        int storedCounter = getPocketChangePreferences().getInt(KEY_PC_COUNTER, 0);
        for (; storedCounter > 0; storedCounter--) {
            try {
                ApiResponse result = WebProvider.updatePocketExchange(this);
                if (result == null || !result.isOk()) {
                    Log.w(TAG, "Pocket Change update failed: " + (result != null
                                    ? result.getErrorMessageAndCode()
                                    : "null response"));
                } else {
                    counter--;
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot update Pocket Change stats", e);
            }
        }
        storePocketChange(counter);
    }

    /**
     * Records one more unit for reportPocketChange to send.
     */
    private void storePocketChange() {
        storePocketChange(1);
    }

    /**
     * Reads, adds and writes the counter. commit() writes synchronously, so the new value is on
     * disk when the method returns.
     */
    private void storePocketChange(final int increment) {
        SharedPreferences sp = getPocketChangePreferences();
        int counter = sp.getInt(KEY_PC_COUNTER, 0) + increment;
        sp.edit().putInt(KEY_PC_COUNTER, counter).commit();
    }

    /**
     * When set, the next onStart finishes the activity; onDestroy clears it on a real finish.
     */
    private static boolean suicide = false;

    public static void setSuicide(boolean value) {
        LanmeLin.suicide = value;
    }

    /**
     * Marks the greeting as already shown, so onStart skips the welcome toast.
     */
    public static void dontSayHi() {
        saidHi = true;
    }

    /**
     * Fills the page named by viewIndex. Plan builds its model on the calling thread. Month builds
     * its model in an AsyncTask and sets the bar synchronously. Quarter loads its list in an
     * AsyncTask and then falls through to the month work. An SQLException anywhere here opens the
     * reinstall dialog.
     */
    private void initTable() {
        ListView mListView = (ListView) findViewById(R.id.workouts_list);
        try {
            // Runs before the switch; the month case later reads
            // QuarterViewController.getQuarterViewModelList() for the current month's progress.
            QuarterViewController.initializeOrRefresh(this);
            table.setOnClickListener(null);
            LinkedList<IActivityType> activities;
            switch (viewIndex) {
                case 0:
                    // The plan page is filled only when the module setting is valid. Otherwise a
                    // registered user gets a subscription toast and anyone else gets the login
                    // toast.
                    if (Module.isValid(Settings.getInstance().getModule1(this, 4))) {
                        // jsonFromInternetHandler is passed in, and any message it receives marks
                        // the plan as refreshed.
                        PlanViewModel pvm = new PlanViewModel(this, Settings.getInstance().getCookie(this), jsonFromInternetHandler, isPlanRefreshed);
                        // When the plan is already refreshed, its widgets keep their current
                        // values.
                        if (!isPlanRefreshed) {
                            TextBar tBar = (TextBar) tables[0].findViewById(R.id.progressBar);
                            tBar.setAutoTextUpdate(true);
                            tBar.setProgress(pvm.getProgress(false));
                            // Both marker lines are reset before one is drawn, so a line from an
                            // earlier fill does not remain. A relative progress of 12 draws green
                            // 12 and the text "12%". A value of -8 draws red 8 and "8%". A value
                            // of 0 takes the red branch with 0.
                            tBar.setGreenLineProgress(-1);
                            tBar.setRedLineProgress(-1);

                            if (pvm.getProgress(true) > 0) {
                                tBar.setGreenLineProgress(pvm.getProgress(true));
                            } else {
                                tBar.setRedLineProgress(-pvm.getProgress(true));
                            }

                            tBar.setText(Math.abs(pvm.getProgress(true)) + "%");

                            IconContainerView icv = (IconContainerView) tables[0].findViewById(R.id.iconContainer);
                            activities = pvm.getActivityTypes();

                            ((TextView) tables[0].findViewById(R.id.numberText)).setText(pvm.getNumberOfWorkoutsToString(true));
                            ((TextView) tables[0].findViewById(R.id.numberRemainingText)).setText(pvm.getNumberOfWorkoutsToString(false));
                            if (icv != null) {
                                icv.removeAllViews();
                                // The icons are cleared on every fill but added only when the plan
                                // reports at least one activity type.
                                if (activities.size() > 0) {
                                    icv.addActivites(activities);
                                }
                            }
                            // ARROW_DOWN shows the "behind" drawable, ARROW_UP the "ahead" one,
                            // and any other value hides the arrow. The time and calorie arrows
                            // below follow the same pattern.
                            if (pvm.isBehindPlanDistance() == PlanViewModel.ARROW_DOWN) {
                                ((ImageView) tables[0].findViewById(R.id.distanceArrow)).setImageResource(R.drawable.plan_strelka_behind);
                                tables[0].findViewById(R.id.distanceArrow).setVisibility(View.VISIBLE);
                            } else if (pvm.isBehindPlanDistance() == PlanViewModel.ARROW_UP) {
                                ((ImageView) tables[0].findViewById(R.id.distanceArrow)).setImageResource(R.drawable.plan_strelka_fronti);
                                tables[0].findViewById(R.id.distanceArrow).setVisibility(View.VISIBLE);
                            } else {
                                tables[0].findViewById(R.id.distanceArrow).setVisibility(View.INVISIBLE);
                            }
                            ((TextView) tables[0].findViewById(R.id.distanceText)).setText(pvm.getDistanceToString(true));
                            ((TextView) tables[0].findViewById(R.id.distanceRemainingText)).setText(pvm.getDistanceToString(false));

                            if (pvm.isBehindPlanTime() == PlanViewModel.ARROW_DOWN) {
                                tables[0].findViewById(R.id.timeArrow).setVisibility(View.VISIBLE);
                                ((ImageView) tables[0].findViewById(R.id.timeArrow)).setImageResource(R.drawable.plan_strelka_behind);
                            } else if (pvm.isBehindPlanTime() == PlanViewModel.ARROW_UP) {
                                tables[0].findViewById(R.id.timeArrow).setVisibility(View.VISIBLE);
                                ((ImageView) tables[0].findViewById(R.id.timeArrow)).setImageResource(R.drawable.plan_strelka_fronti);
                            } else {
                                tables[0].findViewById(R.id.timeArrow).setVisibility(View.INVISIBLE);
                            }
                            ((TextView) tables[0].findViewById(R.id.timeText)).setText(pvm.getTimeToString(true));
                            ((TextView) tables[0].findViewById(R.id.timeRemainingText)).setText(pvm.getTimeToString(false));

                            if (pvm.isBehindPlanCalories() == PlanViewModel.ARROW_DOWN) {
                                tables[0].findViewById(R.id.calArrow).setVisibility(View.VISIBLE);
                                ((ImageView) tables[0].findViewById(R.id.calArrow)).setImageResource(R.drawable.plan_strelka_behind);
                            } else if (pvm.isBehindPlanCalories() == PlanViewModel.ARROW_UP) {
                                tables[0].findViewById(R.id.calArrow).setVisibility(View.VISIBLE);
                                ((ImageView) tables[0].findViewById(R.id.calArrow)).setImageResource(R.drawable.plan_strelka_fronti);
                            } else {
                                tables[0].findViewById(R.id.calArrow).setVisibility(View.INVISIBLE);
                            }
                            ((TextView) tables[0].findViewById(R.id.caloriesText)).setText(pvm.getCalories(true));
                            ((TextView) tables[0].findViewById(R.id.caloriesRemainingText)).setText(pvm.getCalories(false));
                            ((TextView) tables[0].findViewById(R.id.periodText)).setText(pvm.getPeriod(true));
                            ((TextView) tables[0].findViewById(R.id.periodRemainingText)).setText(pvm.getPeriod(false));
                        }
                        // Set after every valid-module pass, including one that skipped the fill.
                        isPlanRefreshed = true;
                    } else if (Settings.getInstance().getRegistered(this)) {
                        try {
                            Toast.makeText(this, R.string.subscription_required, Toast.LENGTH_LONG).show();
                        } catch (InflateException ie) {
                            Log.e(TAG, "Could not show subscription required toast", ie);
                        }
                    } else {
                        DialogController.showLoginToast(this);
                    }
                    break;
                case QUARTER:
                    if (mListView != null) {
                        // Fetches last year's quarter models and builds the adapter on a
                        // background thread, then attaches it and the item listener on the main
                        // thread.
                        new AsyncTask<Void, Void, QuarterMonthAdapter>() {
                            protected QuarterMonthAdapter doInBackground(final Void... voids) {
                                yearModelCollection = QuarterViewController.getLastYear(LanmeLin.this);
                                return new QuarterMonthAdapter(LanmeLin.this, yearModelCollection);
                            }

                            @Override
                            protected void onPostExecute(QuarterMonthAdapter result) {
                                mListView.setAdapter(result);
                                mListView.setOnItemClickListener(LanmeLin.this);
                            }
                        }.execute();
                    }
                    // the quarter view also refreshes the month table
                case MONTH:
                    // Final so that the delayed fade runnable and its listeners can reach the bar.
                    final TextBar tBar = (TextBar) tables[1].findViewById(R.id.progressBar);
                    new AsyncTask<Void, Void, MonthViewModel>() {

                        // If either listed exception occurs, it is logged and null is returned;
                        // onPostExecute then shows a toast instead of filling the table.
                        protected MonthViewModel doInBackground(Void... voids) {
                            MonthViewModel mvm = null;
                            try {
                                mvm = new MonthViewModel(LanmeLin.this);
                            } catch (UnknownCauseException uce) {
                                Log.e(TAG, "Could not get workouts for the month", uce);
                            } catch (IllegalStateException ise ) {
                                Log.e(TAG, "Could not get workouts for the month", ise);
                            }
                            return mvm;
                        }
                        @Override
                        protected void onPostExecute(MonthViewModel mvm) {
                            super.onPostExecute(mvm);
                            LinkedList<IActivityType> activities;
                            if (mvm != null) {
                                activities = mvm.getActivityTypes();

                                ((TextView) tables[MONTH].findViewById(R.id.numberText)).setText(Integer.toString(mvm.getNumberOfWorkouts()));
                                IconContainerView icv = (IconContainerView) tables[MONTH].findViewById(R.id.iconContainer);
                                // The icons are cleared and then refilled with the month's
                                // activity types, so an empty list leaves no icons.
                                if (icv != null) {
                                    icv.removeAllViews();
                                    for (IActivityType activityType : activities) {
                                        icv.addActivity(activityType);
                                    }
                                }
                                ((TextView) tables[MONTH].findViewById(R.id.distanceCrossed)).setText(mvm.getDistanceCrossed());
                                ((TextView) tables[MONTH].findViewById(R.id.time)).setText(mvm.getTime());
                                ((TextView) tables[MONTH].findViewById(R.id.calories)).setText(mvm.getCalories());
                            } else {
                                Toast.makeText(LanmeLin.this, R.string.cant_get_month_workouts, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                    // With automatic text off, the bar shows only the month name or hint set
                    // below.
                    tBar.setAutoTextUpdate(false);
                    tables[MONTH].findViewById(R.id.monthTable).setOnClickListener(this);
                    // The green line shows the current month's quarter progress, cast to int (57.9
                    // becomes 57), or 0 when there is no model for this month.
                    QuarterViewModel nowModel = QuarterViewController.getQuarterViewModelList().get(new MonthYear(Calendar.getInstance()));
                    tBar.setGreenLineProgress(nowModel != null ? (int) nowModel.progress : 0);
                    // The month name fades in over 900 ms. After 5000 ms it fades out; no duration
                    // is set for the fade-out, so it uses the Animation default of 0. The "touch
                    // for more" hint then fades in, and isActive is cleared so a later fill can
                    // run the sequence again.
                    if (!isActive) {
                        isActive = true;
                        tBar.setText(MonthViewModel.getCurrentMonthName());
                        animFadeIn = new AlphaAnimation(0.0f, 1.0f);
                        animFadeIn.setDuration(900);
                        animFadeIn.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        tBar.startAnimation(animFadeIn);

                        // after a while, swap the month name for the "touch for more" hint
                        m_Handler.postDelayed(new Runnable() {
                            public void run() {
                                animFadeOut = new AlphaAnimation(1.0f, 0.0f);
                                tBar.startAnimation(animFadeOut);
                                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationEnd(Animation animation) {
                                        tBar.setText(getString(R.string.more_touch));
                                        tBar.startAnimation(animFadeIn);
                                        isActive = false;

                                    }
                                });
                            }
                        }, 5000);
                    }
                    break;

            }
            // Refreshed after every fill so the type selector is redrawn.
            if (scrollingMenu != null) {
                scrollingMenu.refresh();
            }
        } catch (SQLException sqle) {
            showReinstallDialog(true);
        }
    }

    /**
     * The D-pad centre key runs the same start flow as the start button and consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            showStartWorkout();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false when the menu resource is missing, which keeps the options menu from being
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean result = true;
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.first_menu, menu);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Unable to find the options menu resource", e);
            result = false;
        }
        return result;
    }

    /**
     * Menu items reuse the button helpers. Quit sets quitting before calling finish(), which makes
     * finish end the process. Every item is also passed on to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.music_player:
                startMusicPlayer();
                break;
            case R.id.settings:
                openSettings();
                break;
            case R.id.heart:
                showHeartbeat();
                break;
            case R.id.weather:
                showWeather();
                break;
            case R.id.about:
                safelyShowDialog(ABOUT_DIALOG);
                break;
            case R.id.help:
                showHelp();
                break;
            case R.id.quitItem:
                quitting = true;
                finish();
                break;
            case R.id.indoor:
                showIndoor();
                break;
            case R.id.rotateItem:
                rotate();
                break;
            default:
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void showHelp() {
        // Help opens only when the connectivity check passes; "tag/android/" is the post address
        // handed to HelpBlogPage.
        if (CheckConnection.checkInternetConnectivityDialog(this, false)) {
            startActivity(new Intent(this, HelpBlogPage.class).putExtra("post_address", "tag/android/"));
        }
    }

    /**
     * Speaks the chosen type when the voice player exists and system messages are enabled. It then
     * stores the type as the last choice and starts the screen that Settings.getWorkoutActivity
     * picks for the type and orientation, using RESET_TABLE.
     */
    public void startWorkout() {
        final ActivityType selectedType = scrollingMenu.getSelectedType();
        if (tts != null && Settings.readSystemMessages(this.getApplicationContext()))
        {
            SystemVoiceNotifications svn = new SystemVoiceNotifications(tts, this.getApplicationContext());
            svn.playMessage(SystemVoiceNotifications.MessageType.WORKOUT_SELECTED, new ActivityType[]{selectedType});
        }
        Settings.getInstance().setLastChoosedWorkoutType(this, scrollingMenu.getSelectedType());
        startActivityForResult(
                new Intent(this, Settings.getWorkoutActivity(this, selectedType, portrait))
                        .putExtra("wt", selectedType.value())
                        .putExtra("orientation", portrait), RESET_TABLE);
    }

    /**
     * Routes each button id to its action. Ids without a case, such as the tab labels with their
     * own listener, do nothing here.
     */
    public void onClick(View viewParam) {
        switch (viewParam.getId()) {
            case R.id.musicPlayerBtn:
                startMusicPlayer();
                break;
            case R.id.indoorBtn:
                showIndoor();
                break;
            case R.id.helpBtn:
                showHelp();
                break;
            case R.id.weatherBtn:
                showWeather();
                break;
            case R.id.settingsBtn:
                openSettings();
                break;
            case R.id.popUpMenuBtn:
                final View popup = findViewById(R.id.popUpMenu);
                // show_up is attached first and is replaced with hide when the popup is already
                // visible, so each tap toggles the popup with the matching animation.
                popup.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_up));
                if (popup.getVisibility() == View.VISIBLE) {
                    popup.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide));
                    popup.setVisibility(View.INVISIBLE);
                } else {
                    popup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.heartBtn:
                showHeartbeat();
                break;
            case R.id.rotateBtn:
                rotate();
                break;
            case R.id.trackBtn:
                // Stores the chosen type before opening MyTrack with the same "wt" and
                // "orientation" extras the workout screens get.
                Settings.getInstance().setLastChoosedWorkoutType(this, scrollingMenu.getSelectedType());
                Intent i = new Intent(this, MyTrack.class);
                i.putExtra("wt", scrollingMenu.getSelectedType().value());
                i.putExtra("orientation", portrait);
                startActivityForResult(i, RESET_TABLE);
                break;
            case R.id.competeBtn:
                safelyShowDialog(SELECT_ADVANCED_DIALOG);
                break;
            case R.id.startBtn:
                showStartWorkout();
                break;
            case R.id.monthTable:
                Intent intent = new Intent(this, MonthWorkouts.class);
                // Passes the current month as Calendar's zero-based value, for example 0 for
                // January.
                intent.putExtra("current_month", Calendar.getInstance().get(Calendar.MONTH));
                startActivityForResult(intent, RESET_TABLE);
                break;
            case R.id.apiBtn:
                startActivity(new Intent(this, WebApiActivity.class));
                break;
            case R.id.quitBtn:
                // Hides the popup with the hide animation; this button does not end the activity.
                findViewById(R.id.popUpMenu).setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide));
                findViewById(R.id.popUpMenu).setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void startMusicPlayer() {
        Settings.getMusicPlayer(this).start(this);
    }

    @Override
    protected void onLiveKey(final int buttonId, final boolean longPress) {
        if (Settings.getInstance().getRegistered(this)) {
            if (longPress) {
                finish();
            } else {
                showStartWorkout();
            }
        }
    }


    /**
     * Shared by the start button, the D-pad centre key and short live-key presses. A user record
     * must exist or the no-user dialog appears. GPS must be enabled or the no-GPS dialog appears.
     */
    private void showStartWorkout() {
        if (UserInfoController.getInstance(getApplicationContext()).userExists()) {
            if (Settings.isGpsEnabled(LanmeLin.this)) {
                startWorkout();
            } else {
                safelyShowDialog(NO_GPS_DIALOG);
            }
        } else {
            safelyShowDialog(NO_USER_DIALOG);
        }
    }

    private void showIndoor() {
        // Opens JaldeTecActivity only when requiresModuleFlow(3) returns true.
        if (requiresModuleFlow(3)) {
            startActivity(new Intent(this, JaldeTecActivity.class));
        }
    }


	private void showWeather() {
		startActivity(new Intent(this, ActivityWeatherSetting.class));
	}

    private void showHeartbeat() {
        // Heart-rate settings need Eclair (API 5) or later; older systems get a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            startActivity(new Intent(this, HeartrateSettings.class));
        } else {
            Toast.makeText(this, R.string.not_available_in_sdk_4, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Vibrates for 80 ms, requests the opposite fixed orientation and flips portrait to match the
     * request.
     */
    private void rotate() {
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		v.vibrate(80);
		if (portrait) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		portrait = !portrait;
    }

	private void openSettings() {
		startActivityForResult(new Intent(this, SettingsEdit.class), RESET_TABLE);
	}

    @Override
    protected void onResume() {
        // A pending reset requested through setTableResetFlag is applied before the superclass
        // resume, then cleared.
        if (resetTable) {
            resetTable();
            resetTable = false;
        }
        super.onResume();
        // The type selector is refreshed 600 ms after resuming.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                LanmeLin.this.scrollingMenu.refresh();
            }
        }, 600);
	}

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESET_TABLE:
                resetTable();
                break;
            case VOICE_CODE:
                if (!TextToSpeechVoicePlayer.hasVoice(resultCode)) {
                    safelyShowDialog(VOICE_DIALOG);
                }
                promptedForVoice = true;
                break;
            case MOVE_SCROLL:
                break;
        }
    }

    /**
     * Only in portrait does a selection update currentType and the workout label.
     */
    public void onActivitySelected(final IActivityType type) {
        if (portrait) {
            currentType = (ActivityType) type;
            scrollingMenu.setWorkoutLblText(currentType.toString(this));
        }
    }

    /**
     * Reselects the last chosen workout type in the selector when it exists, logging out-of-memory
     * errors.
     */
    public void run() {
        currentType = Settings.getInstance().getLastChoseWorkoutType(this);
        if (scrollingMenu != null) {
            try {
                scrollingMenu.pleaseSelectTheType(currentType);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Not enough memory to select the activity type", e);
            }
        }
    }

    /**
     * Any message at all marks the plan as refreshed, so the next plan fill keeps its widgets.
     */
    private final Handler jsonFromInternetHandler = new Handler() {

        @Override
        public void handleMessage(Message newMessage) {
            try {
                isPlanRefreshed = true;
            } catch (NullPointerException npe) {
                Log.e(TAG, "Could not reinit table after loading plan", npe);
            }
        }
    };

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the row's pair by the clicked item id. Months with no workouts are ignored. The
        // key's month is one-based and is lowered by one to match Calendar.MONTH, so month 3 is
        // passed as 2 together with its year.
        YearCollection<QuarterViewModel>.Pair itemValue = yearModelCollection.getPairAt((int) id);
        if (itemValue.value.numberOfWorkouts > 0) {

            Intent intent = new Intent(this, MonthWorkouts.class);
            intent.putExtra("current_month", itemValue.key.getMonth() - 1);
            intent.putExtra("current_year", itemValue.key.getYear());
            startActivityForResult(intent, RESET_TABLE);

        }
        scrollingMenu.refresh();
    }

    /**
     * A fling with the finger moving left advances one page, stopping at 2, and a fling to the
     * right goes back one, stopping at 0. The scroller jumps without animation. Any exception is
     * ignored and false is returned, which lets the touch listener's snap logic handle the lift
     * instead.
     */
    private final class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            try {
                View current = findViewById(R.id.hScroll);
                int i;
                if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        final int featureWidth = hScroll.getMeasuredWidth();
                        // From page 1 with a width of 480, the page becomes 2 and the scroller
                        // jumps to 960.
                        mActiveFeature = (mActiveFeature < (2)) ? mActiveFeature + 1 : (2);
                        current.scrollTo(mActiveFeature * featureWidth, 0);

                        // The page is read back from the real scroll offset with the same rounding
                        // as a drag, so the selected label matches where the scroller actually
                        // landed: (960+240)/480 = 2.
                        int active = ((hScroll.getScrollX() + (featureWidth / 2)) / featureWidth);

                        for (i = 0; i < 3; i++) {
                            View currentView = findViewById(labels[i]);
                            boolean selected = currentView.equals(findViewById(labels[active]));
                            currentView.setSelected(selected);
                            isPlanRefreshed = false;
                            if (selected) {
                                if (active == 0) {
                                    viewIndex = active;
                                    initTable();
                                    animPlan = false;
                                    animMonth = true;
                                    animQuarter = true;
                                    srollPosition = true;
                                }
                                if (active == 1) {
                                    animPlan = true;
                                    animMonth = false;
                                    animQuarter = true;
                                }
                                if (active == 2) {
                                    animPlan = true;
                                    animMonth = true;
                                    animQuarter = false;
                                    srollPosition = false;
                                }
                            }
                        }
                    	return true;
                }else  if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                            final int featureWidth = hScroll.getMeasuredWidth();
                            mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1 : 0;
                            current.scrollTo(mActiveFeature * featureWidth, 0);
                            int active = ((hScroll.getScrollX() + (featureWidth / 2)) / featureWidth);

                            for (i = 0; i < 3; i++) {
                                View currentView = findViewById(labels[i]);
                                boolean selected = currentView.equals(findViewById(labels[active]));
                                currentView.setSelected(selected);
                                isPlanRefreshed = false;
                                if (selected) {
                                    if (active == 0) {
                                        viewIndex = active;
                                        initTable();
                                        animPlan = false;
                                        animMonth = true;
                                        animQuarter = true;
                                        srollPosition = true;
                                    }
                                    if (active == 1) {
                                        animPlan = true;
                                        animMonth = false;
                                        animQuarter = true;
                                    }
                                    if (active == 2) {
                                        animPlan = true;
                                        animMonth = true;
                                        animQuarter = false;
                                        srollPosition = false;
                                    }
                                }
                            }
                            return true;
                }
            } catch (Exception e) {
                // a failed fling is simply not handled
            }
            return false;
        }
    }

    /**
     * Requests a table rebuild on the next onResume.
     */
    public static void setTableResetFlag() {
        resetTable = true;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Steps viewIndex through the three pages, filling month and quarter but not the plan. It
     * leaves viewIndex at QUARTER, and that case also falls through to the month fill.
     */
    void resetTable() {
        for (int i = 0; i < 3; i++) {
            viewIndex = i;
            if (i != 0) {
                initTable();
            }
        }

    }

    /**
     * Returns the screen to the month page. The month label is selected, its animation flag is off
     * so tapping it does not replay a slide, viewIndex and mActiveFeature become MONTH, and the
     * scroller jumps to x equal to one page width.
     */
    void scrollTo() {
        for (int i = 0; i < 3; i++) {
            View currentView = findViewById(labels[i]);
            boolean selected = currentView.equals(findViewById(labels[MONTH]));
            currentView.setSelected(selected);
            animPlan = true;
            animMonth = false;
            animQuarter = true;
            viewIndex = MONTH;
        }
        mActiveFeature = MONTH;
        final int hScrollWidth = hScroll.getMeasuredWidth();
        hScroll.scrollTo(hScrollWidth, 0);
    }
}
