/*
 * An activity that shows workout totals (count, distance, time, calories) and a workout list,
 * either for one calendar month or for all workouts. onCreate takes the starting month from the
 * launching intent, wires the tabs, arrows and list, then calls onMonthChanged. Every tab switch,
 * month step and reload after a details screen also goes through onMonthChanged. It fills the
 * totals from QuarterViewController and loads the list in an AsyncTask into a fresh adapter. The
 * static MODE and CURRENT_MONTH carry the view state between these calls, and the sort dialog
 * reorders whatever list was last loaded.
 */
package com.jaldetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldetec.adapter.MonthWorkoutsListAdapter;
import com.jaldetec.controllers.WorkoutsController;
import com.jaldetec.model.Workout;
import com.lanmelin.R;
import com.lanmelin.SportyPalActivity;
import com.lanmelin.controllers.QuarterViewController;
import com.lanmelin.model.MonthYear;
import com.lanmelin.model.QuarterViewModel;
import com.lanmelin.model.Settings;
import com.lanmelin.util.ResultRetrievalTask;
import com.lanmelin.util.TimeDateUtils;
import com.lanmelin.view.MonthViewDataOverall;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MonthWorkouts extends SportyPalActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private ListView mListView;
	private MonthViewDataOverall numberOfWorkouts,distance,totalWorkoutTime,calories;
	private View nextButton,prevButton;
	private String[] months;
	
	/**
	 * MONTH and ALL are the values of MODE. SORT_DIALOG is the dialog id for onCreateDialog, and
	 * WORKOUT_DETAILS_CODE is the request code checked in onActivityResult.
	 */
	private static final int
	MONTH=0,
	ALL=1,
	SORT_DIALOG=0,
	WORKOUT_DETAILS_CODE=3;
	//view mode: MONTH or ALL
	private static int MODE=MONTH;	
	private MonthWorkoutsListAdapter listAdapter;	
	/**
	 * Static, so it is shared by every instance of this activity, and onCreate overwrites it each
	 * time.
	 */
	private static MonthYear CURRENT_MONTH=null;	
	/**
	 * Holds the list from the latest load; the sort dialog sorts this same list in place before
	 * handing it to the adapter.
	 */
	private List<Workout> workouts;
	
	/**
	 * The onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(safelySetContentView(R.layout.month_workouts)){
			Bundle extras = getIntent().getExtras();
			months=getResources().getStringArray(R.array.months);
			// The extra month is zero-based and MonthYear months run 1 to 12, so an extra of 0
			// becomes month 1 and later shows months[0]. The year falls back to the current year.
			CURRENT_MONTH=new MonthYear(extras.getInt("current_month")+1, extras.getInt("current_year",Calendar.getInstance().get(Calendar.YEAR)));
			//initialize UI elements
			numberOfWorkouts=(MonthViewDataOverall) findViewById(R.id.noOfWorkouts);
			distance=(MonthViewDataOverall) findViewById(R.id.distance);
			totalWorkoutTime=(MonthViewDataOverall) findViewById(R.id.totalWorkoutTime);
			calories=(MonthViewDataOverall) findViewById(R.id.calories);
			// A view missing from the layout surfaces here as a NullPointerException; the screen
			// then shows a toast and closes instead of half-working.
			try{			
				findViewById(R.id.monthTab).setOnClickListener(this);
				findViewById(R.id.allTab).setOnClickListener(this);
				findViewById(R.id.backBtn).setOnClickListener(this);
				findViewById(R.id.sortBtn).setOnClickListener(this);
				nextButton = findViewById(R.id.next_month);
				nextButton.setOnClickListener(this);
				prevButton=findViewById(R.id.prev_month);
				prevButton.setOnClickListener(this);			
				((TextView)findViewById(R.id.allTab)).setTextColor(Color.GRAY);
				mListView=(ListView) findViewById(R.id.workouts_list);
				mListView.setOnItemClickListener(this);			
				// MODE is static and may still be ALL from an earlier instance, so it is reset
				// before the first load.
				MODE = MONTH;
				onMonthChanged(CURRENT_MONTH);
			}catch(NullPointerException e){
				Toast.makeText(this, R.string.error_displaying_screen, Toast.LENGTH_LONG).show();
				Log.e("MonthWorkouts","Mysterious NullPointerException. View not loaded?",e);
				finish();
			}
		}
	}
	
	/**
	 * This method must be called when current month changes<br/>
	 * All the required data queries are invoked and UI elements are 
	 * initialized accordingly
	 */
	private void onMonthChanged(final MonthYear current_month) {			
		((TextView)findViewById(R.id.monthTab)).setText(months[CURRENT_MONTH.getMonth()-1]);
		Settings settings = Settings.getInstance();
		// A value of 0 labels distances in km and anything else in mi; only the unit label
		// changes, not the numbers.
		if(settings.getMetricDistance(this) == 0){
			((MonthViewDataOverall)findViewById(R.id.distance)).setUnit("km");
		}else{
			((MonthViewDataOverall)findViewById(R.id.distance)).setUnit("mi");
		}
		// Final so the list task can read them; they are only set in month mode and are ignored by
		// the ALL query.
		final Calendar
			cal1 = Calendar.getInstance(),
			cal2 = Calendar.getInstance();
		if(MODE==MONTH){
			if(numberOfWorkouts != null){				
				// The controller is refreshed first, and the totals are read only when that
				// succeeds. On false the previous totals stay on screen.
				new ResultRetrievalTask<Boolean>(){
					@Override
					public Boolean retrieveData(){
						try {
							//initialize or refresh QuarterViewController
							QuarterViewController.initializeOrRefresh(MonthWorkouts.this);
							return true;
						} catch (IllegalStateException e) {
							Log.e("MonthWorkouts","Could not initialize QuarterViewController",e);
						} catch (SQLiteException e) {
							Log.e("MonthWorkouts","Could not initialize QuarterViewController",e);
						}
						return false;
					}
					@Override
					public void onDataRetrieved(Boolean success){
						if(success){
							// A month with no entry gives null, which shows as zeros. Distance
							// 12.345 formats as "12.3" and calories 250.6 as "251".
							QuarterViewModel currentQvm = QuarterViewController.getQuarterViewModelList().get(current_month);
							numberOfWorkouts.setValue(Integer.toString(currentQvm != null ? currentQvm.numberOfWorkouts : 0));
							distance.setValue(String.format("%.1f", (float)(currentQvm != null ? currentQvm.distance : 0)));
							totalWorkoutTime.setValue(TimeDateUtils.intSecondsToTimeString((int)(currentQvm != null ? currentQvm.totalWorkoutTime : 0), false));
							calories.setValue(String.format("%.0f", (float)(currentQvm != null ? currentQvm.calories : 0)));
						}
					}					
				}.execute();
			}
			// cal1 becomes the first day of the month at 00:00:00.
			cal1.set(Calendar.MONTH, current_month.getMonth()-1);
			cal1.set(Calendar.YEAR, current_month.getYear());
			cal1.set(Calendar.DAY_OF_MONTH, 1);
			cal1.set(Calendar.HOUR_OF_DAY, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);
			MonthYear nextMonth = current_month.next();
			cal2.set(Calendar.MONTH, nextMonth.getMonth()-1);
			cal2.set(Calendar.YEAR, nextMonth.getYear());
			// Day 0 of the next month rolls back, under Calendar's default leniency, to the last
			// day of this month. For March 2024 the next month is April, and day 0 gives March 31
			// at 23:59:59.
			cal2.set(Calendar.DAY_OF_MONTH, 0);
			cal2.set(Calendar.HOUR_OF_DAY, 23);
			cal2.set(Calendar.MINUTE, 59);
			cal2.set(Calendar.SECOND, 59);	
			// The month arrows are shown only in month mode.
			if(prevButton != null){
				prevButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
			}
		}else{
			/* All workouts tab */
			if(numberOfWorkouts != null){
				// All-time totals come from whatever QuarterViewController currently holds; no
				// refresh is started in this branch.
				QuarterViewModel overall=QuarterViewController.getOverall();
				numberOfWorkouts.setValue(Integer.toString(overall.numberOfWorkouts));
				distance.setValue(String.format("%.1f", (float)(overall.distance)));
				totalWorkoutTime.setValue(TimeDateUtils.intSecondsToTimeString((int)(overall.totalWorkoutTime), false));
				calories.setValue(String.format("%.0f", (float)(overall.calories)));
			}
			if(prevButton!=null){
				prevButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
			}
		}		
		// The list loads in both modes. doInBackground reads the static MODE at the time it runs
		// rather than the passed argument.
		new AsyncTask<Integer,Void,List<Workout>>(){
			protected List<Workout> doInBackground(Integer... load) {//query the data using WorkoutsController static methods
				return MODE==MONTH ? WorkoutsController.getWorkoutsInMonth(cal1.getTimeInMillis(),cal2.getTimeInMillis(),MonthWorkouts.this) : WorkoutsController.getWorkouts(MonthWorkouts.this);
			}
			protected void onPostExecute(List<Workout> result){//initialize the list adapter and set it to the view
				// Each load replaces both the adapter and workouts, so a sort chosen earlier is
				// not reapplied.
				listAdapter=new MonthWorkoutsListAdapter(MonthWorkouts.this,workouts=result);
				if(mListView!=null)
					mListView.setAdapter(listAdapter);
			}
		}.execute(MODE);
	}
		
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.backBtn:
				finish();
				break;
			case R.id.monthTab:
				try{
				// Each tab restyles the background and the text colors, sets MODE and reloads. An
				// OutOfMemoryError, such as one from the background drawable, is logged and the
				// rest of that case is skipped.
				findViewById(R.id.workoutList).setBackgroundResource(R.drawable.month_months);
				((TextView)findViewById(R.id.monthTab)).setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.allTab)).setTextColor(Color.GRAY);
				MODE = MONTH;
				onMonthChanged(CURRENT_MONTH);				
				}catch(OutOfMemoryError e){
					Log.e("MonthWorkouts","Ran out of memory while clicking the month tab",e);
				}
				break;			
			case R.id.allTab:
				try{
				findViewById(R.id.workoutList).setBackgroundResource(R.drawable.month_all);
				((TextView)findViewById(R.id.allTab)).setTextColor(Color.WHITE);
				((TextView)findViewById(R.id.monthTab)).setTextColor(Color.GRAY);
				MODE = ALL;
				onMonthChanged(CURRENT_MONTH);
				}catch(OutOfMemoryError e){
					Log.e("MonthWorkouts","Ran out of memory while clicking the all tab",e);
				}
				break;
			case R.id.prev_month:
				// Stepping back is allowed only while the shown month is after the earliest month
				// the controller knows; otherwise a toast is shown.
				if(CURRENT_MONTH.compareTo(QuarterViewController.getMinimumMonth()) > 0){
					CURRENT_MONTH = CURRENT_MONTH.previous();
					onMonthChanged(CURRENT_MONTH);					
				}
				else{
					Toast.makeText(this, R.string.no_workouts_in_previous_month, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.next_month:
				// Stepping forward stops at the current calendar month.
				if(CURRENT_MONTH.compareTo(new MonthYear(Calendar.getInstance())) < 0){
					CURRENT_MONTH = CURRENT_MONTH.next();
					onMonthChanged(CURRENT_MONTH);				
				}
				else{
					
					Toast.makeText(this, R.string.no_workouts_in_next_month, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sortBtn:
				safelyShowDialog(SORT_DIALOG);
				break;
		}
	}
	
	/**
	 * {@inheritDoc} 
	 * <ul>
	 * <li><code>SORT_DIALOG</code>: dialog to choose sorting</li>
	 * </ul>
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id)
		{
			case SORT_DIALOG:
				dialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(R.array.sort_type, id, new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int key) {
						if(workouts != null && listAdapter != null){
							// key is the chosen option's index and drives both the comparator and
							// the adapter. Nothing happens until a list has loaded.
							Collections.sort(workouts,new WorkoutsController.WorkoutsComparator(key));
							listAdapter.sortBy(key,workouts);
						}
						dialog.dismiss();
					}
				})
				.setTitle(R.string.sortBy)
				.create();
			break;
			default:
				dialog=super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Once the user clicks on the workout item in the list		 
	 */
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent i=new Intent(this, WorkoutDetails.class);
		// pos indexes the adapter, and the workout's ID goes to the details screen as an int extra
		// "workoutId".
		i.putExtra("workoutId",(int)(listAdapter.getItem(pos)).getID());
		this.startActivityForResult(i, WORKOUT_DETAILS_CODE);
	}
		
	/**
	 * Callback received when a sub-activity quits
	 * Reloads the current view when the workout details screen returns result code 1
	 * @see Activity#onActivityResult(int requestCode, int resultCode, Intent data)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the details screen reloads the view for the same month and mode.
		if(requestCode == WORKOUT_DETAILS_CODE && resultCode == 1){
			onMonthChanged(CURRENT_MONTH);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the application back button 
	*/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes this screen directly; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		    handled = true;
		}
		if(!handled){
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
