/*
 * Callback that receives the map overlay item the user tapped.
 */
package com.lanmelin;

import com.google.android.maps.OverlayItem;

public interface OnTapListener {
	public void onTap(OverlayItem i);
}
