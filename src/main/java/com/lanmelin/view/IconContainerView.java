/*
 * Adds one ImageView per activity type, using the type's small icon resource as its image, and
 * stops once three icons are shown. addActivites, in both forms, feeds each element to addActivity
 * in order. removeAllViews resets the count so the row can be filled again.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galberia.model.IActivityType;

/**
 * Row of small activity icons, holding at most three of them
 *
 */
public class IconContainerView extends LinearLayout {

	/**
	 * Keeps track of the number of icons inflated, we set a maximum of 3
	 */
	private int count = 0;
	
	public IconContainerView(Context context) {
		super(context);
	}
	
	public IconContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void addActivity(IActivityType activity) {
		final Context context = getContext();
		final ImageView icon;
		
		// count + 1 < 4 holds only for count 0 to 2, so any fourth or later call is ignored
		// without notice; for example, five activities give three icons.
		if(count + 1 < 4) {
			icon = new ImageView(context);
			try {
				icon.setImageResource(activity.getSmallIconResource(context));
				addView(icon);
				
				++ count;
			} catch (OutOfMemoryError e) {
				// If loading the image runs out of memory, the icon is not added and count is not
				// raised, so a later activity can still take that slot.
				Log.e("IconContainerView", "Could not add icon container view image", e);
			}
		}
	}

	public void addActivites(IActivityType... activities) {
		for (IActivityType activity : activities) {
			addActivity(activity);
		}
	}
	
	public void addActivites(Iterable<IActivityType> activities) {
		for (IActivityType activity : activities) {
			addActivity(activity);
		}
	}
	
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		count = 0;
	}
}
