package com.lanmelin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanmelin.controllers.Version;

/**
 * Shows the splash for 2 seconds, or until tapped, then opens LanmeLin and finishes. run() is
 * the only way out.
 */
public class SplashScreen extends SportyPalActivity implements Runnable {
    private static final String TAG = "SplashScreen";

	private final Handler hand = new Handler();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        if (safelySetContentView(R.layout.welcome)) {
        	final View root = findViewById(R.id.layout);
        	if (root != null) {
        		root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing the pending callback first stops the delayed run() from opening
						// the next screen a second time.
						hand.removeCallbacks(SplashScreen.this);
						run();
					}
				});
        		try {
		        	root.setBackgroundResource(com.lanmelin.model.Module.isValid(3, this) ?
		        			R.drawable.sporty_pal_pro_splash :
		        			R.drawable.splash);
        		} catch (OutOfMemoryError ex) {
            		Log.e(TAG, "Not enough memory to show splash screen", ex);
            		run();
            		return;
            	}
        	} else {
        		Log.w(TAG, "Root view is missing (how is this possible?)");
        	}
        	
	        hand.postDelayed(this, 2000);
	        
	        final TextView version = (TextView)findViewById(R.id.version);
	        version.setText(Version.getCurrent(this));
        } else {
        	// safelySetContentView() finished the activity
        	// do a reality check - if the activity was finished,
        	// startActivity should not do anything anyway, but then again...
        	run();
        }
    }

	@Override
	public void run() {
        startActivity(new Intent(getBaseContext(), LanmeLin.class));
        
        finish();
	}
	
	@Override
	public void finish() {
		// Cancels any pending delayed run() so a finished splash can't launch the next screen
		// later.
		hand.removeCallbacks(this);
		super.finish();
	}
}
