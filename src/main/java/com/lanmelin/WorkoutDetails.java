/*
 * Shows one stored workout's statistics and lets the user retype, relabel, offset altitude,
 * delete, open its map or graphs, upload it to the server and share it to Facebook or Twitter.
 * onCreate loads the workout through WorkoutsController, fills the value boxes, and for a freshly
 * recorded workout may start mUploadTask, whose mEndUploadTask picks a share path from stored
 * preferences. Button uploads go through startUpload, run and uploadWorkout to uploadHandler,
 * which branches on uploadMessage so that a share click can continue after an upload. Background
 * threads write result flags and messages into fields that handlers read on the main thread, and
 * most dialogs are built by id in onCreateDialog.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jaldetec.utils.BackgroundWorker;
import com.galberia.model.IActivityType;
import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.controllers.DialogController;
import com.lanmelin.controllers.ExternalScreenController;
import com.lanmelin.controllers.TwitterShare;
import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.controllers.Version;
import com.lanmelin.controllers.WorkoutsController;
import com.lanmelin.jerry.ImageCanvas;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.SocialNetwork;
import com.lanmelin.model.Units;
import com.lanmelin.model.VersionCheckTask;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.Workout;
import com.lanmelin.model.voice.SystemVoiceNotifications;
import com.lanmelin.model.voice.WorkoutVoiceNotification;
import com.lanmelin.model.web.ApiResponse;
import com.lanmelin.model.web.LabelResponse;
import com.lanmelin.model.web.TwitterResponse;
import com.lanmelin.model.web.UploadResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.BackgroundWorkerEx;
import com.lanmelin.util.GPXExporter;
import com.lanmelin.util.ResultRetrievalTask;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.WorkoutUtils;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;
import com.lanmelin.view.BigInfoDataBox;
import com.lanmelin.view.FacebookLikeDialog;
import com.lanmelin.view.Graph;
import com.lanmelin.view.NewVersionDialog;
import com.lanmelin.view.NumericEntryDialog;
import com.lanmelin.view.OnActivitySelectedListener;
import com.lanmelin.view.TextBar;
import com.lanmelin.view.TwitterDialog;

import java.io.IOException;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

public class WorkoutDetails extends SportyPalActivity implements View.OnClickListener, Runnable, View.OnTouchListener {
	/**
	 * Log tag for every Log call in this activity.
	 */
	private static final String TAG = "WorkoutDetails";

	/**
	 * Dialog ids passed to safelyShowDialog and built in onCreateDialog; TWITTER_PROGRESS_DIALOG
	 * and PLEASE_WAIT_DIALOG share one ProgressDialog and differ only in their message.
	 */
	private static final int UPLOAD_PROGRESS_DIALOG = 0;
	private static final int TWITTER_PROGRESS_DIALOG = 6;
	private static final int FACEBOOK_PROGRES_DIALOG = 12;
	private static final int FACEBOOK_ALERT = 14;
	private static final int UPLOAD_WORKOUT = 15;
	private static final int PROGRESS_DIALOG = 16;
	private static final int PLEASE_WAIT_DIALOG = 18;
	private static final int PLEASE_WAIT_GENERIC_DIALOG = 19;
	private static final int WORKOUT_UPLOAD = 13;
	private static final int DELETE_DIALOG = 1;
	private static final int CHANGE_WORKOUT_TYPE = 7;
	private static final int NEW_VERSION_DIALOG = 11;
	/**
	 * SERVER_* values are not dialog ids but codes stored in uploadMessage for uploadHandler;
	 * their numbers overlap dialog ids, so startUpload passing SERVER_UPLOAD (0) shows
	 * UPLOAD_PROGRESS_DIALOG (also 0).
	 */
	private static final int SERVER_UPLOAD = 0;

	private static final int REUPLOAD_DIALOG = 2;
	private static final int SERVER_FACEBOOK_UPLOAD = 1;
	private static final int SERVER_TWITTER_UPLOAD = 2;
	private static final int LIKE_US_ON_FACEBOOK = 17;
	
	private static final int SHARE_DIALOG = 3;
	
	/**
	 * Filled only by initializeSocialnetworkStatus on the post-workout path, so it is null
	 * otherwise; keys are the networks to offer in SHARE_DIALOG and values their initial checked
	 * state.
	 */
	private HashMap<SocialNetwork, Boolean> socialNetworks;
	
	/**
	 * Checkbox state of the two-network SHARE_DIALOG, read when OK is pressed and then saved to
	 * Settings.
	 */
	private boolean mFacebookShare;
	private boolean mTwitterShare;
	/**
	 * Set by setUploadOnCreateFlag() and cleared in finish(); when set, a workout opened
	 * right after recording is uploaded from onCreate().
	 */
	private static boolean uploadOnCreate;

	
	/**
	 * Set by loadWorkout; a null result makes onCreate finish the activity, so every later handler
	 * assumes it is non-null.
	 */
	Workout mWorkout;
	/**
	 * Read from the "workoutId" intent extra; Bundle.getLong gives 0 when the extra is absent.
	 */
	private long workoutId;
	/**
	 * Unit selector from Settings.getMetricDistance: 0 picks the metric unit strings in onCreate,
	 * any other value the imperial ones, and it also indexes Units.ALTITUDE and
	 * Units.METER_TO_FEET.
	 */
	int ms;
	/**
	 * Server page of the workout, written by upload responses and server checks on background
	 * threads; a null value is what makes doCheckShare and the upload button treat the workout as
	 * not on the server.
	 */
	String workoutUrl;

	private TextBar distancePogress;
	private ImageView wt;
	private TextView dateTime;
	/**
	 * Value boxes filled by loadWorkout; onCreate sets their unit labels from ms, and loadWorkout
	 * then overwrites the distance unit with the workout's own unit string.
	 */
	private BigInfoDataBox distance;
	private BigInfoDataBox time;
	private BigInfoDataBox avgSpeed;
	private BigInfoDataBox avgPace;
	private BigInfoDataBox hrAvg;
	private BigInfoDataBox hrMin;
	private BigInfoDataBox hrMax;
	private BigInfoDataBox avgCadence;
	private BigInfoDataBox calories;
	private BigInfoDataBox altitudeMax;
	private BigInfoDataBox altitudeMin;
	private BigInfoDataBox descend;
	private BigInfoDataBox climb;
	
	/**
	 * Screen width in pixels captured in onCreate; onTouch compares touch positions against two
	 * fifths of it.
	 */
	private int mDisplayWidth;

	private ProgressDialog mUploadProgress;
	private ProgressDialog mTwitterProgress;

	/**
	 * Selects the uploadHandler branch and must be set before uploadWorkout sends its message; the
	 * upload button, the Facebook share button and the Twitter share button each set their own
	 * code.
	 */
	private int uploadMessage;

	/** Makes the next post-workout onCreate upload the workout. */
	public static void setUploadOnCreateFlag() {
		// Static, so it outlives this instance; finish clears it again.
		uploadOnCreate = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true after inflating makes the workout menu visible.
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.workout_details_menu, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// Labels come from the server when the workout is already there and from the local
			// record otherwise; the TagsDialog's uploaded flag then decides where edits are saved.
			case R.id.label:
				safelyShowDialog(PLEASE_WAIT_GENERIC_DIALOG);

				new BackgroundWorkerEx<Boolean>().run(new BackgroundWorkerEx.TaskHandler<Boolean>() {

					@Override
					public Boolean backgroundTask() throws Exception {
						// check if workout is on server
						return WebProvider.isWorkoutOnServer(mWorkout.serverId, getApplicationContext()) != null;
					}

					@Override
					public void onComplete(final Boolean isWorkoutOnServer) {
						// The background task returns a comparison, so the Boolean is never null
						// here.
						if (isWorkoutOnServer) {
							// A second request fetches the server-side labels before the dialog
							// opens, so the please-wait dialog stays up across both requests.
							new BackgroundWorkerEx<LabelResponse>().run(new BackgroundWorkerEx.TaskHandler<LabelResponse>() {
								public LabelResponse backgroundTask() throws Exception {
									return WebProvider.getWorkoutLabel(getApplicationContext(), mWorkout.serverId);
								}

								public void onComplete(LabelResponse labelResponse) {
									safelyDismissDialog(PLEASE_WAIT_GENERIC_DIALOG);
									if (labelResponse.isOk()) {
										try {
											// The request can finish after the user has left;
											// skipping the dialog on a finishing activity, and
											// catching BadTokenException below, avoid showing it
											// on a window that is gone.
											if (!isFinishing()) {
												TagsDialog td = new TagsDialog(labelResponse.getTags(), true);
												td.show();
											}
										} catch (JSONException e) {
											Log.e(TAG, "Could not get tags from JSON response", e);
											Toast.makeText(WorkoutDetails.this,
												StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, e.getMessage()), Toast.LENGTH_LONG).show();
										} catch (WindowManager.BadTokenException e) {
											Log.e(TAG, "BadTokenException when showing tags dialog", e);
										}
									}
									else {
										Log.e(TAG, "Invalid tags response: " + labelResponse);
										Toast.makeText(WorkoutDetails.this,
											StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, labelResponse.getErrorMessageAndCode()), Toast.LENGTH_LONG).show();
									}
								}

								public void onError(final Exception e) {
									safelyDismissDialog(PLEASE_WAIT_GENERIC_DIALOG);
									Log.e(TAG, "Could not get tags", e);
									Toast.makeText(WorkoutDetails.this,
										StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, e.getMessage()), Toast.LENGTH_LONG).show();
								}
							});
						}
						else {
							// Not on the server: local tags are shown and the dialog is told the
							// workout is not uploaded, so saving only updates the database.
							safelyDismissDialog(PLEASE_WAIT_GENERIC_DIALOG);
							TagsDialog td = new TagsDialog(mWorkout.getTags(), false);
							td.show();
						}
					}

					@Override
					public void onError(Exception e) {
						safelyDismissDialog(PLEASE_WAIT_GENERIC_DIALOG);
						Log.e(TAG, "Could not check if workout is online", e);
						Toast.makeText(WorkoutDetails.this,
							StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, e.getMessage()), Toast.LENGTH_LONG).show();
					}
				});
				// Returns directly, so super.onMenuItemSelected runs only for the other items,
				// which break out of the switch.
				return true;

			case R.id.export_gpx:
				GPXExporter.export(this, mWorkout);
				break;

			case R.id.share_nolink:
				// doCheckShare first confirms the workout is on the server and sets workoutUrl;
				// only then does this runnable build the share text.
				doCheckShare(new LinkRunnable(false) {
					public void run() {
						final String typeStr = mWorkout.getWorkoutTypeStr(WorkoutDetails.this);
						new WebTask(WorkoutDetails.this) {
							// Stays empty when link is false, so the "[link]" placeholder is
							// replaced by nothing.
							private String url = "";
							
							protected Boolean doInBackground(Void... params) {
								// The link shortening is a network call, which is why it runs in
								// doInBackground rather than in run.
								if(link)
									url = TwitterShare.bitLy(workoutUrl);
								return true;
							}
							
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								// Runs on the main thread and opens the system share chooser; each
								// placeholder in the template is replaced, e.g. "[d]" becomes
								// "5.20 km" from getDistanceStr plus a space plus getDistanceUnit.
								startActivity(Intent.createChooser(
										new Intent(Intent.ACTION_SEND)
												.setType("text/plain")
												.putExtra(
														Intent.EXTRA_SUBJECT,
														String.format("SportyPal %s %s", typeStr,
																mWorkout.getDateStr()))
												.putExtra(
														Intent.EXTRA_TEXT,
														getString(link ? R.string.twitter_status_init
																: R.string.twitter_status_init_nolink)
																.replace("[type]", typeStr)
																.replace("[d]",
																		mWorkout
																				.getDistanceStr(ms) + " "
																				+ mWorkout
																						.getDistanceUnit(ms))
																.replace("[t]", mWorkout.getTotalTimeStr())
																.replace("[link]", url)),
										getString(R.string.share)));
							}
						}.execute();
						
					}
				});
				break;
				
			case R.id.share_link:
				// Same flow as share_nolink but with link true, so the link template is used and
				// "[link]" becomes the shortened workoutUrl that doCheckShare just set.
				doCheckShare(new LinkRunnable(true) {
					public void run() {
						final String typeStr = mWorkout.getWorkoutTypeStr(WorkoutDetails.this);
						new WebTask(WorkoutDetails.this) {
							private String url = "";
							
							protected Boolean doInBackground(Void... params) {
								if(link)
									url = TwitterShare.bitLy(workoutUrl);
								return true;
							}
							
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								startActivity(Intent.createChooser(
										new Intent(Intent.ACTION_SEND)
												.setType("text/plain")
												.putExtra(
														Intent.EXTRA_SUBJECT,
														String.format("SportyPal %s %s", typeStr,
																mWorkout.getDateStr()))
												.putExtra(
														Intent.EXTRA_TEXT,
														getString(link ? R.string.twitter_status_init
																: R.string.twitter_status_init_nolink)
																.replace("[type]", typeStr)
																.replace("[d]",
																		mWorkout
																				.getDistanceStr(ms) + " "
																				+ mWorkout
																						.getDistanceUnit(ms))
																.replace("[t]", mWorkout.getTotalTimeStr())
																.replace("[link]", url)),
										getString(R.string.share)));
							}
						}.execute();
						
					}
				});
				break;
				
			case R.id.offset_altitude:
			{
				// The entry dialog labels the number with Units.ALTITUDE[ms], so the user types
				// the offset in the displayed unit.
				Dialog d = new NumericEntryDialog(WorkoutDetails.this, true,
			               getString(R.string.offset_altitude_msg),
			               Units.ALTITUDE[ms],
			               new NumericEntryDialog.ResultListener() {

			                  @Override
			                  public void onOKClicked(final DialogInterface dialog,
			                                           double numberPicked)
			                  {
			                     // Converts the entry to meters; with a factor of 3.2808 at index
			                     // ms, an entry of 100 becomes about 30.48, and a factor of 1
			                     // leaves it unchanged.
			                     final double metersPicked = numberPicked / Units.METER_TO_FEET[ms];
			                     
			                     // Offsetting and the full database update run in the background
			                     // behind a please-wait dialog; the entry dialog stays open until
			                     // the work completes.
			                     BackgroundWorker.run(WorkoutDetails.this, R.string.Please_wait_string, new BackgroundWorker.TaskHandler() {
                           
                           @Override
                           public Object backgroundTask() throws Exception {
                              mWorkout.offsetAltitude(WorkoutDetails.this, metersPicked);
                              return WorkoutsController.getInstance(getApplicationContext()).updateWorkoutFull(mWorkout, WorkoutDetails.this);
                           }
                           
                           @Override
                           public void onComplete(Object result) {
                              Toast.makeText(WorkoutDetails.this, R.string.ok, Toast.LENGTH_SHORT).show();
                              // Only the two altitude extreme boxes are refreshed from the updated
                              // workout before the entry dialog closes.
                              altitudeMax.setValue(mWorkout.getMaximumAltitudeStr(ms));
                              altitudeMin.setValue(mWorkout.getMinimumAltitudeStr(ms));
                              dialog.dismiss();
                           }
                           
                           @Override
                           public void onError(Exception e) {
                              Log.e(TAG, "Error offsetting the workout altitude");
                              // Background failures reuse the entry dialog's error path, so both
                              // end in the same generic-error toast.
                              onErrorOccurred(dialog, e);                   
                           }
                        });
			                  }

			                  @Override
			                  public void onErrorOccurred(DialogInterface dialog,
			                                              Exception e)
			                  {
			                     Log.e(TAG, "Error entering the altitude offset", e);
			                     
			                     final int messageId = R.string.generic_error;
			                     Toast.makeText(WorkoutDetails.this,
			                                    StringUtils.errorMessageFormat(
			                                          WorkoutDetails.this,
			                                          messageId,
			                                          e.getMessage()),
			                                    Toast.LENGTH_LONG).show();
			                     
			                  }

			                  @Override
			                  public 
			                  void onNothingEntered(DialogInterface dialog) {}
			               });
				
				d.setTitle(R.string.offset_altitude);
				// The menu can be handled while the activity is closing; showing a dialog then
				// would fail.
				if (!isFinishing()) {
					d.show();
				}
			}
			break;

			default:
				break;
		}

		// Items other than label reach the superclass after their own handling.
		return super.onMenuItemSelected(featureId, item);
	}

	private void TwitterShareDirect()
	{
		// Posts only when the Twitter preference equals 3, on a plain thread with no progress
		// dialog; the result arrives through mTwitterHandler.
		if(Settings.getInstance().getTwitterPreference(this) == 3)
		{
			new Thread(mTwitterRunnable).start();
		}
	}
	private void initializeSocialnetworkStatus()
	{
		// Holds at most two entries, one per network whose stored preference is 0; e.g. Facebook 0
		// and Twitter 3 gives a one-entry map and the single-network prompt in SHARE_DIALOG.
		socialNetworks = new HashMap<SocialNetwork, Boolean>(2);
		
		if(Settings.getInstance().getFacebookPreference(this) == 0)
		{
			// The value is the stored ask-to-share flag, used later as the network's initial
			// checkbox state.
			socialNetworks.put(SocialNetwork.FACEBOOK, Settings.getInstance().getFBAskToShare(this));
		}
		
		if(Settings.getInstance().getTwitterPreference(this) == 0)
		{
			socialNetworks.put(SocialNetwork.TWITTER, Settings.getInstance().getTwitterAskToShare(this));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the layout cannot be set, nothing else is initialised and the screen stays empty.
		if (safelySetContentView(R.layout.workout_details)) {

			ms = Settings.getInstance().getMetricDistance(WorkoutDetails.this);

			Bundle extras = getIntent().getExtras();
			workoutId = extras.getLong("workoutId");
			distancePogress = (TextBar) findViewById(R.id.distanceProgress);
			wt = (ImageView) findViewById(R.id.workoutType);
			dateTime = (TextView) findViewById(R.id.dateTime);
			distance = (BigInfoDataBox) findViewById(R.id.distance);
			time = (BigInfoDataBox) findViewById(R.id.time);
			avgSpeed = (BigInfoDataBox) findViewById(R.id.avgSpeed);
			avgPace = (BigInfoDataBox) findViewById(R.id.avgPace);
			avgCadence = (BigInfoDataBox) findViewById(R.id.cadence);
			calories = (BigInfoDataBox) findViewById(R.id.calories);
			hrAvg = (BigInfoDataBox) findViewById(R.id.heartRateAvg);
			hrMin = (BigInfoDataBox) findViewById(R.id.heartRateMin);
			hrMax = (BigInfoDataBox) findViewById(R.id.heartRateMax);
			altitudeMax = (BigInfoDataBox) findViewById(R.id.altitudeMax);
			altitudeMin = (BigInfoDataBox) findViewById(R.id.altitudeMin);
			descend = (BigInfoDataBox) findViewById(R.id.descend);
			climb = (BigInfoDataBox) findViewById(R.id.climb);

			findViewById(R.id.backBtn).setOnClickListener(this);
			findViewById(R.id.mapBtn).setOnClickListener(this);
			findViewById(R.id.graphBtn).setOnClickListener(this);
			findViewById(R.id.uploadBtn).setOnClickListener(this);
			findViewById(R.id.deleteBtn).setOnClickListener(this);
            findViewById(R.id.facebookShare).setOnClickListener(this);
            findViewById(R.id.twitterShare).setOnClickListener(this);
			findViewById(R.id.workoutType).setOnClickListener(this);
			// Child 1 of the average flipper is the pace box and child 0 the speed box, chosen
			// from the pace display setting.
			final boolean displayPace = Settings.getInstance().displayPace(this);
			ViewFlipper avgFlipper = (ViewFlipper) findViewById(R.id.avgFlipper);
			avgFlipper.setDisplayedChild(displayPace ? 1 : 0);
			// Flippers are switched by taps handled in onTouch rather than by click listeners.
			avgFlipper.setOnTouchListener(this);
			findViewById(R.id.heartRateFlipper).setOnTouchListener(this);
			findViewById(R.id.climbFlipper).setOnTouchListener(this);
			findViewById(R.id.altitudeFlipper).setOnTouchListener(this);

			if (ms == 0) {
				distance.setUnit(R.string.distance_measure_unit);
				avgSpeed.setUnit(R.string.speed_measure_unit);
				avgPace.setUnit(R.string.pace_measure_unit);
				altitudeMax.setUnit(R.string.altitude_measure_unit);
				altitudeMin.setUnit(R.string.altitude_measure_unit);
				descend.setUnit(R.string.altitude_measure_unit);
				climb.setUnit(R.string.altitude_measure_unit);
			}
			else {
				distance.setUnit(R.string.distance_measure_unit_imperial);
				avgSpeed.setUnit(R.string.speed_measure_unit_imperial);
				avgPace.setUnit(R.string.pace_measure_unit_imperial);
				altitudeMax.setUnit(R.string.altitude_measure_unit_imperial);
				altitudeMin.setUnit(R.string.altitude_measure_unit_imperial);
				descend.setUnit(R.string.altitude_measure_unit_imperial);
				climb.setUnit(R.string.altitude_measure_unit_imperial);
			}


			// A database failure while loading the workout is reported with a reinstall dialog
			// instead of crashing.
			try {
			loadWorkout();
			if (mWorkout != null) {
				// Zero or negative progress hides the progress bar and shows the ad bar instead.
				if (mWorkout.workoutProcentualProgress <= 0) {
					distancePogress.setVisibility(View.GONE);
					findViewById(R.id.adBar).setVisibility(View.VISIBLE);
				}

				// When the caller asks for it, the workout summary is spoken through
				// text-to-speech as the screen opens.
				if (extras.getBoolean("read_stats", false)) {
					WorkoutVoiceNotification.playEndingNotification(
							TextToSpeechVoicePlayer.getInstance(getApplicationContext()), mWorkout, displayPace,
							ms, getApplicationContext());
				}
				// Both the static flag and the "postworkout" extra must be set; the extra is
				// cleared on this activity's intent so later reads of it see false and do not
				// upload again.
				if(uploadOnCreate && extras.getBoolean("postworkout", false)) {
					getIntent().putExtra("postworkout", false);
					// The share map must exist before the upload starts, because mEndUploadTask
					// reads it to choose the share prompt.
					initializeSocialnetworkStatus();
					if (Settings.getInstance().getRegistered(this)) {
						// With auto-upload enabled the upload starts at once; otherwise
						// UPLOAD_WORKOUT asks first and lets the user edit tags.
						if (Settings.getInstance().getAutoUploadServer(this)) {
							safelyShowDialog(PROGRESS_DIALOG);
							new Thread(mUploadTask).start();
						}
						else {
							safelyShowDialog(UPLOAD_WORKOUT);
						}
					}
				}
			}
			else {
				// No workout with this id: the screen closes.
				finish();
			}

			// Read after loading so onTouch has a width to split against.
			mDisplayWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			}
			catch(SQLiteException e)
			{
				showReinstallDialog(true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When an external screen is connected it is sent a fixed image; running out of memory
		// while drawing it is only logged.
		ExternalScreenController externalScreen = ExternalScreenController.getInstance(getApplicationContext());
		if (externalScreen.hasExternalScreen()) {
			try {
				ImageCanvas canvas = new ImageCanvas(R.raw.jerry_check_results, this);
				externalScreen.setCanvas(canvas);
				canvas.draw();
				externalScreen.send();
			}
			catch (OutOfMemoryError e) {
				Log.w(TAG, "Could not initialize LiveView canvas", e);
			}
		}
	}
	
	@Override
	public void finish() {
	   // Clearing the static flag here stops the next opening of this screen from uploading unless
	   // setUploadOnCreateFlag is called again.
	   uploadOnCreate = false;
	   super.finish();
	}
	
	
	private void loadWorkout() {
		mWorkout = WorkoutsController.getInstance(getApplicationContext()).getWorkoutById(workoutId);

		if (mWorkout != null) {
			// A progress of -1 fills the bar from the workout's distance through WorkoutUtils; 100
			// or more shows a full green bar; anything else shows a red bar with text such as "45%
			// " plus the completed string.
			if (mWorkout.workoutProcentualProgress == -1) {
				distancePogress.setProgress((int) Math.round(WorkoutUtils.getDistanceProgressInPercents(mWorkout
						.getDistanceKM(ms), 0)));
				distancePogress.setText(WorkoutUtils.getProgressRate(mWorkout.getDistanceKM(ms), ms));
			}
			else if (mWorkout.workoutProcentualProgress >= 100) {
				distancePogress.setGreenLineProgress(100);
				distancePogress.setText(getString(R.string.goal_accomplished));
			}
			else {
				distancePogress.setRedLineProgress(mWorkout.workoutProcentualProgress);
				distancePogress.setText(Integer.toString(mWorkout.workoutProcentualProgress) + "% "
						+ getResources().getString(R.string.completed));
			}

			// Only positive type values get an icon; loading the large icon can run out of memory,
			// which is logged and leaves the default image.
			if (mWorkout.mActivityType > 0) {
				try {
					wt.setImageResource(ActivityType.fromInt(mWorkout.mActivityType).getLargeIconResource(this));
				}
				catch (OutOfMemoryError e) {
					Log.e(TAG, "Unable to change workout type icon", e);
				}
			}

			dateTime.setText(mWorkout.getDateStr() + "\n" + mWorkout.getTimeStr());
			distance.setValue(mWorkout.getDistanceStr(ms));
			distance.setUnit(mWorkout.getDistanceUnit(ms));
			time.setValue(mWorkout.getTotalTimeStr());
			avgSpeed.setValue(mWorkout.getAvgSpeedStr(ms));
			avgPace.setValue(mWorkout.getAvgPaceStr(ms));
			// The cadence check runs off the main thread, and the box is either filled or removed
			// from the layout when the result arrives.
			new ResultRetrievalTask<Boolean>() {
				public Boolean retrieveData() {
					return mWorkout.hasCadence(WorkoutDetails.this);
				}
				public void onDataRetrieved(Boolean hasCadence) {
					if (hasCadence) {
						avgCadence.setValue(String.valueOf(mWorkout.getCadence()));
					}
					else {
						avgCadence.setVisibility(View.GONE);
					}
				}
			}.execute();
			
			// The heart-rate flipper starts hidden and is shown only once the background check
			// finds data, so no empty boxes appear meanwhile.
			findViewById(R.id.heartRateFlipper).setVisibility(View.GONE);
			new ResultRetrievalTask<Boolean>() {
				public Boolean retrieveData() {
					return mWorkout.hasHeartrate(WorkoutDetails.this, true);
				}
				public void onDataRetrieved(Boolean hasHeartrate) {
					if (hasHeartrate) {
						findViewById(R.id.heartRateFlipper).setVisibility(View.VISIBLE);
						// The average is rounded to a whole number, e.g. 142.6 shows as 143.
						hrAvg.setValue(String.valueOf((int) Math.round(mWorkout.getAverageHeartrate(WorkoutDetails.this))));
						hrMin.setValue(String.valueOf(mWorkout.getMinimumHeartrate(WorkoutDetails.this, false)));
						hrMax.setValue(String.valueOf(mWorkout.getMaximumHeartrate(WorkoutDetails.this, false)));
					}
				}
			}.execute();
			
			calories.setValue(mWorkout.getCalloriesStr());

			altitudeMax.setValue(mWorkout.getMaximumAltitudeStr(ms));
			altitudeMin.setValue(mWorkout.getMinimumAltitudeStr(ms));
			descend.setValue(mWorkout.getDescendStr(ms));
			climb.setValue(mWorkout.getClimbStr(ms));
		}
	}


	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
			case CHANGE_WORKOUT_TYPE:
				// Without the workout or the views, for instance before onCreate has filled them,
				// a message dialog is shown instead of the type picker.
				ret = mWorkout == null || wt == null || calories == null ? new AlertDialog.Builder(this).setTitle(
						R.string.unable_to_complete_operation).setMessage(R.string.wrong_orientation_dialog_msg)
						.setPositiveButton(R.string.ok, new SimpleDialogDismiss()).create() : DialogController
						.makeActivityTypeSelectionDialog(this, mWorkout.mActivityType,
								new OnActivitySelectedListener() {

									@Override
									public void onActivitySelected(IActivityType type) {
										mWorkout.mActivityType = ((ActivityType) type).value();
										wt.setImageResource(ActivityType.fromInt(mWorkout.mActivityType)
												.getLargeIconResource(WorkoutDetails.this));
										// The calorie coefficient must follow the new type before
										// calculateCalories, otherwise the recalculated calories
										// would still use the old type.
										mWorkout.setActivityTypeCaloriesCoeficient(UserInfoController.getInstance(
												getApplicationContext()).getUserInfo());
										mWorkout.calculateCalories();
										calories.setValue(mWorkout.getCalloriesStr());
										// Only the activity type is written back to the database;
										// the new calorie figure is computed in memory here.
										WorkoutsController.getInstance(getApplicationContext()).updateWorkoutActivityType(mWorkout);
									}
								});
				break;
			case DELETE_DIALOG:
				ret = new AlertDialog.Builder(this).setTitle(R.string.delete_workout_string).setMessage(
						R.string.deleteWorkout).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// After deletion or cancellation the caller receives result code 1
						// (DELETE_DIALOG) and this screen closes.
						DeleteTask dt = new DeleteTask(mWorkout.id, true) {
							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								setResult(DELETE_DIALOG, null);
								onDestroy();
								finish();
							}
						};
						dt.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								setResult(DELETE_DIALOG, null);
								onDestroy();
								finish();
							}
						});
						dt.execute();
					}
				}).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
				break;
			case TWITTER_PROGRESS_DIALOG:
			case PLEASE_WAIT_DIALOG:
				// Both ids reuse one ProgressDialog, so its message is set here and again in
				// onPrepareDialog each time it is shown.
				if (mTwitterProgress == null) {
					mTwitterProgress = new ProgressDialog(this);
				}

				mTwitterProgress.setTitle(getString(R.string.twitter_progress_title));
				mTwitterProgress.setMessage(getText(id == TWITTER_PROGRESS_DIALOG ? R.string.twitter_progress_message
						: R.string.Please_wait_string));
				mTwitterProgress.setIndeterminate(true);
				mTwitterProgress.setCancelable(false);

				ret = mTwitterProgress;
				break;
			case PLEASE_WAIT_GENERIC_DIALOG: {
				// Created fresh for each build of this id, with its own connecting title.
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setTitle(R.string.Connecting_string);
				waitDialog.setMessage(getString(R.string.Please_wait_string));
				waitDialog.setIndeterminate(true);
				waitDialog.setCancelable(false);
				ret = waitDialog;
				break;
			}
			case UPLOAD_PROGRESS_DIALOG:
				// Reuses the upload progress dialog if one exists; startUpload reaches this id
				// through SERVER_UPLOAD, which has the same value 0.
				if (mUploadProgress == null) {
					mUploadProgress = new ProgressDialog(this);
				}

				mUploadProgress.setTitle(R.string.upload_progress_title);
				mUploadProgress.setMessage(getText(R.string.upload_progress_message));
				mUploadProgress.setIndeterminate(true);
				mUploadProgress.setCancelable(false);

				ret = mUploadProgress;
				break;
			case PROGRESS_DIALOG:
				// Always builds a new dialog and replaces mUploadProgress; mUploadTask's
				// completion dismisses this id.
				mUploadProgress = new ProgressDialog(this);

				mUploadProgress.setTitle(R.string.upload_progress_title);
				mUploadProgress.setMessage(getText(R.string.upload_progress_message));
				mUploadProgress.setIndeterminate(true);
				mUploadProgress.setCancelable(false);

				ret = mUploadProgress;
				break;
			case NEW_VERSION_DIALOG: {
				ret = new NewVersionDialog(this);
				break;
			}
			case REUPLOAD_DIALOG:
				// Confirms a repeat upload when the workout is already on the server; yes goes
				// through startUpload.
				ret = new AlertDialog.Builder(this).setTitle(R.string.reuploadWorkout).setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startUpload();
							}
						}).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
				break;
			
			case FACEBOOK_PROGRES_DIALOG:
				if(mFacebookProgress == null)
				{
					mFacebookProgress= new ProgressDialog(this);
				}
				mFacebookProgress.setTitle(R.string.facebook_progress_title);
				mFacebookProgress.setMessage(getString(R.string.facebook_progress_message));
				mFacebookProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mFacebookProgress.setCancelable(false);
				ret = mFacebookProgress;
				break;

			case LIKE_US_ON_FACEBOOK:
			   ret = new FacebookLikeDialog(this);
			   break;

			case WORKOUT_UPLOAD:
			{
				ret = new AlertDialog.Builder(this)
			   			.setTitle(R.string.workout_not_uploaded_to_server_string)
			   			.setMessage(R.string.workout_upload_dialog_mesage)
				        .setPositiveButton(R.string.yes, 
				        			   new DialogInterface.OnClickListener() 
				        			   {
				                          @Override
				                          public void onClick(DialogInterface dialog, int which) {
				                        	  startUpload();
				                          }
				        			   })
				        .setNegativeButton(R.string.no, 
				        			   new DialogInterface.OnClickListener() 
				        			   {
				                          @Override
				                          public void onClick(DialogInterface dialog, int which) {
				                          }
				        			   }).create();
			}
			     break;
			case FACEBOOK_ALERT:
			{
				// Tells the user to connect Facebook first; the message is set twice with the same
				// string resource content.
				ret = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.connect_to_facebook_dialog_contents)).
						setTitle(R.string.connect_to_facebook_string).setMessage(R.string.connect_to_facebook_dialog_contents).
						setPositiveButton(R.string.ok, new SimpleDialogDismiss()).create();
			}
				 break;
			case UPLOAD_WORKOUT:
				// The dialog is prefilled with the workout's current tags; its yes button goes
				// through uploadYes.
				ret = new UploadDialog(mWorkout.getTags());
				break;
			
			case SHARE_DIALOG:
			{
				// mEndUploadTask shows this only when the map has at least one entry, so the else
				// branch below sees exactly one network.
				if(socialNetworks != null)
				{
					int n = socialNetworks.size();
					if(n > 1) {
						// With two entries both keys are present, so each flag starts from its
						// stored ask-to-share value.
						mFacebookShare = socialNetworks.containsKey(SocialNetwork.FACEBOOK) ? socialNetworks.get(SocialNetwork.FACEBOOK) : true;
						mTwitterShare = socialNetworks.containsKey(SocialNetwork.TWITTER) ? socialNetworks.get(SocialNetwork.TWITTER) : true;
						
						// The three arrays share one index per network in the map's iteration
						// order; ids maps a clicked position back to its network, so that order
						// does not matter.
						CharSequence[] names = new CharSequence[n];
						boolean[] initialStates = new boolean[n];
						final int[] ids = new int[n];
						int i = 0;
						for(SocialNetwork network : socialNetworks.keySet())
						{
							names[i] = network.getName();
							ids[i] = network.getId();
							initialStates[i] = socialNetworks.get(network);
							i++;
						}
	
						ret = new AlertDialog.Builder(this).setTitle(R.string.share).setMultiChoiceItems(names, initialStates, new DialogInterface.OnMultiChoiceClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
							{
								int id = ids[whichButton];
								if(id == SocialNetwork.FACEBOOK.getId()) {
									mFacebookShare = isChecked;
								}
								else if(id == SocialNetwork.TWITTER.getId()) {
									mTwitterShare = isChecked;
								}
							}
						}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Shares to each checked network, then stores the choices as the
								// new defaults.
								if(mFacebookShare) {
									facebookShare();
								}
								if(mTwitterShare){
									doTwitterShare();
								}
								
								Settings s = Settings.getInstance();
								s.setFBShare(WorkoutDetails.this, mFacebookShare);
								s.setTwitterShare(WorkoutDetails.this, mTwitterShare);
							}
						}).setNegativeButton(R.string.cancel, new SimpleDialogDismiss()).create();
					}
					else 
					{
						// One network: yes shares to it, and on dismissal, whichever button closed
						// the prompt, the other network is shared automatically if its preference
						// is 3.
						final SocialNetwork selectedNetwork = socialNetworks.keySet().iterator().next();
						AlertDialog result = new AlertDialog.Builder(this).setTitle(R.string.share)
								.setMessage(getString(R.string.social_network_share, selectedNetwork.getName()))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch(selectedNetwork){
										case FACEBOOK:
											facebookShare();
											break;
										case TWITTER:
											doTwitterShare();
											break;
										}
									}
								}).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();

						result.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								switch(selectedNetwork){
								case FACEBOOK:
									if(Settings.getInstance().getTwitterPreference(WorkoutDetails.this) == 3)
									{
										doTwitterShare();
									}
									break;
								case TWITTER:
									if(Settings.getInstance().getFacebookPreference(WorkoutDetails.this) == 3)
									{
										facebookShare();
									}
									break;
								}
							}
						});
						ret = result;
					}
				}
				else
				{
					// Reached when SHARE_DIALOG is shown without the post-workout setup; the user
					// sees a generic error.
					Log.e(TAG, "socialNetworks is null... Why?!?");
					ret = new AlertDialog.Builder(this).setTitle(R.string.oops).setMessage(R.string.generic_error).setPositiveButton(R.string.ok, new SimpleDialogDismiss()).create();
				}
				break;
			}	
			default:
				ret = super.onCreateDialog(id);
		}
		return ret;
	}

	private void startUpload() {
		// SERVER_UPLOAD equals UPLOAD_PROGRESS_DIALOG, so this shows the upload progress dialog
		// that uploadHandler later dismisses.
		safelyShowDialog(SERVER_UPLOAD);
		// The thread runs this activity's run, which calls uploadWorkout.
		new Thread(this).start();
	}

	/**
	 * Failure text for the SERVER_UPLOAD toast; mUploadTask writes errorMessage instead.
	 */
	private String lastErrorMessage;

	/**
	 * Runs on the upload thread; each listed failure, including running out of memory, sets
	 * uploadOK false and records its message, and the handler message at the end dismisses the
	 * progress dialog and reports the outcome on the main thread.
	 */
	private void uploadWorkout() {
		try {
			UploadResponse response = WebProvider.upload(this, mWorkout);
			// Assigns uploadOK and tests it in one step; the URL is kept only on success.
			if ((uploadOK = response.isOk())) {
				workoutUrl = response.getWorkoutURL();
			}
			else {
				lastErrorMessage = response.getErrorMessage();
			}

		}
		catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed to upload workout", e);
			lastErrorMessage = e.getMessage();
			uploadOK = false;
		}
		catch (IllegalStateException e) {
			Log.e(TAG, "Can't upload workout while not logged in", e);
			lastErrorMessage = e.getMessage();
			uploadOK = false;
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "Not enough memory to upload workout", e);
			lastErrorMessage = e.getMessage();
			uploadOK = false;
		}
		catch (IOException e) {
			Log.e(TAG, "Failed to upload workout", e);
			lastErrorMessage = e.getMessage();
			uploadOK = false;
		}
		catch (JSONException e) {
			Log.e(TAG, "Failed to get workout upload response", e);
			lastErrorMessage = e.getMessage();
			uploadOK = false;
		}
		catch (WebException e) {
			Log.e(TAG, "Failed to upload workout", e);
			lastErrorMessage = e.getMessage();
			uploadOK = false;
		}
		
		// The message's what is uploadMessage, but uploadHandler switches on the field itself.
		uploadHandler.sendEmptyMessage(uploadMessage);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Refreshes the text of the shared ProgressDialog, because both ids return the same
		// object.
		switch (id) {
			case TWITTER_PROGRESS_DIALOG:
				mTwitterProgress.setMessage(getText(R.string.twitter_progress_message));

				break;
			case PLEASE_WAIT_DIALOG:
				mTwitterProgress.setMessage(getText(R.string.Please_wait_string));

				break;
			default:
				break;
		}

		super.onPrepareDialog(id, dialog);
	}

	private void doTwitterShare() {

		// The link setting chooses between the two status templates; "[link]" appears only in the
		// link one.
		boolean hasLink = Settings.getInstance().getTwitterLinkOption(this);
		String mTwitterStatus = getResources().getString(
				hasLink ? R.string.twitter_status_init : R.string.twitter_status_init_nolink);

		mTwitterStatus = mTwitterStatus.replace("[type]", ActivityType.fromInt(mWorkout.mActivityType).toString(this));
		mTwitterStatus = mTwitterStatus.replace("[d]", mWorkout.getDistanceStr(ms) + " " + mWorkout.getDistanceUnit(ms));
		mTwitterStatus = mTwitterStatus.replace("[t]", mWorkout.getTotalTimeStr());

		// Link shortening is a network call, so it runs in an AsyncTask with a progress dialog; a
		// null workoutUrl is caught, reported through mTwitterHandler as a failure with no
		// message, and the tweet is skipped.
		if (hasLink) {
			new AsyncTask<String, Void, String>() {
				int progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// PLEASE_WAIT_DIALOG is used when an edit dialog follows,
					// TWITTER_PROGRESS_DIALOG otherwise; the choice is stored so onPostExecute
					// dismisses the same id.
					progressDialog = Settings.getInstance().getTwitterAddMessage(WorkoutDetails.this)
							? PLEASE_WAIT_DIALOG : TWITTER_PROGRESS_DIALOG;
					safelyShowDialog(progressDialog);
				}

				@Override
				protected String doInBackground(String... s) {
					String ret = null;
					try {
						ret = s[0].replace("[link]", TwitterShare.bitLy(workoutUrl));
					}
					catch (NullPointerException e) {
						Log.e(TAG, "Tried to share a null link to Twitter.", e);
						mTwitterResult = false;
						mTwitterMessage = null;
						mTwitterHandler.sendEmptyMessage(0);
					}
					return ret;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					safelyDismissDialog(progressDialog);
					if (s != null) {
						doRequestTweet(s);
					}
				}
			}.execute(new String[] { mTwitterStatus });
		}
		else {
			doRequestTweet(mTwitterStatus);
		}
	}

	private void doRequestTweet(final String status) {
		// With add-message enabled the user edits the status first; otherwise it is posted as is.
		if (Settings.getInstance().getTwitterAddMessage(this)) {
			// Callers can be on any thread, and dialogs must be built on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					TwitterDialog td = new TwitterDialog(WorkoutDetails.this, new TwitterDialog.OnOKListener() {
						public void onOKClick(DialogInterface dialog, CharSequence text) {
							mTwitterCancelled = false;
							// Text over 140 characters only shows a toast and keeps the dialog
							// open for editing.
							if (text.length() <= 140) {
								doTweet(text.toString());
								dialog.dismiss();
							}
							else {
								Toast.makeText(WorkoutDetails.this, R.string.twitter_msg_too_long, Toast.LENGTH_LONG)
										.show();
							}
						}
					}, new DialogInterface.OnCancelListener() {

						// Cancelling sets the cancelled flag and a non-null message, so
						// mTwitterHandler shows no toast for it.
						public void onCancel(DialogInterface dialogInterface) {
							mTwitterResult = false;
							mTwitterCancelled = true;
							mTwitterMessage = "canceled";
							mTwitterHandler.sendEmptyMessage(0);
						}
					}, status, 140);
					safelyShowDialog(td);
				}
			});
		}
		else {
			doTweet(status);
		}
	}

	private void doTweet(final String status) {
		// Posts in the background and always signals mTwitterHandler; a TWITTER_ERROR response
		// with error code 1 is shown as the localized double-post message, any other error with
		// the server's message.
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... s) {
				mTwitterCancelled = false;
				try {
					TwitterResponse twitterResponse = WebProvider.twitterPublish(s[0], WorkoutDetails.this);
					if (!(mTwitterResult = twitterResponse.isOk())) {
						mTwitterMessage = twitterResponse.getTwitterMessage().equalsIgnoreCase("TWITTER_ERROR")
								&& twitterResponse.getErrorCode() == 1 ? getString(R.string.twitter_double_post)
								: twitterResponse.getErrorMessage();
					}
				}
				catch (IOException e) {
					mTwitterResult = false;
					mTwitterMessage = e.getMessage();
					Log.e(TAG, "Could not share to Twitter", e);
				}
				catch (JSONException e) {
					mTwitterResult = false;
					mTwitterMessage = e.getMessage();
					Log.e(TAG, "Could not share to Twitter", e);
				}
				catch (WebException e) {
					mTwitterResult = false;
					mTwitterMessage = e.getMessage();
					Log.e(TAG, "Could not share to Twitter", e);
				}

				mTwitterHandler.sendEmptyMessage(0);
				return null;
			}
		}.execute(new String[] { status });
	}

	private void doCheckShare(final @Nullable Runnable onPostCheck)
	{
		// A server id of 0 means no upload is recorded, so the user is asked to upload without a
		// network check.
		if (mWorkout.serverId == 0) {
			safelyShowDialog(WORKOUT_UPLOAD);
		}
		else
		{
			// Asks the server whether the workout is there and stores its URL in workoutUrl; the
			// callback runs only when that URL is non-null, otherwise the upload prompt appears.
			new WebTask(this) {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						workoutUrl = WebProvider.isWorkoutOnServer(mWorkout.serverId, WorkoutDetails.this);
						return workoutUrl != null;
					}
					catch (IOException e) {
						Log.e(TAG, "Could not check workout state", e);
					}
					catch (JSONException e) {
						Log.e(TAG, "Could not check workout state", e);
					}
					catch (WebException e) {
						Log.e(TAG, "Could not check workout state", e);
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (workoutUrl != null) {
						// A null callback means the method only performs the check and prompt.
						if (onPostCheck != null) {
							onPostCheck.run();
						}
					}
					else if (!isFinishing()) {
						safelyShowDialog(WORKOUT_UPLOAD);
					}
				}
			}.execute();
		}
	}

	private void onClickTwitterShare() {
		// Set before anything else, so that an upload started from the upload prompt continues
		// into the Twitter share in uploadHandler.
		uploadMessage = SERVER_TWITTER_UPLOAD;
		if (Settings.getInstance().getRegistered(this)) {
			doCheckShare(new Runnable() {
				public void run() {
					// uploadTwitter starts its own connection check, so this task only moves the
					// start of it off the main thread.
					new WebTask(WorkoutDetails.this) {
						@Override
						protected Boolean doInBackground(Void... params) {
							uploadTwitter();
							return true;
						}
					}.execute();
				}
			});
		}
		else {
			DialogController.showLoginToast(this);
		}
	}

	private void onClickFacebookShare() {
		// Set first so that an upload triggered from the prompt continues into the Facebook share
		// in uploadHandler.
		uploadMessage = SERVER_FACEBOOK_UPLOAD;
		if (Settings.getInstance().getRegistered(this)) {
			doCheckShare(new Runnable() {
				@Override
				public void run() {
					// uploadFacebook makes a blocking network call, which is why it runs in
					// doInBackground.
					new WebTask(WorkoutDetails.this) {
						@Override
						protected Boolean doInBackground(Void... params) {
							uploadFacebook();
							return true;
						}
					}.execute();
				}
			});
		}
		else {
			DialogController.showLoginToast(this);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backBtn:
				finish();
				break;
			case R.id.mapBtn:
				try {
					Intent i = new Intent(this, WorkoutMap.class);
					// The workout is passed to the next screen through the SelectedWorkout
					// singleton rather than in the intent.
					SelectedWorkout.getInstance().setSelectedWorkout(mWorkout);
					startActivity(i);
				}
				catch (NoClassDefFoundError e) {
					Log.e(TAG, "Could not find the WorkoutMap class");
					Toast.makeText(this, StringUtils.errorMessageFormat(this, R.string.generic_error, "com.lanmelin.WorkoutMap seems to be missing"), Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.workoutType:
				safelyShowDialog(CHANGE_WORKOUT_TYPE);
				break;
			case R.id.facebookShare: {
				onClickFacebookShare();
				break;
			}
			case R.id.twitterShare: {
				onClickTwitterShare();
				break;
			}
			case R.id.graphBtn: {
				// Locations are loaded off the main thread behind a please-wait dialog; even when
				// loading fails, Graph.checkWorkout decides between opening the graphs and a
				// no-graph toast.
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.Please_wait_string));
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				safelyShowDialog(pd);
				try {
					new ResultRetrievalTask<Boolean>() {
						public Boolean retrieveData() { 
							try {
								mWorkout.loadLocations(WorkoutDetails.this);
								return true;
							} catch (OutOfMemoryError e) {
								Log.e(TAG, "Not enough memory to get coordinates for " + mWorkout.id, e);
							} catch (DataRetrievalException e) {
								Log.e(TAG, "Could not get coordinates for " + mWorkout.id, e);
							}
							return false;
						}

						public void onDataRetrieved(Boolean loadedCoordinates) {
							if (!loadedCoordinates)
								Log.e(TAG, "Coordinates not loaded");
							
							// The dialog's window may already be gone, so dismissal errors are
							// ignored.
							try {
								pd.dismiss();
							} catch(Exception e) {}
							if (Graph.checkWorkout(mWorkout)) {
								Intent i = new Intent(WorkoutDetails.this, WorkoutGraphs.class);
								SelectedWorkout.getInstance().setSelectedWorkout(mWorkout);
								startActivity(i);
							}
							else {
								Toast.makeText(WorkoutDetails.this, R.string.no_graph, Toast.LENGTH_LONG).show();
							}
						}
					}.execute();
				}
				catch (RuntimeException re) {
					// If starting the task throws, the dialog is dismissed before the exception is
					// rethrown.
					try {
						if (pd.isShowing())
							pd.dismiss();
					} catch (Exception e) { }
					throw re;
				}
				break;
			}
			case R.id.uploadBtn: {
				// Set before the registration check, so uploadHandler takes the plain upload
				// branch.
				uploadMessage = SERVER_UPLOAD;
				if (!Settings.getInstance().getRegistered(this)) {
					Toast.makeText(this, R.string.not_registered, Toast.LENGTH_SHORT).show();
					break;
				}

				// A workout marked as sent is checked on the server first: present leads to the
				// re-upload prompt, a null URL to a direct upload.
				if (mWorkout.isSended) {
					new WebTask(this) {
						protected Boolean doInBackground(Void... params) {
							try {
								workoutUrl = WebProvider.isWorkoutOnServer(mWorkout.serverId, WorkoutDetails.this);
								return workoutUrl != null;
							}
							catch (IOException e) {
								Log.e(TAG, "Could not check if workout " + mWorkout.serverId + " is on the SportyPal server", e);
							}
							catch (JSONException e) {
								Log.e(TAG, "Could not check if workout " + mWorkout.serverId + " is on the SportyPal server", e);
							}
							catch (WebException e) {
								Log.e(TAG, "Could not check if workout " + mWorkout.serverId + " is on the SportyPal server", e);
							}
							
							return false;
						}

						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);

							if (workoutUrl != null) {
								safelyShowDialog(REUPLOAD_DIALOG);
							}
							else {
								startUpload();
							}
						}
					}.execute();
				}
				else {
					startUpload();
				}
				break;
			}
			case R.id.deleteBtn:
				safelyShowDialog(DELETE_DIALOG);
				break;
			default:
		}
	}

	public void run() {
		// Entry point of the thread started by startUpload.
		uploadWorkout();
	}

	public boolean onTouch(View v, android.view.MotionEvent event) {
		boolean anim;
		// event.getX is relative to the touched view; with a display width of 480 the threshold is
		// 480*2/5 = 192, so x = 300 moves the heart-rate flipper forward and x = 100 back.
		if (event.getX() > mDisplayWidth * 2 / 5) {
			anim = true;
		}
		else {
			anim = false;
		}

		switch (event.getAction()) {
			// DOWN must be consumed, as the final return does, or the view would not receive the
			// matching UP.
			case MotionEvent.ACTION_DOWN:

				break;
			case MotionEvent.ACTION_UP: {
				switch (v.getId()) {
					// These three flippers always advance with the same animation; only the
					// heart-rate flipper uses the tap side.
					case R.id.avgFlipper:
					case R.id.altitudeFlipper:
					case R.id.climbFlipper: {
						ViewFlipper vf = (ViewFlipper) findViewById(v.getId());
						vf.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
						vf.showNext();
						return true;
					}
					case R.id.heartRateFlipper: {
						ViewFlipper vf = (ViewFlipper) findViewById(R.id.heartRateFlipper);

						if (anim) {
							vf.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
							vf.showNext();
							return true;
						}
						else {
							vf.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
							vf.showPrevious();
							return true;
						}
					}
				}
			}
				break;
		}

		return true;
	}

	/**
	 * Result fields written by background threads and read by mFacebookHandler or mTwitterHandler
	 * after the matching message arrives.
	 */
	private boolean mFacebookResult;
	private String mFacebookMessage;
	private boolean mTwitterResult;
	private String mTwitterMessage;
	private boolean mTwitterCancelled;
	private ProgressDialog mFacebookProgress;

	private void startTwitterActivity() {
		// The result comes back in onActivityResult under TWITTER_INTENT, which retries the share.
		Intent i = new Intent(this, TwitterWebConnect.class);
		startActivityForResult(i, TWITTER_INTENT);
	}

	/**
	 * Request codes for onActivityResult.
	 */
	private static final int TWITTER_INTENT = 2;
	private static final int FACEBOOK_INTENT = 1;
	
	private void facebookShare() {
		// With add-message enabled the text is edited in a TwitterDialog and posted from an
		// AsyncTask; otherwise mFacebookRunnable posts without text while the progress dialog
		// shows.
		if (Settings.getInstance().getFacebookAddMessage(this)) {
			runOnUiThread(new Runnable() {
				public void run() {
					TwitterDialog td = new TwitterDialog(WorkoutDetails.this, new TwitterDialog.OnOKListener() {
						public void onOKClick(final DialogInterface dialog, final CharSequence text) {
							
							// onPreExecute runs on the main thread, so it can swap the edit dialog
							// for the progress dialog before the post starts.
							new AsyncTask<Void, Void, Void>() {
							    protected void onPreExecute() {
							    	super.onPreExecute();
							    	dialog.dismiss();
							    	safelyShowDialog(FACEBOOK_PROGRES_DIALOG);
							    }										
								
								@Override
								protected Void doInBackground(Void... params) {
									try {
										ApiResponse response = WebProvider.facebookPublishWorkout(WorkoutDetails.this, mWorkout.serverId, text.toString());
										mFacebookResult = response.isOk();
										mFacebookMessage = response.getErrorMessage();
									}
									catch (IOException e) {
										mFacebookResult = false;
										mFacebookMessage = e.getMessage();
									}
									catch (JSONException e) {
										mFacebookResult = false;
										mFacebookMessage = e.getMessage();
									}
									catch (WebException e) {
										mFacebookResult = false;
										mFacebookMessage = e.getMessage();
									}
									mFacebookHandler.sendEmptyMessage(0);
									return null;
								}
							}.execute();

						}
					}, new DialogInterface.OnCancelListener() {

						// Cancelling leaves a null message, so mFacebookHandler dismisses the
						// progress dialog without a toast.
						public void onCancel(DialogInterface dialogInterface) {
							mFacebookResult = false;
							mFacebookMessage = null;
							mFacebookHandler.sendEmptyMessage(0);
						}
					}, 0);
					try {
						td.show();
					}
					catch (WindowManager.BadTokenException e) {
						Log.e(TAG, "Could not show Facebook add message dialog", e);
					}
				}
			});
		}
		else {
			new Thread(mFacebookRunnable).start();
			safelyShowDialog(FACEBOOK_PROGRES_DIALOG);
		}

	}

	private void startFacebookActivity() {
		// Only shows the connect-Facebook alert, and not on a finishing activity.
		if (!isFinishing()) {
			safelyShowDialog(FACEBOOK_ALERT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes retry the share whatever the resultCode is.
		if (requestCode == FACEBOOK_INTENT) {
			facebookShare();
		} 
		else if (requestCode == TWITTER_INTENT) {
			doTwitterShare();
		}
	}

	private final Runnable mFacebookRunnable = new Runnable() {

		@Override
		public void run() {
			// Posts the workout with no user text; every outcome ends in one mFacebookHandler
			// message.
			try {
				ApiResponse response = WebProvider.facebookPublishWorkout(WorkoutDetails.this, mWorkout.serverId);
				mFacebookResult = response.isOk();
				mFacebookMessage = response.getErrorMessage();
			}
			catch (IOException e) {
				mFacebookResult = false;
				mFacebookMessage = e.getMessage();
			}
			catch (JSONException e) {
				mFacebookResult = false;
				mFacebookMessage = e.getMessage();
			}
			catch (WebException e) {
				mFacebookResult = false;
				mFacebookMessage = e.getMessage();
			}
			mFacebookHandler.sendEmptyMessage(0);
		}

	};

	private void uploadFacebook() {
		try {
			// Blocking network call, so callers run this from a WebTask; a connected account
			// shares at once, otherwise the connect alert is shown, and errors are only printed.
			if (WebProvider.getSocialNetworks(this).hasNetwork(SocialNetwork.FACEBOOK)) {
				facebookShare();
			}
			else {
				startFacebookActivity();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (WebException e) {
			e.printStackTrace();
		}
	}

	private void uploadTwitter() {
		// The connection check runs asynchronously; an account without Twitter is sent to the
		// connect screen.
		new CheckSocialNetworksTask(SocialNetwork.TWITTER, new OnNetworksChecked()
		{
			@Override
			public void onNetworksChecked(boolean has)
			{
				if(has) {
					doTwitterShare();
				}
				else
				{
					// Not connected to Twitter, open the Twitter connect screen
					startTwitterActivity();
				}
			}
		}).execute();
	}

	/**
	 * Shared by uploadWorkout and mUploadTask, written on their threads and read in uploadHandler
	 * or mEndUploadTask.
	 */
	private boolean uploadOK;

	/**
	 * Post-workout upload path: like uploadWorkout, but it writes errorMessage, may speak the
	 * result when the "LiveKey" extra is set, and posts mEndUploadTask, so
	 * uploadHandler.handleMessage is not run.
	 */
	private final Runnable mUploadTask = new Runnable() {

		@Override
		public void run() {
			try {
				UploadResponse mWorkoutUploadResponse = WebProvider.upload(WorkoutDetails.this, mWorkout);
				// workoutUrl is taken from the response before the result is checked.
				workoutUrl = mWorkoutUploadResponse.getWorkoutURL();
				if (!(uploadOK = mWorkoutUploadResponse.isOk()))
				{
					errorMessage = mWorkoutUploadResponse.getErrorMessage();
				}
			}
			catch (IllegalArgumentException e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			catch (IllegalStateException e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			catch (OutOfMemoryError e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			catch (IOException e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			catch (JSONException e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			catch (WebException e) {
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			if (getIntent().getBooleanExtra("LiveKey", false)) {
				new SystemVoiceNotifications(TextToSpeechVoicePlayer.getInstance(getApplicationContext())).playMessage(
						SystemVoiceNotifications.MessageType.LIVEKEY_UPLOAD_RESULT, new Boolean[] { uploadOK });
			}
			uploadHandler.post(mEndUploadTask);
		}
	};

	private final Runnable mEndUploadTask = new Runnable() {
		
		@Override
		public void run() {
			// Closes the progress dialog shown by onCreate or uploadYes.
			safelyDismissDialog(PROGRESS_DIALOG);
			if (uploadOK) {
				Settings settings = Settings.getInstance();
				int fbSetting = settings.getFacebookPreference(WorkoutDetails.this);
				final int twitterSetting = settings.getTwitterPreference(WorkoutDetails.this);
				Toast.makeText(WorkoutDetails.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
				// With both preferences at 1 and no networks to ask about, only a newer-version
				// prompt may follow; a non-empty share map takes precedence over the preference-3
				// branches below.
				if (fbSetting == 1 && twitterSetting == 1 && (socialNetworks == null || socialNetworks.isEmpty())) {
					if (Version.isNewerVersionAvailable(WorkoutDetails.this)) {
						safelyShowDialog(NEW_VERSION_DIALOG);
					}
				}
				else if(socialNetworks != null && socialNetworks.size() > 0){
					safelyShowDialog(SHARE_DIALOG);
				}
				else if (fbSetting == 3) {
					// Facebook preference 3: connected leads to facebookShareDirect, otherwise the
					// connect alert, and then a Twitter check when its preference is also 3.
					new CheckSocialNetworksTask(SocialNetwork.FACEBOOK, new OnNetworksChecked()
					{
						@Override
						public void onNetworksChecked(boolean has)
						{
							if(has) {
								facebookShareDirect();
							}
							else
							{
								startFcebookActivity();
								if(twitterSetting == 3)
								{
									new CheckSocialNetworksTask(SocialNetwork.TWITTER, new OnNetworksChecked()
									{
										@Override
										public void onNetworksChecked(boolean has)
										{
											if(has) {
												TwitterShareDirect();
											}
											else
											{
												startTwitterActivity();
											}
										}
									}).execute();
								}
							}
						}
						
						private void startFcebookActivity() {
							safelyShowDialog(FACEBOOK_ALERT);
						}
						
						// Re-reads both preferences; e.g. Facebook 3 and Twitter 3 posts to
						// Facebook, then checks Twitter and posts there or opens the connect
						// screen.
						private void facebookShareDirect() {
							if(Settings.getInstance().getFacebookPreference(WorkoutDetails.this) == 3)
							{
								facebookShare();
							}
							if(Settings.getInstance().getTwitterPreference(WorkoutDetails.this) == 3)
							{
								new CheckSocialNetworksTask(SocialNetwork.TWITTER, new OnNetworksChecked()
								{
									@Override
									public void onNetworksChecked(boolean has)
									{
										if(has) {
											TwitterShareDirect();
										}
										else
										{
											// Not connected to Twitter, open the Twitter connect screen
											startTwitterActivity();
										}
									}
								}).execute();
							}
						}
					}).execute();
				}
				else if (twitterSetting == 3) {
					// Twitter-only preference 3: a null result from a failed check leads to no
					// action and no message.
					new AsyncTask<Void, Void, Boolean>() 
					{
						protected Boolean doInBackground(Void... params)
						{
							try {
								return WebProvider.getSocialNetworks(WorkoutDetails.this).hasNetwork(SocialNetwork.TWITTER);
							}
							catch (IOException e) {
								Log.e(TAG, "Could not get social network status", e);
							}
							catch (JSONException e) {
								Log.e(TAG, "Could not get social network status", e);
							}
							catch (WebException e) {
								Log.e(TAG, "Could not get social network status", e);
							}
							
							return null;
						}

						@Override
						protected void onPostExecute(Boolean twitterConnected) {
							super.onPostExecute(twitterConnected);
							if(twitterConnected != null) {
								if(twitterConnected){
									TwitterShareDirect();
								}
								else {
									startTwitterActivity();
								}
							}
						}
					}.execute();
				}
			}
			else {
				// The toast can fail while inflating or for lack of memory; those failures are
				// only logged.
				try {
					Toast.makeText(WorkoutDetails.this, errorMessage, Toast.LENGTH_SHORT).show();
				}
				catch (InflateException e) {
					Log.e(TAG, "Could not toast upload error message: " + errorMessage);
				}
				catch (OutOfMemoryError e) {
					Log.e(TAG, "Not enough memory to toast upload error message: " + errorMessage);
				}
			}
		}
	};

	/**
	 * Failure text written by mUploadTask and shown by mEndUploadTask.
	 */
	private String errorMessage;

	/**
	 * Built as a field, so it runs on the thread that created the activity; it dismisses the
	 * startUpload progress dialog and branches on uploadMessage.
	 */
	private final Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			safelyDismissDialog(UPLOAD_PROGRESS_DIALOG);

			switch (uploadMessage) {
				case SERVER_UPLOAD:
					if (uploadOK) {
						try {
							Toast.makeText(WorkoutDetails.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
						} catch (InflateException e) {
							Log.w(TAG, "Couldn't show upload succeeded toast (out of memory?)", e);
						}
					}
					else {
						try {
							Toast.makeText(WorkoutDetails.this, StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.upload_failed, lastErrorMessage), Toast.LENGTH_SHORT).show();
						}
						catch (InflateException e) {
							Log.w(TAG, "Couldn't show upload failed toast (out of memory?)", e);
						}
					}
					// A version check follows every plain upload, successful or not.
					new VersionCheckTask(WorkoutDetails.this, null)
						.execute();
					break;
				case SERVER_FACEBOOK_UPLOAD:
					if (uploadOK) {
						Toast.makeText(WorkoutDetails.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
					}
					else {
						try {
							Toast.makeText(WorkoutDetails.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
						} catch (InflateException e) {
							Log.w(TAG, "Couldn't show upload failed toast (out of memory?)", e);
						}
					}
					// After the version check, the Facebook share continues whether or not the
					// upload succeeded.
					new VersionCheckTask(WorkoutDetails.this, null) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							
							new WebTask(WorkoutDetails.this) {
								@Override
								protected Boolean doInBackground(Void... params) {
									uploadFacebook();
									return true;
								}
							}.execute();
						}
					}.execute();
					break;
				case SERVER_TWITTER_UPLOAD:
					if (uploadOK) {
						Toast.makeText(WorkoutDetails.this, R.string.upload_complete, Toast.LENGTH_SHORT).show();
					}
					else {
						try {
							Toast.makeText(WorkoutDetails.this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
						} catch (InflateException e) {
							Log.w(TAG, "Couldn't show upload failed toast (out of memory?)", e);
						}
					}
					// After the version check, the Twitter connection check and share follow in
					// both outcomes.
					new VersionCheckTask(WorkoutDetails.this, null) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							uploadTwitter();
						}
					}.execute();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Tag-entry dialog shown before a post-workout upload; tags stays null until yes is pressed.
	 */
	private class UploadDialog extends Dialog {

		private CharSequence tags;
		private EditText input;

		UploadDialog(String tags) {
			super(WorkoutDetails.this);
			setContentView(R.layout.upload_dialog);
			input = (EditText) findViewById(R.id.input);
			input.setText(tags);
			setTitle(R.string.upload);
			findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The text must be stored before uploadYes runs, because uploadYes reads it
					// back through getTags.
					UploadDialog.this.tags = input.getText();
					uploadYes.onClick(UploadDialog.this, DialogInterface.BUTTON_POSITIVE);
					dismiss();
				}
			});
			findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					uploadNo.onClick(UploadDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			});
		}

		CharSequence getTags() {
			return tags;
		}
	}

	private class TagsDialog extends Dialog {

		private CharSequence tags;
		private EditText input;

		/**
		 * Reuses the upload layout with its message cleared and buttons relabeled; uploaded
		 * decides whether OK sends the tags to the server or only saves them locally.
		 */
		TagsDialog(String tags, final boolean uploaded) {
			super(WorkoutDetails.this);
			setContentView(R.layout.upload_dialog);
			input = (EditText) findViewById(R.id.input);
			input.setText(tags);
			setTitle(R.string.label);
			((TextView) findViewById(R.id.messageText)).setText("");
			Button yesBtn = ((Button) findViewById(R.id.yes));
			Button noBtn = ((Button) findViewById(R.id.no));
			yesBtn.setText(R.string.ok);
			yesBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (uploaded) {
						safelyShowDialog(PLEASE_WAIT_GENERIC_DIALOG);

						new BackgroundWorkerEx<LabelResponse>().run(new BackgroundWorkerEx.TaskHandler<LabelResponse>() {
							public LabelResponse backgroundTask() throws Exception {
								// The typed text is recorded in tags as the request is built; null
								// is passed as the third argument.
								return WebProvider.setWorkoutLabel(getApplicationContext(), mWorkout.serverId, null,
										(TagsDialog.this.tags = input.getText()).toString());
							}

							public void onComplete(LabelResponse labelResponse) {
								safelyDismissDialog(PLEASE_WAIT_GENERIC_DIALOG);
								if (labelResponse.isOk()) {
									try {
										// The tags returned by the server, not the typed text, are
										// stored locally.
										mWorkout.setTags(labelResponse.getTags());
										WorkoutsController.getInstance(getApplicationContext()).updateWorkout(mWorkout);
									}
									catch (JSONException e) {
										Log.e(TAG, "Could not get tags from JSON response", e);
										Toast.makeText(WorkoutDetails.this,
												StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, e.getMessage()), Toast.LENGTH_LONG).show();
									}
								}
								else {
									Log.e(TAG, "Invalid tags response: " + labelResponse);
									Toast.makeText(WorkoutDetails.this,
											StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, labelResponse.getErrorMessageAndCode()), Toast.LENGTH_LONG).show();
								}
							}

							public void onError(Exception e) {
								safelyDismissDialog(PLEASE_WAIT_GENERIC_DIALOG);
								Log.e(TAG, "Could not save tags", e);
								Toast.makeText(WorkoutDetails.this,
										StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.cant_get_tags, e.getMessage()), Toast.LENGTH_LONG).show();
							}
						});
					}
					else {
						mWorkout.setTags((TagsDialog.this.tags = input.getText()).toString());
						WorkoutsController.getInstance(getApplicationContext()).updateWorkout(mWorkout);
					}

					// The dialog closes at once without waiting for the server request.
					TagsDialog.this.dismiss();
				}
			});
			noBtn.setText(R.string.cancel);
			noBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					TagsDialog.this.cancel();
				}
			});
		}

		CharSequence getTags() {
			return tags;
		}
	}

	private final DialogInterface.OnClickListener uploadYes = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Only UploadDialog calls this listener, which makes the cast valid and getTags
			// non-null.
			safelyShowDialog(PROGRESS_DIALOG);
			mWorkout.setTags(((UploadDialog) dialog).getTags().toString());
			new Thread(mUploadTask).start();
		}
	};

	private final DialogInterface.OnClickListener uploadNo = new SimpleDialogDismiss();

	/**
	 * Same status building as doTwitterShare, but run entirely on the calling thread with no edit
	 * dialog or progress dialog; a null workoutUrl ends it early with a failure and no message.
	 */
	private final Runnable mTwitterRunnable = new Runnable() {

		@Override
		public void run() {

		boolean hasLink = Settings.getInstance().getTwitterLinkOption(WorkoutDetails.this);
		String mTwitterStatus = getResources().getString(
				hasLink ? R.string.twitter_status_init : R.string.twitter_status_init_nolink);

		mTwitterStatus = mTwitterStatus.replace("[type]", ActivityType.fromInt(mWorkout.mActivityType)
				.toString(WorkoutDetails.this));
		mTwitterStatus = mTwitterStatus.replace("[d]", mWorkout.getDistanceStr(ms) + " "
				+ mWorkout.getDistanceUnit(ms));
		mTwitterStatus = mTwitterStatus.replace("[t]", mWorkout.getTotalTimeStr());

		if (hasLink) {
			try {
				mTwitterStatus = mTwitterStatus.replace("[link]", TwitterShare.bitLy(workoutUrl));
			}
			catch (NullPointerException e) {
				Log.e(TAG, "Tried to share a null link to Twitter.", e);
				mTwitterResult = false;
				mTwitterMessage = null;
				mTwitterHandler.sendEmptyMessage(0);
				return;
			}
		}

		mTwitterCancelled = false;
		try {

			TwitterResponse twitterResponse = WebProvider.twitterPublish(mTwitterStatus, WorkoutDetails.this);
			if (!(mTwitterResult = twitterResponse.isOk())) {
				mTwitterMessage = twitterResponse.getTwitterMessage().equalsIgnoreCase("TWITTER_ERROR")
						&& twitterResponse.getErrorCode() == 1 ? getString(R.string.twitter_double_post)
						: twitterResponse.getErrorMessage();
			}
		}
		catch (IOException e) {
			mTwitterResult = false;
			mTwitterMessage = e.getMessage();
			Log.e(TAG, "Could not share to Twitter", e);
		}
		catch (JSONException e) {
			mTwitterResult = false;
			mTwitterMessage = e.getMessage();
			Log.e(TAG, "Could not share to Twitter", e);
		}
		catch (WebException e) {
			mTwitterResult = false;
			mTwitterMessage = e.getMessage();
			Log.e(TAG, "Could not share to Twitter", e);
		}

		mTwitterHandler.sendEmptyMessage(0);
		}

	};

	private final Handler mFacebookHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Every Facebook outcome dismisses the progress dialog first.
			safelyDismissDialog(FACEBOOK_PROGRES_DIALOG);
			
			if (mFacebookResult) {
				Toast.makeText(WorkoutDetails.this, R.string.facebook_share_success, Toast.LENGTH_SHORT).show();
				
				// On success the share count check runs first, and only then may the like-us
				// dialog appear.
				if(Settings.getInstance().checkFBShareCount(WorkoutDetails.this))
				{
					if(FacebookLikeDialog.shouldShow(WorkoutDetails.this)) {
						safelyShowDialog(LIKE_US_ON_FACEBOOK);
					}
				}
			} 
			else if(mFacebookMessage != null && mFacebookMessage.length() > 0 ){
				Toast.makeText(WorkoutDetails.this, mFacebookMessage, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private final Handler mTwitterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The progress dialog may not be showing, e.g. after an edit dialog or a direct post,
			// so that failure is ignored.
			try {
				safelyDismissDialog(TWITTER_PROGRESS_DIALOG);
			}
			catch (IllegalArgumentException e) {
				// the progress dialog was not showing
			}

			// A null message gives the generic failure toast; a message from a cancel gives none;
			// any other message is shown in the short failure format.
			if (mTwitterResult) {
				Toast.makeText(WorkoutDetails.this, R.string.twitter_update_success, Toast.LENGTH_SHORT).show();
			}
			else if (mTwitterMessage == null) {
				Toast.makeText(WorkoutDetails.this, R.string.twitter_update_failed, Toast.LENGTH_SHORT).show();
			}
			else if (!mTwitterCancelled) {
				Toast.makeText(WorkoutDetails.this,
						StringUtils.errorMessageFormat(WorkoutDetails.this, R.string.twitter_update_failed_short, mTwitterMessage),
						Toast.LENGTH_SHORT).show();
			}

			// Cleared so the next attempt does not reuse this message.
			mTwitterMessage = null;
		}
	};
	
	/**
	 * Callback receiving whether the account has the checked network.
	 */
	private interface OnNetworksChecked {
		public void onNetworksChecked(boolean has);
	}
	
	private class CheckSocialNetworksTask extends AsyncTask<Void, Void, Boolean> {

		final private SocialNetwork toCheck;
		final private OnNetworksChecked callback;

		private CheckSocialNetworksTask(SocialNetwork toCheck, OnNetworksChecked callback) {
			this.callback = callback;
			this.toCheck = toCheck;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return WebProvider.getSocialNetworks(WorkoutDetails.this).hasNetwork(toCheck);
			}
			catch (Exception e) {
				Log.e("CheckSocialNetworksTask", "Unable to get user's social networks, returning false", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean hasNetwork) {
			super.onPostExecute(hasNetwork);
			// Runs on the main thread, so callbacks can show dialogs directly.
			callback.onNetworksChecked(hasNetwork);
		}
	}
	
	/**
	 * Lets the anonymous share runnables in onMenuItemSelected read a fixed link flag chosen when
	 * they are created.
	 */
	abstract static class LinkRunnable implements Runnable {
		final boolean link;
		LinkRunnable(boolean link) {
			this.link = link;
		}
	}
}
