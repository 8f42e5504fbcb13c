/*
 * Map overlay of waypoint markers. Items are kept in a list that the overlay's drawing reads
 * through size and createItem, and a tap goes to the item's own listener, then the overlay-wide
 * listener, then a dialog showing the title and snippet.
 */
package com.lanmelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class WaypointOverlay extends ItemizedOverlay<WaypointOverlayItem>
{
	private final ArrayList<WaypointOverlayItem> mOverlays = new ArrayList<WaypointOverlayItem>();
	
	private final Activity mContext;
	private OnTapListener itemTapListener;
	
	private final OnTapListener DEFAULT_TAP_ACTION = new OnTapListener()
	{
		public void onTap(OverlayItem item)
		{
			new AlertDialog.Builder(mContext).setTitle(item.getTitle()).setMessage(item.getSnippet()).show();
		}
	};

	public WaypointOverlay(Activity c)
	{
		super(boundCenterBottom(c.getResources().getDrawable(R.drawable.default_waypoint_icon)));
		mContext = c;
		populate();
	}

	public void addOverlay(WaypointOverlayItem overlay)
	{
		mOverlays.add(overlay);
		// Resetting focus and calling populate after each add keeps the drawn items in step with
		// the list.
		setLastFocusedIndex(-1);
		populate();
	}

	public void setOnItemTapListener(OnTapListener listener)
	{
		itemTapListener = listener;
	}

	@Override
	protected WaypointOverlayItem createItem(int i)
	{
		WaypointOverlayItem item = mOverlays.get(i);

		// Custom markers are anchored at their bottom center, like the default icon; items without
		// one use the default icon.
		Drawable marker = item.getMarker(0);
		if(marker != null) item.setMarker(boundCenterBottom(marker));
		
		return item;
	}

	@Override
	public int size()
	{
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index)
	{
		WaypointOverlayItem item = mOverlays.get(index);
		if(item.hasListener())
		{
			item.tapEvent();
		}
		else if(itemTapListener != null)
		{	
			itemTapListener.onTap(item);
		}
		else
		{
			DEFAULT_TAP_ACTION.onTap(item);
		}
		// Returning true marks every tap on an item as handled.
		return true;
	}
}
