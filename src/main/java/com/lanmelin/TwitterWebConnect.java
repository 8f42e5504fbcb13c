/*
 * Web screen for the portal's Twitter connection page. Finishing always reports RESULT_OK, and the
 * Back key finishes it.
 */
package com.lanmelin;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public class TwitterWebConnect extends SportyPalWebActivity implements View.OnKeyListener
{
	
	@Override
	protected String getBaseUrl()
	{
		return "http://fitnessportal.example/Mobile/ConnectTwitter";
	}
	
	@Override
	public void finish()
	{
		setResult(Activity.RESULT_OK);
		super.finish();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Back closes this activity
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		// Other keys go to the default key handling.
		return super.onKeyDown(keyCode, event);
	}
}
