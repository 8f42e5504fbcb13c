package com.lanmelin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ViewAnimator;

import com.lanmelin.controllers.DataRetrievalException;
import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Settings;
import com.lanmelin.model.Workout;
import com.lanmelin.view.Graph;

/**
 * Shows four workout graphs in a ViewAnimator. A touch in the lower half of the screen moves to
 * the next graph and a touch in the upper half to the previous one.
 */
public class WorkoutGraphVertical extends SportyPalActivity implements View.OnTouchListener{
	private ViewAnimator va;
	private int mDisplayHeight;
	private Graph[] view;
	
	private static final int PROGRESS_DIALOG = 0;
	
	public static final String EXTRAS_KEY_TYPE_INT = "type";
	
	/** The workout that was loaded. */
	private Workout workout;
	/** The ID of the loaded workout. */
	private long workout_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (!safelySetContentView(R.layout.graph_view)) return;
		
		va = (ViewAnimator)findViewById(R.id.va);
		va.setOnTouchListener(this);
		
		view = new Graph[]{(Graph)findViewById(R.id.graph1)
                , (Graph)findViewById(R.id.graph2)
                , (Graph)findViewById(R.id.graph3)
                , (Graph)findViewById(R.id.graph4)};
		
		// The "type" extra is how many graphs to step past, so 2 opens on the third graph. A
		// missing extra opens the first.
		int graphType = getIntent().getIntExtra(EXTRAS_KEY_TYPE_INT, 0);
		
		for(int i = 0;i < graphType; i++) va.showNext();
		
		WindowManager w = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay(); 
		mDisplayHeight = d.getHeight();
	}
	
	
	/**
	 * Create graph loading dialog if requested.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch (id)
		{
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setTitle(R.string.loading_progress_title);
				progressDialog.setMessage(getString(R.string.loading_graph_message));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SelectedWorkout selectedWorkout = SelectedWorkout.getInstance();
		// Reloads only when the selected workout is not the one already loaded. workout_id starts
		// at 0, so the first resume loads unless that workout's id is 0.
		if(selectedWorkout != null && selectedWorkout.workout != null && selectedWorkout.workout.getID() != workout_id && !isFinishing())
		{
			// The dialog is shown before the thread starts. loadingHandler dismisses it whether
			// loading succeeds or fails.
			safelyShowDialog(PROGRESS_DIALOG);
			new Thread(mLoadGraph).start();
		}
	}
	
	/** Loads the location data for the graph in a background thread. */
	private final Runnable mLoadGraph = new Runnable()
	{@Override public void run()
		{
			try
			{
				loadGraph();
				// The result goes through the handler so that view changes run on the thread that
				// created it, not on this loader thread.
				loadingHandler.sendEmptyMessage(MSG_OK);
			}
			catch(DataRetrievalException e)
			{
				Log.e("WorkoutGraphVertical", "Could not retrieve location data for workout " + workout_id, e);
				loadingHandler.sendEmptyMessage(MSG_FAIL);
			}
		}
		
		private void loadGraph() throws DataRetrievalException
		{
			// workout and workout_id are written on the loader thread and read by loadingHandler
			// after the message arrives.
			workout = (Workout)SelectedWorkout.getInstance().workout;
			workout_id = workout.id;
			
			// Load location data
			workout.loadLocations(WorkoutGraphVertical.this);
			
			// Put the graphs in data-collection mode
			for(Graph graph : view)
			{
				graph.initGraph(workout);
			}
		}
	};
	private static final int MSG_OK = 0;
	private static final int MSG_FAIL = 1;
	/**
	 * Handles messages due to loading workout data in the background. Dismisses the dialog loading the graph and refreshes the view.
	 */
	private final Handler loadingHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			safelyDismissDialog(PROGRESS_DIALOG);
			switch(msg.what)
			{
			case MSG_OK:
				// If the graph about to be removed is on screen, the animator moves to the next
				// one first.
				if(!workout.hasHeartrate(WorkoutGraphVertical.this, true)){
					//no heart rate data: remove the heart rate graph
					if(va.getDisplayedChild() == 2) {
						
						va.showNext();
					}
					
					va.removeView(findViewById(R.id.graphHolder3));
				}
				
				if(!workout.hasCadence(WorkoutGraphVertical.this)){
					if(va.getDisplayedChild() == 3) {
						va.showNext();
					}
					va.removeView(findViewById(R.id.graphHolder4));
				}
				
				// Redraws whichever graph is now displayed.
				va.getChildAt(va.getDisplayedChild()).invalidate();
				break;
			case MSG_FAIL:
				// Loading location data failed - close the graph
				finish();
				break;
			default:
				Log.e("WorkoutGraphVertical", "Unknown graph load message: " + msg.what);
			}
		};
	};
	
	
	@Override
    public boolean onTouch(View v, MotionEvent event) {
		// a touch in the lower half shows the next graph, in the upper half the previous one
		if (event.getY() >= mDisplayHeight/2) {
			va.showNext();
		} else {
			va.showPrevious();
		}
				

		
		// The touch is not consumed.
		return false;
	}
	
	@Override
    public void finish() {
		// Restores the app language before the activity closes.
		Settings.restoreLanguage(this);
    	super.finish();
    }
}
