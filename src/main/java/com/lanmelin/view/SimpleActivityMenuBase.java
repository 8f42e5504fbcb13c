/*
 * Custom view that lays out an odd number of square slots along one axis and draws icons and
 * arrows into them. The selected activity type sits in a large centre slot, with pairs of smaller
 * slots going outward. onMeasure computes the slot count and rectangles, then calls selectType to
 * load the centre icon and let subclasses fill unselectedIcons; onDraw paints from those arrays. A
 * touch maps to a slot, the subclass names the type shown there, the click or long-click listener
 * is told, and the view recentres on that type. setActivities must run before measuring or
 * selecting.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanmelin.R;
import com.lanmelin.model.ActivityType;
import com.lanmelin.util.ViewUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A basic activity type menu that shows the selected type in the middle
 * and the neighbouring types on both sides of it
 */
public abstract class SimpleActivityMenuBase extends View implements ITypeSelector {

    private static final String TAG = "SimpleActivityMenuBase";

    private int width, height;
    private ActivityType[] activities;
    private Bitmap unselectedBackground;
    private Bitmap selectedBackground;
    private Bitmap upArrow;
    private Bitmap downArrow;
    private Bitmap selectedIcon;
    /**
     * Filled by subclasses. For n slots it holds n-1 icons: index n/2+i is drawn in slot
     * middleItem+1+i, and index n/2-1-i in slot middleItem-1-i. A null entry means there is no
     * activity for that slot.
     */
    protected Bitmap[] unselectedIcons;
    private OnActivitySelectedListener longClickListener;
    private OnActivitySelectedListener clickListener;
    /**
     * Cross-axis offset of both arrows: the centre of the last slot in x for a vertical menu and
     * in y for a horizontal one.
     */
    private float arrowPosition;
    private Paint paint;
    private int numberOfItems;
    /**
     * Leading coordinate of each slot along the axis. Indices below middleItem lie further down or
     * right, and indices above it lie further up or left.
     */
    private float[] itemEdges;
    private RectF[] itemRectangles;
    private int middleItem;
    /**
     * Index into activities rather than into the slots.
     */
    private int currentSelection = 3;
    private boolean verticalOrientation;

    protected SimpleActivityMenuBase(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        init(context, vertical);
    }

    protected SimpleActivityMenuBase(Context context, AttributeSet attrs, int defStyle, boolean vertical) {
        super(context, attrs, defStyle);
        init(context, vertical);
    }

    protected SimpleActivityMenuBase(Context context, boolean vertical) {
        super(context);
        init(context, vertical);
    }

    private void init(@NotNull Context c, boolean verticalOrientation) {
        Resources res = c.getResources();
        selectedBackground = BitmapFactory.decodeResource(res, R.drawable.bigbutton);
        unselectedBackground = BitmapFactory.decodeResource(res, R.drawable.standartbutton);
        downArrow = BitmapFactory.decodeResource(res, R.drawable.strelka_rotacija_vezbi_reverse);
        upArrow = BitmapFactory.decodeResource(res, R.drawable.strelka_rotacija_vezbi);
        this.verticalOrientation = verticalOrientation;
        setBackgroundResource(R.drawable.mainmanubackground);
        setOnTouchListener(new OnTouchListener() {
            // Slot hit by the last ACTION_DOWN, or -1. It is kept between events so that ACTION_UP
            // acts only on a release inside the same slot.
            private int clickedOn = -1;
            private long timeOfClick;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (itemRectangles != null)
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on a hit keeps the rest of the gesture for this
                            // listener.
                            for (int i = itemRectangles.length - 1; i >= 0; --i) {
                                if (itemRectangles[i].contains(motionEvent.getX(), motionEvent.getY())) {
                                    clickedOn = i;
                                    timeOfClick = System.currentTimeMillis();
                                    return true;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (clickedOn >= 0 && itemRectangles[clickedOn].contains(motionEvent.getX(), motionEvent.getY())) {
                                ActivityType type = getTypeByVisibleItemIndex(clickedOn);
                                if (type != null) {
                                    // A press counts as long when it was held for at least the
                                    // system long-press timeout, measured at release. Either way
                                    // the tapped type is then centred.
                                    if (System.currentTimeMillis() - timeOfClick >= ViewConfiguration.getLongPressTimeout()) {
                                        if (longClickListener != null) {
                                            longClickListener.onActivitySelected(type);
                                        }
                                    } else if (clickListener != null) {
                                        clickListener.onActivitySelected(type);
                                    }
                                    try {
                                        pleaseSelectTheType(type);
                                    } catch (OutOfMemoryError e) {
                                        Log.e(TAG, "Not enough memory select the activity type", e);
                                    }
                                    clickedOn = -1;
                                    return true;
                                }
                            }
                            // A release outside the pressed slot, or on an empty slot, cancels
                            // without any selection.
                            clickedOn = -1;
                            return false;
                    }
                else {
                    Log.e(TAG, "Item rectangles have not been set up");
                }

                // Reached by an ACTION_DOWN outside every slot and by every action other than down
                // and up.
                return false;
            }
        });
    }

    /**
     * @param index index of the visible item
     * @return {@link com.lanmelin.model.ActivityType} shown at that item or null
     */
    @Nullable
    protected abstract ActivityType getTypeByVisibleItemIndex(int index);

    /**
     * Records the index before decoding, so a failed decode changes currentSelection but keeps the
     * previous selectedIcon. The flag is unused here; subclasses use it to decide whether to
     * reallocate unselectedIcons.
     */
    protected void selectType(int index, boolean reinitializeIconArray) {
        try {
            Resources resources = getContext().getResources();
            currentSelection = index;
            selectedIcon = BitmapFactory.decodeResource(resources, activities[index].getLargeIconResource(getContext()));
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Could not load activity type icons", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        float padding = ViewUtils.calculateDIPSize(10.f, getContext());
        float edgePad = ViewUtils.calculateDIPSize(5.f, getContext());
        int selectedSize = selectedBackground.getHeight();
        int unselectedSize = unselectedBackground.getHeight();
        float decrement = 2.f * (unselectedSize + padding);
        float remaining = (verticalOrientation ? height : width) - selectedSize - 2.f * padding;
        // Starts with the large slot and adds a pair of small slots while any space remains.
        // Example with sizes 120 and 80, padding 10 and height 600: decrement is 180 and remaining
        // runs 460, 280, 100, -80, which gives 7 slots.
        numberOfItems = 1;
        while (remaining >= 0) {
            numberOfItems += 2;
            remaining -= decrement;
        }
        if (itemEdges == null || itemEdges.length != numberOfItems) {
            itemEdges = new float[numberOfItems];
            itemRectangles = new RectF[numberOfItems];
        }

        // numberOfItems is always odd, so the middle index splits the other slots evenly: 7 gives
        // 3.
        middleItem = numberOfItems / 2;

        if (verticalOrientation) {
            // Centres the large slot, so the example's edge is 300 - 60 = 240. Its rectangle is
            // inset by edgePad across the axis, while small slots use padding.
            itemEdges[middleItem] = height / 2.f - selectedSize / 2.f;
            itemRectangles[middleItem] = new RectF(edgePad, itemEdges[middleItem], selectedSize + edgePad, itemEdges[middleItem] + selectedSize);
        } else {
            itemEdges[middleItem] = width / 2.f - selectedSize / 2.f;
            itemRectangles[middleItem] = new RectF(itemEdges[middleItem], edgePad, itemEdges[middleItem] + selectedSize, selectedSize + edgePad);
        }

        // The neighbours sit past the far side and before the near side of the large slot: 240 +
        // 120 + 10 = 370, and 240 - 80 - 10 = 150.
        if (middleItem > 0) {
            itemEdges[middleItem - 1] = itemEdges[middleItem] + selectedSize + padding;
        }
        if (middleItem < numberOfItems - 1) {
            itemEdges[middleItem + 1] = itemEdges[middleItem] - unselectedSize - padding;
        }

        // Steps outward by unselectedSize + padding to give 460 and 550 on one side and 60 and -30
        // on the other, so the outermost slot can start outside the view.
        for (int i = middleItem - 2, j = middleItem + 2; i >= 0 && j < numberOfItems; --i, ++j) {
            itemEdges[i] = itemEdges[i + 1] + unselectedSize + padding;
            itemEdges[j] = itemEdges[j - 1] - unselectedSize - padding;
        }

        if (verticalOrientation) {
            for (int i = 0; i < numberOfItems; ++i) {
                if (i != middleItem) {
                    itemRectangles[i] = new RectF(padding, itemEdges[i], unselectedSize + padding, itemEdges[i] + unselectedSize);
                }
            }
            arrowPosition = itemRectangles[numberOfItems - 1].left + itemRectangles[numberOfItems - 1].width() / 2.f;
        } else {
            for (int i = 0; i < numberOfItems; ++i) {
                if (i != middleItem) {
                    itemRectangles[i] = new RectF(itemEdges[i], padding, itemEdges[i] + unselectedSize, unselectedSize + padding);
                }
            }
            arrowPosition = itemRectangles[numberOfItems - 1].top + itemRectangles[numberOfItems - 1].height() / 2.f;
        }
        // Passes true so that subclasses rebuild their icon array for the new slot count.
        selectType(currentSelection, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        RectF r = itemRectangles[middleItem];
        if (r != null) {
            if (selectedBackground != null) {
                try {
                    canvas.drawBitmap(selectedBackground, null, r, paint);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Could not draw background", e);
                }
            } else {
                Log.e(TAG, "Trying to draw but selectedBackground is not initialized");
            }
            // Icons are centred at their natural size, while backgrounds are scaled to fill the
            // slot rectangle.
            canvas.drawBitmap(selectedIcon, r.left + (r.width() - selectedIcon.getWidth()) / 2.f, r.top + (r.height() - selectedIcon.getHeight()) / 2.f, paint);
            boolean drawUpArrow = true;
            boolean drawDownArrow = true;
            // Walks outward in pairs: slots above or left of the middle show the types after the
            // selection, and slots below or right show the types before it.
            int halfwayPoint = numberOfItems / 2;
            for (int i = 0; i < halfwayPoint; ++i) {
                Bitmap icon = unselectedIcons[halfwayPoint + i];
                if (icon != null) {
                    RectF unr = itemRectangles[middleItem + 1 + i];
                    canvas.drawBitmap(unselectedBackground, null, unr, paint);
                    canvas.drawBitmap(icon, unr.left + (unr.width() - icon.getWidth()) / 2.f, unr.top + (unr.height() - icon.getHeight()) / 2.f, paint);
                } else {
                    // Any empty slot after the selection hides the up arrow, and any empty slot
                    // before it hides the down arrow.
                    drawUpArrow = false;
                }
                Bitmap uIcon = unselectedIcons[halfwayPoint - 1 - i];
                if (uIcon != null) {
                    RectF unr = itemRectangles[middleItem - 1 - i];
                    canvas.drawBitmap(unselectedBackground, null, unr, paint);
                    canvas.drawBitmap(uIcon, unr.left + (unr.width() - uIcon.getWidth()) / 2.f, unr.top + (unr.height() - uIcon.getHeight()) / 2.f, paint);
                } else {
                    drawDownArrow = false;
                }
            }
            if (verticalOrientation) {
                if (drawUpArrow) {
                    canvas.drawBitmap(upArrow, arrowPosition, 0, paint);
                }
                if (drawDownArrow) {
                    canvas.drawBitmap(downArrow, arrowPosition, height - downArrow.getHeight(), paint);
                }
            } else {
                if (drawUpArrow) {
                    canvas.drawBitmap(upArrow, 0, arrowPosition, paint);
                }
                if (drawDownArrow) {
                    canvas.drawBitmap(downArrow, width - downArrow.getWidth(), arrowPosition, paint);
                }
            }
        } else {
            Log.e(TAG, "Trying to draw but rectangles aren't initialized yet or just " + middleItem);
        }
    }

    @Override
    public void pleaseSelectTheType(ActivityType type) {
        // Matches by reference, scanning from the end. It passes false so that a subclass can keep
        // its icon array, and an unknown type only logs a warning.
        for (int i = activities.length - 1; i >= 0; --i) {
            if (type == activities[i]) {
                selectType(i, false);
                refresh();
                return;
            }
        }
        Log.w(TAG, "Tried to select missing activity type " + type);
    }

    @Override
    public void setOnActivitySelectedListener(OnActivitySelectedListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void setOnActivityLongClickedListener(OnActivitySelectedListener listener) {
        longClickListener = listener;
    }

    @Override
    public ActivityType getSelectedType() {
        return activities[currentSelection];
    }

    @Override
    public void setWorkoutLblText(CharSequence s) {

    }

    @Override
    public void refresh() {
        invalidate();
    }

    protected void setActivities(@NotNull ActivityType[] activityTypes) {
        activities = activityTypes;
    }

    protected ActivityType getActivityAt(int index) {
        return activities[index];
    }

    protected int getNumberOfItems() {
        return numberOfItems;
    }

    protected int getCurrentSelection() {
        return currentSelection;
    }

    protected int getNumberOfActivities() {
        return activities.length;
    }

}
