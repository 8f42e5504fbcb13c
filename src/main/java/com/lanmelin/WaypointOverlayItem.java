package com.lanmelin;

import android.content.Context;
import android.util.Log;

import com.google.android.maps.OverlayItem;
import com.lanmelin.model.Waypoint;

import java.io.IOException;

public class WaypointOverlayItem extends OverlayItem
{
	private OnTapListener tapListener;
	
	public WaypointOverlayItem(Waypoint waypoint, Context c)
	{
		// The waypoint name becomes the item title and its description the snippet.
		super(waypoint.getPoint(), waypoint.name, waypoint.description);
		try
		{
			// If the icon cannot be read, the failure is logged and the item keeps no marker, so
			// the overlay's default icon is used.
			setMarker(waypoint.getImage(c));
		}
		catch(IOException e)
		{
			Log.e("Waypoint overlay item", "Failed to get icon", e);
		}
	}
	
	public void setOnTapListener(OnTapListener tapListener)
	{
		this.tapListener = tapListener;
	}
	
	/**
	 * WaypointOverlay uses this to decide whether the item handles its own taps.
	 */
	public boolean hasListener()
	{
		return tapListener != null;
	}
	
	/**
	 * Broadcast a tap event, if we have a listener.
	 * 
	 * @return <code>true</code> if the listener was called, and <code>false</code> if no listener
	 */
	public boolean tapEvent()
	{
		final boolean called;
		if(tapListener != null)
		{
			tapListener.onTap(this);
			called = true;
		}
		else
		{
			Log.w("Waypoint overlay item", "Called tapEvent() without a listener");
			called = false;
		}
		return called;
	}
}
