/*
 * Web activity showing the help blog. The base URL gets the optional KEY_BLOG_POST extra appended,
 * no cookie is sent, and back is handled in onKey rather than through closeOnBack.
 */
package com.lanmelin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class HelpBlogPage extends SportyPalWebActivity implements View.OnKeyListener {
	
	public static final String KEY_BLOG_POST = "post_address";

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Back finishes the activity and is consumed; every other key is passed to onKeyDown.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected String getBaseUrl() {
		String base = "http://helpblog.example/";
		final Bundle extras = getIntent().getExtras();
		if(extras != null) {
			final String page = extras.getString(KEY_BLOG_POST);
			if(page != null) {
				base += page;
			}
		}
		return base;
	}
	
	@Override
	protected boolean includeCookie() {
		return false;
	}
	
	@Override
	protected boolean closeOnBack() {
		return false;
	}
	
}
