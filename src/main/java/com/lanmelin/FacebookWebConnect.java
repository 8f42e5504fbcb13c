/*
 * Loads the Facebook connect page returned by getBaseUrl in a web screen. As a key listener, Back
 * finishes the screen and every other key goes to onKeyDown.
 */
package com.lanmelin;

import android.view.KeyEvent;
import android.view.View;

public class FacebookWebConnect extends SportyPalWebActivity
	implements View.OnKeyListener {

	@Override
	public boolean onKey( View v, int keyCode, KeyEvent event ) {
		boolean retv = false;
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			retv = true;
		} else {
			retv = super.onKeyDown( keyCode, event );
		}
		return retv;
	}

	@Override
	protected String getBaseUrl() {
		return "http://app.example/Mobile/ConnectFB";
	}
}
