/*
 * Runs the main indoor screen: a gallery of activity categories, a horizontally scrolling strip of
 * three tables (goal, month, quarter), and buttons that open other screens. initMain builds the
 * views, wires every listener, and reads workout counters from the "workout" shared preferences
 * into the static lists. The user changes page by tapping a label, flinging, or dragging and
 * releasing. initTable fills whichever table the static viewIndex names, so callers set viewIndex
 * first. The animPlan/animMonth/animQuarter flags and srollPosition remember the current page so a
 * tap knows whether and from which side to animate. Results from child screens can open workout
 * details, store a weight, or refresh the tables.
 */
package com.jaldetec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetec.adapter.CategoryListAdapter;
import com.jaldetec.model.ActivityType;
import com.jaldetec.model.MonthViewModel;
import com.jaldetec.view.myGallery;
import com.lanmelin.HeartrateSettings;
import com.lanmelin.R;
import com.lanmelin.SettingsEdit;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.QuarterMonthAdapter;
import com.lanmelin.controllers.QuarterViewController;
import com.lanmelin.jerry.LaunchCanvas;
import com.lanmelin.model.MonthYear;
import com.lanmelin.model.QuarterViewModel;
import com.lanmelin.model.Settings;
import com.lanmelin.model.YearCollection;
import com.lanmelin.util.ResultRetrievalTask;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.view.IconContainerView;
import com.lanmelin.view.TextBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class JaldeTecActivity extends SportyPalActivity implements OnClickListener, OnItemClickListener {

	private static final String TAG = "JaldeTecActivity";

	/**
	 * Used both as a result code, which opens WorkoutDetails, and as the request code passed to
	 * every startActivityForResult here, which makes onActivityResult refresh the tables.
	 */
	public static final int RESET_TABLE = 1;

	/**
	 * Set to the running instance in initMain.
	 */
	public static JaldeTecActivity spk;

	public Settings settings;
	public SharedPreferences prefs;
	public TextView txtCategory;
	/**
	 * Holds the stored "number" preference plus one, e.g. a stored 4 gives 5.
	 */
	private static Integer workoutId;
	private static int nExercise;
	private SharedPreferences.Editor edit;
	private CategoryListAdapter mAdapter;
	public ActivityType type;
	/**
	 * The stored workout count as last read by prepareForSync.
	 */
	public static int sizeWorkout;
	public Button startBtn, completeBtn, trackBtn;
	public boolean portrait;
	public long startTimestamp;

	/**
	 * Paired lists filled by prepareForSync: index k holds a workout id here and that id's stored
	 * preference value in numberExercise. They are cleared and refilled on each initMain and
	 * onDestroy, so entries do not pile up.
	 */
	public static ArrayList<Integer> numberExercise = new ArrayList<Integer>();
	public static ArrayList<Integer> numberWorkout = new ArrayList<Integer>();

	/**
	 * Selects what initTable fills: 0 only refreshes quarter data, 1 fills the month table, 2
	 * loads the quarter list. It is static, so every instance shares it.
	 */
	private static int viewIndex = 1;
	/**
	 * Indexed by GOAL, MONTH and QUARTER, in the same order as the tables array and the scroll
	 * pages, so page i sits at scroll offset i times the width.
	 */
	private static final int[] labels = { R.id.goal, R.id.month, R.id.quarter };
	private static final int MONTH = 1, GOAL = 0, QUARTER = 2;
	private static YearCollection<QuarterViewModel> yearModelCollection;

	public AlphaAnimation anim;

	public HorizontalScrollView hScroll;
	private GestureDetector mGestureDetector;
	/**
	 * onFling only reacts when the finger moved more than SWIPE_MIN_DISTANCE pixels horizontally
	 * and the horizontal velocity exceeds this many pixels per second.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 900;
	private static final int SWIPE_MIN_DISTANCE = 5;
	/**
	 * Page index 0..2 that the strip last snapped or flung to.
	 */
	private int mActiveFeature = 0;
	int featureWidth;
	int scrollToo;
	/**
	 * True means a tap on that label must animate to it. Exactly one flag is false after each page
	 * change, the current page's; the month page starts as current.
	 */
	private boolean animPlan = true;
	private boolean animMonth = false;
	private boolean animQuarter = true;
	private boolean resetTable = false;
	/**
	 * True when the strip was last on the goal page, so the month animation approaches from the
	 * left; false when it was last on the quarter page, so it approaches from the right.
	 */
	private boolean srollPosition = false;
	private LinearLayout table;
	public AlphaAnimation animFadeIn;
	public AlphaAnimation animFadeOut;
	private Handler m_Handler;
	private View[] tables;
	/**
	 * Keeps the month-name fade sequence from restarting while it runs; cleared when the hint text
	 * fades in.
	 */
	private boolean isActive = false;
	/**
	 * Gallery position of the current category, passed to GoalStart and SetGoal.
	 */
	public static int selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup only runs if the layout was set. A missing resource during setup goes to the
		// shared handler, and the finally block ends the activity even if the handler itself
		// throws.
		if (safelySetContentView(R.layout.main_indoor)) {
			try {
				initMain();
				// The rotate button gets a click listener in initMain but is hidden on this
				// screen.
				findViewById(R.id.rotateBtn).setVisibility(View.INVISIBLE);
			} catch (Resources.NotFoundException e) {
				try {
					ViewUtils.handleContentViewException(this, e);
				} catch (Resources.NotFoundException q) {
					Toast.makeText(this, "Failed to load resources", Toast.LENGTH_LONG).show();
				} finally {
					finish();
				}
			}
		}
	}

	public void initMain() {
		this.settings = Settings.getInstance();
		// The configuration tells portrait from landscape; the display rotation does not.
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		m_Handler = new Handler();

		LayoutInflater inflater = getLayoutInflater();
		// The three tables are added in goal, month, quarter order, so each one occupies one page
		// of the scroll strip.
		tables = new View[3];
		tables[0] = inflater.inflate(R.layout.plan_table, (ViewGroup) findViewById(R.layout.plan_table));
		tables[1] = inflater.inflate(R.layout.month_table_indoor, (ViewGroup) findViewById(R.layout.month_table_indoor));
		tables[2] = inflater.inflate(R.layout.quarter_table, (ViewGroup) findViewById(R.layout.quarter_table));

		this.table = (LinearLayout) findViewById(R.id.tableFrame);
		hScroll = (HorizontalScrollView) findViewById(R.id.hScroll);

		this.table.removeAllViews();
		for (int i = 0; i < 3; i++) {
			this.table.addView(tables[i]);
		}

		// Fills the month and quarter tables before any listener can fire.
		resetTable();

		findViewById(R.id.musicPlayerBtnBottom).setOnClickListener(this);
		findViewById(R.id.settingsBtn).setOnClickListener(this);
		findViewById(R.id.heartBtn).setOnClickListener(this);

		// A 200 ms fade-in replayed on the category caption each time the selection changes.
		anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(200);

		// Flings handled by the gesture detector are consumed first. Otherwise, on release the
		// strip snaps to the nearest page. mGestureDetector is assigned a few lines below, before
		// any touch can arrive.
		hScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mGestureDetector.onTouchEvent(event))
					return true;

				if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					int scrollX = hScroll.getScrollX();
					featureWidth = v.getMeasuredWidth();
					// Rounds to the nearest page. With width 480, a scrollX of 300 gives
					// (300+240)/480 = 1, the month page; a scrollX of 200 gives 440/480 = 0, the
					// goal page.
					mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
					scrollToo = mActiveFeature * featureWidth;
					hScroll.smoothScrollTo(scrollToo, 0);
					for (int i = 0; i < 3; i++) {
						View currentView = findViewById(labels[i]);
						boolean newValue = (mActiveFeature < labels.length) ? currentView.equals(findViewById(labels[mActiveFeature])) : false;
						currentView.setSelected(newValue);
						if (newValue) {
							if (mActiveFeature == GOAL) {
								viewIndex = GOAL;
								// Only landing on the goal page calls initTable, which with
								// viewIndex 0 just refreshes the quarter data.
								initTable();
								animPlan = false;
								animMonth = true;
								animQuarter = true;
								srollPosition = true;
							}
							if (mActiveFeature == MONTH) {
								animPlan = true;
								animMonth = false;
								animQuarter = true;
							}
							if (mActiveFeature == QUARTER) {
								animPlan = true;
								animMonth = true;
								animQuarter = false;
								srollPosition = false;
							}
						}
					}
					return true;
				}
				return false;
			}
		});

		mGestureDetector = new GestureDetector(new MyGestureDetector());
		// Selects the tapped label. If that page is not already current, it animates the scroll
		// with a 300 ms CountDownTimer that ticks every millisecond. The offset shrinks with
		// millisUntilFinished, so the strip lands exactly on the target; onFinish pins the final
		// position. Taps leave mActiveFeature unchanged.
		final OnClickListener pmqClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i < 3; i++) {
					View currentView = findViewById(labels[i]);
					boolean newValue = currentView.equals(v);
					currentView.setSelected(newValue);
					if (newValue) {
						final int width = hScroll.getMeasuredWidth();
						if (currentView.equals(findViewById(labels[0])) && animPlan) {
							animPlan = false;
							animMonth = true;
							animQuarter = true;

							// Starts about 300 px right of 0 and moves left until it reaches 0.
							new CountDownTimer(300, 1) {
								@Override
								public void onTick(long millisUntilFinished) {
									hScroll.scrollTo((int) (0 + millisUntilFinished), 0);
								}

								@Override
								public void onFinish() {
									hScroll.scrollTo(0, 0);
								}
							}.start();
							srollPosition = true;
						}
						if (currentView.equals(findViewById(labels[1])) && animMonth) {
							animPlan = true;
							animMonth = false;
							animQuarter = true;

							// Coming from the goal page, the scroll counts up to width, for
							// example 180 to 480 at width 480. Otherwise it counts down from width
							// + 300 to width.
							if (srollPosition) {
								new CountDownTimer(300, 1) {
									@Override
									public void onTick(long millisUntilFinished) {
										hScroll.scrollTo((int) (width - millisUntilFinished), 0);
									}

									@Override
									public void onFinish() {
										hScroll.scrollTo(width, 0);
									}
								}.start();

							} else {
								new CountDownTimer(300, 1) {
									@Override
									public void onTick(long millisUntilFinished) {
										hScroll.scrollTo((int) (width + millisUntilFinished), 0);
									}

									@Override
									public void onFinish() {
										hScroll.scrollTo(width, 0);
									}
								}.start();
							}
						}
						if (currentView.equals(findViewById(labels[2])) && animQuarter) {
							animPlan = true;
							animMonth = true;
							animQuarter = false;

							new CountDownTimer(300, 1) {
								@Override
								public void onTick(long millisUntilFinished) {
									// With width 480, this runs from about 660 up to 960.
									hScroll.scrollTo((int) (width * 2 - millisUntilFinished), 0);
								}

								@Override
								public void onFinish() {
									hScroll.scrollTo(width * 2, 0);
								}
							}.start();
							srollPosition = false;
						}
						// Only a tap on the goal label calls initTable, with viewIndex = i = 0.
						if (currentView.equals(findViewById(labels[GOAL]))) {
							viewIndex = i;
							initTable();
						}
					}
				}

			}
		};

		startTimestamp = System.currentTimeMillis();

		spk = this;
		setnExercise(0);

		prefs = getApplicationContext().getSharedPreferences("workout", 0);

		// The id for the next workout is the stored count plus one.
		workoutId = prefs.getInt("number", 0);
		setWorkoutId(++workoutId);

		txtCategory = (TextView) findViewById(R.id.txtCategory);
		trackBtn = (Button) findViewById(R.id.trackBtn);
		completeBtn = ((Button) findViewById(R.id.completeBtn));
		// Layouts may name this button with either id; onClick handles both ids.
		if (completeBtn == null) {
			completeBtn = ((Button) findViewById(R.id.competeBtn));
		}
		completeBtn.setOnClickListener(this);

		findViewById(R.id.rotateBtn).setOnClickListener(this);
		startBtn = ((Button) findViewById(R.id.startBtn));
		startBtn.setOnClickListener(this);

		// Swaps in the pressed or normal background for the current orientation. Returning false
		// still lets the click be delivered.
		trackBtn.setOnTouchListener(new OnTouchListener() {
			@Override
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
					// pixmap not found
				}

				return false;
			}
		});

		completeBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						if (portrait) {
							view.setBackgroundResource(R.drawable.blue_button_select);
						} else {
							view.setBackgroundResource(R.drawable.blue_button_goal_select);
						}
					} catch (OutOfMemoryError e) {
						// pixmap too large
					} catch (Resources.NotFoundException e) {
						// pixmap not found
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						try {
							if (portrait) {
								view.setBackgroundResource(R.drawable.blue_button);
							} else {
								view.setBackgroundResource(R.drawable.blue_button_goal);
							}
						} catch (OutOfMemoryError e) {
							// pixmap too
							// large
						}
					} catch (Resources.NotFoundException e) {
						// pixmap not found
					}
				}

				return false;
			}
		});

		startBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						findViewById(R.id.startBtn).setBackgroundResource(R.drawable.green_button_select);
					} catch (OutOfMemoryError e) {
						// pixmap too large
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						findViewById(R.id.startBtn).setBackgroundResource(R.drawable.green_button);
					} catch (OutOfMemoryError e) {
						// pixmap too large
					}
				}
				return false;
			}
		});

		myGallery catList = (myGallery) findViewById(R.id.catList);
		mAdapter = new CategoryListAdapter(this);
		catList.setAdapter(mAdapter);

		// Restores the gallery position saved by the selection listener, or starts at 0.
		if (prefs.getInt("latestPosition", -1) != -1) {
			catList.setSelection(prefs.getInt("latestPosition", -1));
		} else {
			catList.setSelection(0);
		}

		catList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position);
			}
		});

		catList.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Acts only when an item view exists. It stores the position statically for the
				// start and goal buttons, updates the caption, and commits the position so the
				// next start restores it.
				if (view != null) {
					setSelected(position);
					type = ActivityType.fromInt(position);
					txtCategory.setText(getString(type.getName()));
					txtCategory.startAnimation(anim);

					mAdapter.notifyDataSetChanged();

					edit = prefs.edit();
					edit.putInt("latestPosition", position);
					edit.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				;
			}
		});

		for (int label : labels) {
			findViewById(label).setOnClickListener(pmqClick);
		}

		// Cleared and then refilled from the preferences.
		numberExercise.clear();
		numberWorkout.clear();

		prepareForSync();
	}

	private void initTable() {
		ListView mListView = (ListView) findViewById(R.id.workouts_list);

		try {
			// Runs for every viewIndex, including 0.
			QuarterViewController.initializeOrRefresh(this);

			table.setOnClickListener(null);

			switch (viewIndex) {
			case 0:
				break;
			// Builds the adapter off the main thread. It also stores yearModelCollection, which
			// onItemClick later reads by row id, and only sets the adapter afterwards on the main
			// thread.
			case 2:
				if (mListView != null) {
					new AsyncTask<Void, Void, QuarterMonthAdapter>() {

						@Override
						protected QuarterMonthAdapter doInBackground(Void... params) {
							return new QuarterMonthAdapter(JaldeTecActivity.this,
									yearModelCollection = QuarterViewController.getLastYear(JaldeTecActivity.this));
						}

						@Override
						protected void onPostExecute(QuarterMonthAdapter result) {
							mListView.setAdapter(result);
							mListView.setOnItemClickListener(JaldeTecActivity.this);
						}

					}.execute();
				}
				break;
			// Fills the month summary. The progress bar shows the entry for the current month, or
			// 0 when that month has no entry.
			case 1:
				MonthViewModel mvm = new MonthViewModel(this);
				final TextBar tBar = (TextBar) tables[1].findViewById(R.id.progressBar);
				tBar.setAutoTextUpdate(false);
				tables[1].findViewById(R.id.monthTable).setOnClickListener(this);
				QuarterViewModel nowModel = QuarterViewController.getQuarterViewModelList().get(new MonthYear(Calendar.getInstance()));
				tBar.setGreenLineProgress((nowModel != null) ? (int) nowModel.progress : 0);
								
				// The month name fades in over 900 ms; 5000 ms later it fades out and the "more
				// touch" hint fades in, and only then may the sequence run again.
				if (!isActive) {
					isActive = true;
					tBar.setText(MonthViewModel.getCurrentMonthName());
					animFadeIn = new AlphaAnimation(0f, 1f);
					animFadeIn.setDuration(900);
					animFadeIn.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}

					});
					tBar.startAnimation(animFadeIn);
					// after five seconds fade the month name out and show the hint text
					m_Handler.postDelayed(new Runnable() {
						public void run() {
							animFadeOut = new AlphaAnimation(1f, 0f);
							tBar.startAnimation(animFadeOut);
							animFadeOut.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationEnd(Animation animation) {
									tBar.setText(getString(R.string.more_touch));
									tBar.startAnimation(animFadeIn);
									isActive = false;
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationStart(Animation animation) {

								}
							});
						}
					}, 5000);
				}
				IconContainerView icv = (IconContainerView) tables[1].findViewById(R.id.iconContainer);
				LinkedList<ActivityType> activities = mvm.getActivityTypes();

				((TextView) tables[1].findViewById(R.id.numberText)).setText(Integer.toString(mvm.getNumberOfWorkouts()));
				// Icons are cleared and rebuilt from the month's activities, so with none the
				// container is empty.
				if (icv != null) {
					icv.removeAllViews();
					for (ActivityType activityType : activities) {
						icv.addActivity(activityType);
					}
				}
				((TextView) tables[1].findViewById(R.id.distanceCrossed)).setText(mvm.getDistanceCrossed());
				((TextView) tables[1].findViewById(R.id.time)).setText(mvm.getTime());
				((TextView) tables[1].findViewById(R.id.calories)).setText(mvm.getCalories() + " kcal");
				break;
			}
		} catch (SQLException e) {
		}
	}

	protected void onListItemClick(int position) {
		startExercise(position, true);
	}

	/**
	 * Opens GoalStart with the selected category, the orientation and the position. The request
	 * code 1 equals RESET_TABLE, so the tables refresh on return.
	 */
	public void startExercise(int position, boolean animate) {
		Intent i = new Intent(this, GoalStart.class);
		i.putExtra("wt", getSelected());
		i.putExtra("orientation", portrait);
		i.putExtra("position", position);
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bundle extras;
		// A result code of 1 opens the details for the current workout id and exercise count.
		if (resultCode == RESET_TABLE) {
			Intent i = new Intent(this, WorkoutDetails.class);
			i.putExtra("workoutId", getWorkoutId());
			i.putExtra("exerciseNumber", getnExercise());

			startActivity(i);
		}

		// Converts the returned value with factor 0.4535, e.g. "150" becomes 68.025, stores it as
		// the weight, and marks the first-time setting.
		if (resultCode == 5) {
			String value = null;
			extras = data.getExtras();
			if (extras != null)
				value = extras.getString("NewValue");
			if (value != null && !value.equals("abort")) {
				// pounds to kilograms
				Double tempWeight = Double.parseDouble(value) * 0.4535;
				settings.setWeight(this, "" + tempWeight);
				settings.setFirstTime(this, "1");
			}
		}

		// A "repeat" of 7, 8 or 9 reopens GoalStart at that position.
		if (resultCode == 2) {
			extras = data.getExtras();
			if (extras != null) {
				int value = extras.getInt("repeat");
				if (value == 7 || value == 8 || value == 9)
					startExercise(value, false);
			}
		}

		// Keyed on the request code, so every return from a screen started here refreshes the
		// tables, whatever the result.
		switch (requestCode) {
		case RESET_TABLE:
			resetTable();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		numberExercise.clear();
		numberWorkout.clear();
		// Refills the static lists from preferences; it logs a warning instead when prefs was
		// never set.
		prepareForSync();
	}

	public static void setnExercise(int nn) {
		nExercise = nn;
	}

	public static int getnExercise() {
		return nExercise;
	}

	public static Integer getWorkoutId() {
		return workoutId;
	}

	public static void setWorkoutId(Integer workoutId) {
		JaldeTecActivity.workoutId = workoutId;
	}

	public static void setSelected(int selected) {
		JaldeTecActivity.selected = selected;
	}

	public static int getSelected() {
		return selected;
	}

	@Override
	public void onResume() {
		// Refreshes the tables before the activity resumes when the flag is set, then clears the
		// flag.
		if (resetTable) {
			resetTable();
			resetTable = false;
		}
		super.onResume();
	}

	/**
	 * With a stored count of 3, numberWorkout becomes [3, 2, 1] and numberExercise gets the values
	 * stored under the keys "3", "2" and "1", each defaulting to 0.
	 */
	private void prepareForSync() {
		if (prefs != null) {
			sizeWorkout = prefs.getInt("number", 0);
			for (int i = sizeWorkout; i > 0; i--) {
				numberWorkout.add(i);
				numberExercise.add(prefs.getInt("" + i, 0));
			}
		} else {
			Log.w(TAG, "No shared preferences, prepareForSync failed");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Each time the window gains focus, the strip jumps back to the month page, once
			// widths are measured.
			scrollTo();
		}
	}

	/**
	 * A leftward fling advances one page, capped at 2; a rightward fling goes back one, floored at
	 * 0. For example, from page 1 a leftward fling jumps to 2 times the width without animation.
	 * The page is then recomputed from scrollX to update labels and flags. Any exception returns
	 * false, so the touch listener falls back to snapping.
	 */
	final class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				View current = findViewById(R.id.hScroll);
				if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = hScroll.getMeasuredWidth();
					mActiveFeature = (mActiveFeature < (2)) ? mActiveFeature + 1 : 2;
					current.scrollTo(mActiveFeature * featureWidth, 0);

					int scrollX = hScroll.getScrollX();
					int activeFeature = ((scrollX + (featureWidth / 2)) / featureWidth);

					for (int i = 0; i < 3; i++) {
						View currentView = findViewById(labels[i]);
						boolean newValue = currentView.equals(findViewById(labels[activeFeature]));
						currentView.setSelected(newValue);
						if (newValue) {
							if (activeFeature == GOAL) {
								viewIndex = GOAL;
								initTable();
								animPlan = false;
								animMonth = true;
								animQuarter = true;
								srollPosition = true;
							}
							if (activeFeature == MONTH) {
								animPlan = true;
								animMonth = false;
								animQuarter = true;
							}
							if (activeFeature == QUARTER) {
								animPlan = true;
								animMonth = true;
								animQuarter = false;
								srollPosition = false;
							}
						}
					}

					return true;
				} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = hScroll.getMeasuredWidth();
					mActiveFeature = (mActiveFeature > (GOAL)) ? mActiveFeature - 1 : GOAL;
					current.scrollTo(mActiveFeature * featureWidth, 0);
					int scrollX = hScroll.getScrollX();
					int activeFeature = ((scrollX + (featureWidth / 2)) / featureWidth);

					for (int i = 0; i < 3; i++) {
						View currentView = findViewById(labels[i]);
						boolean newValue = currentView.equals(findViewById(labels[activeFeature]));
						currentView.setSelected(newValue);
						if (newValue) {
							if (activeFeature == GOAL) {
								viewIndex = activeFeature;
								initTable();
								animPlan = false;
								animMonth = true;
								animQuarter = true;
								srollPosition = true;
							}
							if (activeFeature == MONTH) {
								animPlan = true;
								animMonth = false;
								animQuarter = true;
							}
							if (activeFeature == QUARTER) {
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
			}
			return false;
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.startBtn:
			startExercise(getSelected(), true);
			break;
		case R.id.rotateBtn:
			rotate();
			break;
		case R.id.settingsBtn:
			startActivity(new Intent(this, SettingsEdit.class));
			break;
		// Both button ids open SetGoal for the selected category.
		case R.id.completeBtn:
		case R.id.competeBtn:
			Intent i = new Intent(this, SetGoal.class);
			i.putExtra("position", getSelected());
			i.putExtra("orientation", portrait);
			startActivityForResult(i, 1);
			break;
		case R.id.heartBtn:
			startActivity(new Intent(this, HeartrateSettings.class));
			break;
		case R.id.musicPlayerBtnBottom:
			startMusicPlayer();
			break;
		case R.id.monthTable:
			Intent in = new Intent(this, MonthWorkouts.class);
			// Calendar.MONTH is zero-based, e.g. March is 2.
			in.putExtra("current_month", Calendar.getInstance().get(Calendar.MONTH));
			startActivityForResult(in, 1);
			break;
		}
	}

	private void startMusicPlayer() {
		Settings.getMusicPlayer(this).start(this);
	}

	/**
	 * Vibrates for 80 ms and requests the opposite orientation. If the activity is recreated,
	 * initMain derives portrait again from the configuration.
	 */
	private void rotate() {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(80);

		if (portrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		portrait = !portrait;
	}

	/**
	 * Fills the month and quarter tables in turn and leaves viewIndex at 2.
	 */
	public void resetTable() {
		for (int i = 0; i < 3; i++) {
			viewIndex = i;
			if (i != 0) {
				initTable();
			}
		}
	}

	/**
	 * Marks the month label selected, makes month the current page in both the flags and
	 * mActiveFeature, and jumps the strip one width to the right.
	 */
	public void scrollTo() {
		for (int i = 0; i < 3; i++) {
			View currentView = findViewById(labels[i]);
			boolean newValue = currentView.equals(findViewById(labels[MONTH]));
			currentView.setSelected(newValue);
			animPlan = true;
			animMonth = false;
			animQuarter = true;
			viewIndex = 1;
		}
		mActiveFeature = MONTH;

		int width = hScroll.getMeasuredWidth();
		hScroll.scrollTo(width, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Looks up the row in the collection stored by the quarter loader. Only months with
		// workouts open MonthWorkouts, and the 1-based month becomes zero-based, e.g. 3 becomes 2.
		YearCollection<QuarterViewModel>.Pair itemValue = yearModelCollection.getPairAt((int) id);
		if (itemValue.value.numberOfWorkouts > 0) {
			Intent i = new Intent(this, MonthWorkouts.class);
			i.putExtra("current_month", itemValue.key.getMonth() - 1);
			i.putExtra("current_year", itemValue.key.getYear());
			startActivityForResult(i, 1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.first_indoor_menu, menu);
        return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.music_player: startMusicPlayer(); break;
			case R.id.settings: startActivity(new Intent(this, SettingsEdit.class)); break;
			case R.id.heart: startActivity(new Intent(this, HeartrateSettings.class)); break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final ExternalScreenController externalScreen = ExternalScreenController.getInstance(getApplicationContext());
		// Whether an external screen exists comes from retrieveData and is handed to
		// onDataRetrieved. If it exists, a LaunchCanvas is drawn and sent; running out of memory
		// is only logged.
		new ResultRetrievalTask<Boolean>() {

			@Override
			public Boolean retrieveData() {
				return externalScreen.hasExternalScreen();
			}

			@Override
			public void onDataRetrieved(Boolean result) {
				if (result.booleanValue()) {
					try {
						LaunchCanvas lCanvas = new LaunchCanvas(JaldeTecActivity.this);
						externalScreen.setCanvas(lCanvas);
						
						lCanvas.draw();
						externalScreen.send();
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "Could not initialize LiveView canvas", e);
					}
				}
			}
		}.execute();
	}
}
