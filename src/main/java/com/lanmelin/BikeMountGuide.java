/*
 * Shows the bike mount guide layout and has no other behavior.
 */
package com.lanmelin;

import android.os.Bundle;

public class BikeMountGuide extends SportyPalActivity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if( !safelySetContentView(R.layout.bike_mount_guide) )
			return;
	}
}
