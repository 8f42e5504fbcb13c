/*
 * Vertical menu over the types from ActivityType.getValues. It maps each visible slot to an
 * activity index around the current selection and decodes small icons for the neighbours on both
 * sides.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;

import com.lanmelin.model.ActivityType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple vertical activity menu
 */
public class SimpleVerticalMenu extends SimpleActivityMenuBase {

    private static final String TAG = "SimpleVerticalMenu";

    public SimpleVerticalMenu(Context context) {
        super(context, true);
        init(context);
    }

    public SimpleVerticalMenu(Context context, AttributeSet attrs) {
        super(context, attrs, true);
        init(context);
    }

    public SimpleVerticalMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, true);
        init(context);
    }

    private void init(@NotNull Context c) {
        setActivities(ActivityType.getValues(c));
    }

    @Override
    @Nullable
    protected ActivityType getTypeByVisibleItemIndex(int index) {
        // The middle slot shows the selection, and each slot away shifts the index by one. With 7
        // slots and selection 3, slot 5 gives 3 + 5 - 3 = 5 and slot 0 gives 0. Indexes outside
        // the list give null, so taps on empty slots are ignored.
        int i = getCurrentSelection() + index - getNumberOfItems() / 2;
        if (i >= 0 && i < getNumberOfActivities()) {
            return getActivityAt(i);
        }
        return null;
    }

    @Override
    protected void selectType(int index, boolean reinitializeIconArray) {
        super.selectType(index, reinitializeIconArray);
        try {
            // Skipped before the first measure, while the slot count is still 0.
            if (getNumberOfItems() > 0) {
                Context c = getContext();
                Resources res = c.getResources();
                // The middle slot has no small icon, hence n - 1 entries; when reused, every entry
                // is overwritten below.
                if (reinitializeIconArray || unselectedIcons == null || unselectedIcons.length != getNumberOfItems() - 1) {
                    unselectedIcons = new Bitmap[getNumberOfItems() - 1];
                }
                int halfwayPoint = getNumberOfItems() / 2;
                int currentSelection = getCurrentSelection();
                int nActivities = getNumberOfActivities();
                for (int i = 0; i < halfwayPoint; ++i) {
                    // Neighbours after the selection fill the indexes from halfwayPoint up, and
                    // those before it fill the indexes below. Missing neighbours stay null, which
                    // onDraw uses to hide an arrow. Example: selection 0 with 7 slots leaves
                    // indexes 0 to 2 null.
                    unselectedIcons[halfwayPoint + i] = currentSelection + 1 + i < nActivities ?
                            BitmapFactory.decodeResource(res, getActivityAt(currentSelection + 1 + i).getSmallIconResource(c)) : null;
                    unselectedIcons[halfwayPoint - 1 - i] = currentSelection - 1 - i >= 0 ?
                            BitmapFactory.decodeResource(res, getActivityAt(currentSelection - 1 - i).getSmallIconResource(c)) : null;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Could not load activity type icons", e);
        }
    }
}
