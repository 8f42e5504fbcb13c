/*
 * Base tab activity whose helper inflates a layout; if inflation fails or memory runs out, it
 * reports the error through ViewUtils, finishes the activity and returns false.
 */
package com.lanmelin.tabs;

import android.app.TabActivity;
import android.view.InflateException;

import com.lanmelin.util.ViewUtils;

public class SportyPalTabActivity extends TabActivity {

	protected boolean safelySetContentView(int layoutResID) {
		try {
			setContentView(layoutResID);
			return true;
		} catch(InflateException ex) {
			ViewUtils.handleContentViewException(this, ex);
		} catch(OutOfMemoryError ex) {
			ViewUtils.handleContentViewException(ex);
		}
		finish();
		return false;
	}
}
