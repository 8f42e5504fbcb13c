/*
 * Builds a scrolling strip of activity icons and keeps one of them selected, while subclasses
 * supply the scroll geometry, margins, chaining rule and hit test. Construction inflates the menu
 * layout, picks a scroll step from the screen width, adds one icon per offered activity and starts
 * a 200 ms polling loop on a Handler. Each poll in run asks the subclass whether scrolling has
 * settled. Once it settles after a change, the icon inside the click area is marked, scrolled into
 * place and reported to the listener. Touches pause the loop, clicks and pleaseSelectTheType drive
 * it directly, and detaching from the window stops it.
 */
package com.lanmelin.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Module;
import com.lanmelin.model.Settings;

/**
 * View that represents simple scrolling menu of activities that provides API
 * for tracking which activity user wants to track
 */
public abstract class ScrollingMenuBase extends RelativeLayout implements OnClickListener, OnTouchListener, Runnable, ITypeSelector {
    /**
     * Polling interval in milliseconds; init, pleaseSelectTheType and run all reschedule run with
     * it.
     */
    private static final long DELAY = 200L;
    protected static final int EMPTY_MARGIN = 0;
    protected static final int SMALL_MARGIN = 5;
    protected static final int LARGE_MARGIN = 10;

    /**
     * Scroll distance per icon, chosen from the screen width in init.
     */
    protected int factor;
    /**
     * Scroll position of the first icon, filled in by the subclass in setOffset.
     */
    protected int offset;
    /**
     * Side length of the square hit area that subclasses test in isClicked.
     */
    protected int clickAreaSize;

    /**
     * Positions of the two pro-only types in the full enum; getAdjustedOrdinal uses them to shift
     * indices onto the shorter list.
     */
    private static final int MTB_INDEX = ActivityType.MTB.ordinal();
    private static final int ROAD_INDEX = ActivityType.ROADCYCLING.ordinal();
    /**
     * Template only: each icon gets a fresh copy, so no two children share one params instance.
     */
    private static final LayoutParams DEFAULT_PARAMS = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    protected FrameLayout scrollView;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while it is set, run does not
     * reschedule itself.
     */
    private boolean mouseDown;
    /**
     * Set after a poll where checkForChange returned false, so the next true poll triggers exactly
     * one selection.
     */
    private boolean hadChange;
    /**
     * Index into both activities and the container's children; a value out of range makes
     * getSelectedType fall back to the saved setting.
     */
    private int selectedIndex;
    private RelativeLayout container;
    private OnActivitySelectedListener listener;
    private TextView workoutLbl;
    /**
     * Same order as the icons in container, which is what lets one index address both.
     */
    private ActivityType[] activities;
    private boolean isValidModule;
    private Handler handler;


    protected ScrollingMenuBase(final Context context) {
        super(context);
        init();
    }

    protected ScrollingMenuBase(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected ScrollingMenuBase(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final Context context = getContext();
        // The layout editor always shows the full list.
        isValidModule = isInEditMode() || Module.isValid(3, context);
        final ViewGroup holder = (ViewGroup) getRootView();
        final ViewGroup containers = (ViewGroup) inflate(context, R.layout.scrolling_menu, holder);
        // The inflated layout's root is the first child of the returned group; its children are
        // moved straight into this view below.
        final RelativeLayout originalView = (RelativeLayout) containers.getChildAt(0);
        final int n = originalView.getChildCount();
        int height = 0;
        int width = 0;

        // Fixed 320 by 480 size for the editor preview.
        if (isInEditMode()) {
            height = 480;
            width = 320;
        } else {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            // Swapping the axes for 90 and 270 degree rotations makes width the display's extent
            // in its natural orientation, so a turned device still reports its upright width.
            if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180) {
                width = display.getWidth();
            } else {
                width = display.getHeight();
            }
            if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180) {
                height = display.getHeight();
            } else {
                height = display.getWidth();
            }
        }

        // Worked example: a width of 480 gives a step of 78 and a hit size of 90; any width not
        // listed gets 55 and 70.
        switch (width) {
            case 240:
                factor = 44;
                clickAreaSize = 50;
                break;
            case 480:
                factor = 78;
                clickAreaSize = 90;
                break;
            case 540:
                factor = 88;
                clickAreaSize = 90;
                break;
            default:
                factor = 55;
                clickAreaSize = 70;
                break;
        }
        // The first poll runs 200 ms after construction.
        handler = new Handler();
        handler.postDelayed(this, DELAY);
        workoutLbl = (TextView) originalView.findViewById(R.id.workoutLbl);

        // Without a valid module only the non-pro types are offered, and getAdjustedOrdinal maps
        // enum positions onto that list.
        activities = (isValidModule ? ActivityType.values() : ActivityType.nonProValues());

        // Walks from the last child down so removing a child does not shift the indices still to
        // be visited.
        for (int i = n - 1; i >= 0; i--) {
            // moving subviews into activity's layout
            final View view = originalView.getChildAt(i);
            switch (view.getId()) {
                case R.id.scrollView:
                    scrollView = (FrameLayout) view;
                    scrollView.setHorizontalScrollBarEnabled(false);
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setOnTouchListener(this);
                    container = (RelativeLayout) scrollView.getChildAt(0);

                    // adding icon views
                    int id = -1;
                    for (final ActivityType activity : activities) {
                        final CircleIconView iconView = new CircleIconView(context, activity);
                        final LayoutParams params = new LayoutParams((MarginLayoutParams) DEFAULT_PARAMS);
                        params.setMargins(getLeftMargin(), getTopMargin(), getRightMargin(), getBottomMargin());

                        if (id != -1) {
                            params.addRule(getEdgeRule(), id);
                        }
                        // The icon's id is the activity's value, which getItemIndex turns back
                        // into a type with fromInt and getItemId reproduces.
                        iconView.setId(activity.value());
                        iconView.setOnClickListener(this);
                        container.addView(iconView, params);
                        id = iconView.getId();
                    }
                    break;
            }
            // Every child is moved out of the inflated layout into this view, not only the scroll
            // view.
            originalView.removeView(view);
            addView(view);
            // Runs once per moved child, each time with the same arguments.
            setOffset(width, height);
        }
    }

    protected abstract void setOffset(final int width, final int height);

    /**
     * Turns an activity into its position in activities. With the full list that position is the
     * plain ordinal. Otherwise MTB and road cycling collapse to cycling, and the ordinal drops by
     * one for each of the two positions it reaches; the second test uses the already lowered
     * value. If MTB were at 5 and road at 6, ordinal 8 would become 7 and then 6.
     */
    protected int getAdjustedOrdinal(final ActivityType activity) {
        ActivityType type = activity;
        if (!isValidModule && (type == ActivityType.MTB || type == ActivityType.ROADCYCLING)) {
            type = ActivityType.CYCLING;
        }

        int ordinal = type.ordinal();
        if (!isValidModule) {
            if (ordinal >= MTB_INDEX) {
                ordinal--;
            }

            if (ordinal >= ROAD_INDEX) {
                ordinal--;
            }
        }
        return ordinal;
    }

    /**
     * Selects a type from code without notifying the listener. Polling is paused, the icon at the
     * adjusted index gets the selected state and zero margins, the other icons get normal margins
     * with the chain rebuilt, and then polling resumes.
     */
    public void pleaseSelectTheType(final ActivityType inActivityType) {
        handler.removeCallbacks(this);
        final int n = container.getChildCount();
        int id = -1;
        // If this index is past the last icon, no child ends up selected and getSelectedType falls
        // back to the saved type.
        selectedIndex = getAdjustedOrdinal(inActivityType);
        scrollToIndex(selectedIndex);
        for (int i = 0; i < n; i++) {
            final View v = container.getChildAt(i);
            v.setSelected(i == selectedIndex);
            final LayoutParams params = new LayoutParams((MarginLayoutParams) DEFAULT_PARAMS);
            if (i == selectedIndex) {
                // Zero margins on the selected icon give it the space that the margins of the
                // other icons take up.
                params.setMargins(EMPTY_MARGIN, EMPTY_MARGIN, EMPTY_MARGIN, EMPTY_MARGIN);
            } else {
                params.setMargins(getLeftMargin(), getTopMargin(), getRightMargin(), getBottomMargin());
            }
            if (id != -1) {
                params.addRule(getEdgeRule(), id);
            }
            id = v.getId();
            v.setLayoutParams(params);
        }
        scrollToIndex(selectedIndex);
        handler.postDelayed(this, DELAY);
    }

    protected abstract void scrollToIndex(final int index);

    /**
     * Because the listener receives getSelectedType, an index out of range reports the last saved
     * type.
     */
    private void selectIndex(final int index) {
        scrollToIndex(index);
        selectedIndex = index;
        if (listener != null) {
            listener.onActivitySelected(getSelectedType());
        }
    }

    protected abstract boolean checkForChange();

    /**
     * Only the first child for which isClicked holds gets selected, so overlapping hit areas still
     * give one selection. If no child matches, selectedIndex keeps its old value.
     */
    private void checkForSelection() {
        final int n = container.getChildCount();
        int id = -1;
        boolean hasSelection = false;
        for (int i = 0; i < n; i++) {
            final View v = container.getChildAt(i);
            final boolean selected = !hasSelection && isClicked(v);
            v.setSelected(selected);
            final LayoutParams params = new LayoutParams((MarginLayoutParams) DEFAULT_PARAMS);
            if (selected) {
                hasSelection = true;
                selectedIndex = i;
                params.setMargins(EMPTY_MARGIN, EMPTY_MARGIN, EMPTY_MARGIN, EMPTY_MARGIN);
            } else {
                params.setMargins(getLeftMargin(), getTopMargin(), getRightMargin(), getBottomMargin());
            }
            if (id != -1) {
                params.addRule(getEdgeRule(), id);
            }
            v.setLayoutParams(params);
            id = v.getId();
        }
    }

    public void setOnActivitySelectedListener(final OnActivitySelectedListener listener) {
        this.listener = listener;
    }

    public void setOnActivityLongClickedListener(final OnActivitySelectedListener listener) {
    }

    /**
     * Maps an icon back to its position through its id, the activity value set in init.
     */
    protected int getItemIndex(final View v) {
        return getAdjustedOrdinal(ActivityType.fromInt(v.getId()));

    }

    public ActivityType getSelectedType() {
        return (selectedIndex < 0 || selectedIndex >= activities.length)
                ? Settings.getInstance().getLastChoseWorkoutType(getContext())
                : activities[selectedIndex];
    }

    /**
     * ViewGroup.getChildAt returns null for an index outside its children, and onClick checks for
     * that.
     */
    private View getSelectedItem() {
        return container.getChildAt(selectedIndex);
    }

    /**
     * Gives the id that init assigned to the icon at this index; onClick uses it to chain a
     * deselected icon after its predecessor.
     */
    private int getItemId(final int index) {
        return activities[index].value();
    }

    /**
     * Reacts only to icon clicks. It resets the old selection to normal margins, chained after the
     * previous icon, scrolls to the clicked icon and calls run at once instead of waiting for the
     * next poll. Marking the icon as selected is left to run and checkForSelection once scrolling
     * settles.
     */
    public void onClick(final View v) {
        if (v instanceof CircleIconView) {
            handler.removeCallbacks(this);
            View sel = getSelectedItem();
            if (sel != null) {
                sel.setSelected(false);
                final LayoutParams params = new LayoutParams((MarginLayoutParams) DEFAULT_PARAMS);
                params.setMargins(getLeftMargin(), getTopMargin(), getRightMargin(), getBottomMargin());
                if (selectedIndex > 0) params.addRule(getEdgeRule(), getItemId(selectedIndex - 1));
                sel.setLayoutParams(params);
            }

            scrollToIndex(getItemIndex(v));
            run();
        }
    }

    protected abstract int getEdgeRule();

    protected abstract int getLeftMargin();

    protected abstract int getTopMargin();

    protected abstract int getRightMargin();

    protected abstract int getBottomMargin();

    /**
     * Returns false so the scroll view still handles the gesture. A press clears every selection
     * and pauses polling; a release or cancel resumes polling through run.
     */
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mouseDown = true;
                handler.removeCallbacks(this);
                unselectAll();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mouseDown = false;
                handler.removeCallbacks(this);
                run();
                break;
        }
        return false;
    }

    /**
     * Resets every icon to the unselected state with normal margins and rebuilds the chain of edge
     * rules.
     */
    private void unselectAll() {
        final int n = container.getChildCount();
        int id = -1;
        for (int i = 0; i < n; i++) {
            final View v = container.getChildAt(i);
            v.setSelected(false);
            final LayoutParams params = new LayoutParams((MarginLayoutParams) DEFAULT_PARAMS);
            params.setMargins(getLeftMargin(), getTopMargin(), getRightMargin(), getBottomMargin());
            if (id != -1) {
                params.addRule(getEdgeRule(), id);
            }
            v.setLayoutParams(params);
            id = v.getId();
        }
    }

    protected abstract boolean isClicked(final View view);

    /**
     * One polling step. A poll where checkForChange is false arms hadChange; the next poll where
     * it is true selects the icon in the click area, scrolls to it, notifies the listener and
     * disarms. Further true polls do nothing, so the listener fires once each time scrolling
     * settles. While the finger is down the loop is not reposted and the icons stay unselected.
     */
    public void run() {
        if (checkForChange()) {
            if (hadChange) {
                checkForSelection();
                selectIndex(selectedIndex);
                hadChange = false;
            }
        } else if (!hadChange) {
            hadChange = true;
        }

        if (mouseDown) {
            unselectAll();
        } else {
            handler.postDelayed(this, DELAY);
        }
    }

    @Override
    public void setWorkoutLblText(CharSequence text) {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The label is updated only in the natural rotation; calls made in other rotations are
        // dropped.
        if (display.getOrientation() == Surface.ROTATION_0 && workoutLbl != null) {
            workoutLbl.setText(text);
        }
    }

    @Override
    public void refresh(){}

    @Override
    protected void onDetachedFromWindow() {
        // Removes pending polls so the handler stops running this view after it leaves the window.
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        super.onDetachedFromWindow();
    }
}
