/*
 * Shows a heart-rate breakdown chart for the selected workout, built from its location points and
 * its average heart rate. Tapping anywhere on the root view closes the screen.
 */
package com.lanmelin;

import android.os.Bundle;
import android.view.View;

import com.lanmelin.model.SelectedWorkout;
import com.lanmelin.model.Workout;
import com.lanmelin.view.HRMBreakdownChart;

public class HeartRatePie extends SportyPalActivity {
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if( !safelySetContentView(R.layout.hr_pie) )
			return;

		Workout workout = (Workout) SelectedWorkout.getInstance().workout;
		((HRMBreakdownChart) findViewById( R.id.pie ))
			.setPositionValues( workout.locations, workout.getAverageHeartrate( this ));

		findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
