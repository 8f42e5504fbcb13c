/*
 * Shows the saved tracks in a list where the user can open a track, delete it from a long-press
 * menu, sort the list, or sync tracks on a background thread. For a sync, onClick takes a wake
 * lock and starts DownloadTrack on a new thread. TrackController.synchronizeTrack reports progress
 * through handler, which swaps the spinner dialog for a horizontal progress dialog on the first
 * message. When the thread ends it posts EndDownloadTrack to uploadHandler, which releases the
 * lock, closes the dialogs, shows a toast and reloads the list. The flag basicProgress is shared
 * by all three to track which dialog is on screen.
 */
package com.lanmelin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmelin.controllers.TrackController;
import com.lanmelin.controllers.TrackWorkoutsListAdapter;
import com.lanmelin.model.Track;

import java.util.ArrayList;
import java.util.Collections;

public class MyTrack extends SportyPalActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Dialog IDs passed to safelyShowDialog and matched in the switch of onCreateDialog.
	 */
	private static final int MENU_DIALOG = 0, DELETE_DIALOG = 1, PROGRESS_DIALOG = 2, SORT_DIALOG = 3;

	private ListView mListView;
	private ArrayList<Track> tracks;

	/**
	 * Value of the "wt" extra from the launching intent, read once in onCreate and passed on
	 * unchanged to TrackDetails.
	 */
	private int scrollingMenuValue;
	private TrackWorkoutsListAdapter listAdapter;

	/**
	 * Passed as the checked item when the sort dialog is built; -1 leaves no entry checked.
	 */
	private int selectedSort = -1;

	/**
	 * Set by a long press and read later by the delete dialog's Yes button, so it holds the last
	 * long-pressed track.
	 */
	private Track SelectedTrack;
	/**
	 * Created by handler when the first progress message arrives; stays null until a sync reports
	 * progress.
	 */
	private ProgressDialog tDownloadProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// All setup depends on the layout being set; if it fails, the list, adapter and
		// uploadHandler stay null.
		if (safelySetContentView(R.layout.track)) {
			mListView = (ListView) findViewById(R.id.track_list);
			// Run the query to find the entries
			tracks = new ArrayList<Track>(TrackController.getTracks(this));

			// tracks is a fresh copy, so sorting it in place only reorders this screen's list.
			listAdapter = new TrackWorkoutsListAdapter(this, tracks);
			mListView.setAdapter(listAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);

			findViewById(R.id.sync).setOnClickListener(this);
			findViewById(R.id.backBtn).setOnClickListener(this);

			Bundle extras = getIntent().getExtras();
			scrollingMenuValue = extras.getInt("wt");

			// Built on the main thread in onCreate, so EndDownloadTrack, posted from the worker
			// thread, runs on the main thread and may touch views.
			uploadHandler = new Handler();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If a goal workout or a bike workout is still running, that workout screen is brought
		// forward instead of leaving the user here.
		if (GoalStart.getWorkoutState().inProgress) {
			startActivityIfNeeded(new Intent(WorkoutService.getLastSourceFilter()), 42);
		} else if (BikeStart.isWorkoutInProgress()) {
			startActivityIfNeeded(new Intent(this, BikeStart.class), 42);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The track details screen opens only when requiresModuleFlow(3) returns true.
		if (requiresModuleFlow(3)) {

			//List item onClick start Track Details activity
			Intent i = new Intent(this, TrackDetails.class);
			i.putExtra("isTrack", true);
			i.putExtra("wt", scrollingMenuValue);
			i.putExtra("orientation", true);
			Track t = listAdapter.getItem(position);
			i.putExtra("trackName", t.name);
			i.putExtra("trackDistance", t.distance);
			i.putExtra("TrackId", t.id);
			startActivity(i);
			setResult(1);
			LanmeLin.setTableResetFlag();
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		SelectedTrack = listAdapter.getItem(position);
		safelyShowDialog(MENU_DIALOG);
		// Returning true consumes the long press, so the normal item click does not also fire.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case PROGRESS_DIALOG: {
			ProgressDialog pd = new ProgressDialog(this);
			result = pd;
			pd.setTitle(R.string.sync_progress_title_track);
			pd.setMessage(getText(R.string.sync_progres_message));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// Cancelling only sets TrackController.breakTracks; the worker thread goes on
					// until synchronizeTrack returns, and EndDownloadTrack still runs afterwards.
					TrackController.breakTracks = true;

				}
			});
			break;
		}
		case MENU_DIALOG:
			result = new AlertDialog.Builder(this)
			.setItems(R.array.track_menu_items, menuClick)
			.create();
			break;
		case DELETE_DIALOG:
			result = new AlertDialog.Builder(MyTrack.this).setTitle(R.string.trackDelete).setMessage(R.string.delete_track).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// After the delete, the whole list is reloaded from TrackController and given
					// a new adapter, rather than one row being removed.
					TrackController.deleteTrack(MyTrack.this.SelectedTrack, MyTrack.this);
					dialog.dismiss();
					tracks = new ArrayList<Track>(TrackController.getTracks(MyTrack.this));
					listAdapter = new TrackWorkoutsListAdapter(MyTrack.this, tracks);
					mListView.setAdapter(listAdapter);
				}
			}).setNegativeButton(R.string.no, new SimpleDialogDismiss()).create();
			break;
		case SORT_DIALOG:
			result = new AlertDialog.Builder(this).setSingleChoiceItems(R.array.sort_type_track, selectedSort, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (tracks != null) {
						// The tapped row index is used as an index into Criterion.values(), so the
						// entries of sort_type_track must follow the enum order; tapping the
						// second row (which = 1) picks values()[1].
						final TrackController.TracksComparator.Criterion criterion = TrackController.TracksComparator.Criterion.values()[which];
						Collections.sort(tracks, new TrackController.TracksComparator(criterion));
						// The list is sorted in place and handed back to the existing adapter.
						listAdapter.setTracks(tracks);
					} else {
						Log.e("MyTrack", "Tried to sort null tracks");
					}
					dialog.dismiss();
				}
			}).setTitle(R.string.sortBy).create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	private final DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Only the first menu entry is handled; it opens the delete confirmation, and any
			// other entry just closes the menu.
			if (which == 0) {
				safelyShowDialog(DELETE_DIALOG);
			}

			dialog.dismiss();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync:
			if (requiresModuleFlow(4)) {
				// true means the spinner dialog is showing and no progress message has been
				// handled yet.
				basicProgress = true;
				safelyShowDialog(PROGRESS_DIALOG);
				// A partial wake lock keeps the CPU running during the sync; it is released at the
				// start of EndDownloadTrack.
				acquireWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Track sync");
				Thread DownloadThread = new Thread(DownloadTrack);
				DownloadThread.start();
			}
			break;
		case R.id.backBtn:
			finish();
			break;
		default:

		}
	}

	/**
	 * Created as the activity is built, so synchronizeTrack's messages are handled on the main
	 * thread, where the dialog can be changed.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int progressMax, progress;
			// On the first message the spinner dialog is replaced by a horizontal one that can
			// show counts.
			if (basicProgress) {
				// initialize
				safelyDismissDialog(PROGRESS_DIALOG);
				tDownloadProgress = new ProgressDialog(MyTrack.this);
				tDownloadProgress.setTitle(R.string.sync_progress_title_track);
				tDownloadProgress.setMessage(getText(R.string.sync_progres_message));
				tDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				tDownloadProgress.setCancelable(true);
				tDownloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						TrackController.breakTracks = true;
					}
				});
			}
			Bundle data = msg.getData();
			// Missing keys read as 0; a message with maxTracks 10 and syncTracks 3 shows 3 of 10.
			progressMax = data.getInt("maxTracks");
			progress = data.getInt("syncTracks");
			tDownloadProgress.setMax(progressMax);
			tDownloadProgress.setProgress(progress);
			if (basicProgress) {
				// show
				if (!isFinishing()) {
					tDownloadProgress.show();
				}
				basicProgress = false;
			}
		}
	};
	private final Runnable DownloadTrack = new Runnable() {
		public void run() {
			// Gives the worker thread a Looper so code run on it can create handlers; loop() is
			// never called, so no messages are handled on this thread.
			Looper.prepare();
			try {
				TrackController.synchronizeTrack(MyTrack.this, handler);
				uploadOK = true;
			} catch (Exception e) {
				Log.e("MyTrack", "Failed to download tracks", e);
				uploadOK = false;
				errorMessage = e.getMessage();
			}
			// Posted on success and on failure alike, so the wake lock and dialogs are always
			// cleaned up.
			uploadHandler.post(EndDownloadTrack);
		}
	};

	/**
	 * Written on the worker thread before EndDownloadTrack is posted, and read on the main thread
	 * when it runs.
	 */
	private boolean uploadOK, basicProgress;
	private String errorMessage;
	private Handler uploadHandler;
	private final Runnable EndDownloadTrack = new Runnable() {
		public void run() {
			tryReleaseWakeLock();
			if (basicProgress) {
				// No progress message arrived, so the indeterminate dialog is still showing.
				safelyDismissDialog(PROGRESS_DIALOG);
				basicProgress = false;
			}
			if (tDownloadProgress != null) {
				try {
					// The dialog may already be closed or detached from its window; the
					// IllegalArgumentException from dismiss is ignored.
					tDownloadProgress.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
			if (uploadOK) {
				Toast.makeText(MyTrack.this, R.string.sync_complete, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MyTrack.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			// The list is reloaded even after a failed sync, so tracks saved before the failure
			// still show.
			tracks = new ArrayList<Track>(TrackController.getTracks(MyTrack.this));
			listAdapter = new TrackWorkoutsListAdapter(MyTrack.this, tracks);
			mListView.setAdapter(listAdapter);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tracks_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) throws ThreadDeath {
		switch (item.getItemId()) {
		case R.id.sort:
			safelyShowDialog(SORT_DIALOG);
			break;
		default:
			break;
		}
		// Sort is handled here, and every item, sort included, still goes to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}
}
