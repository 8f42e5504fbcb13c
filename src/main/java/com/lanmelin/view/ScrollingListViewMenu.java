/*
 * A vertical list of circle icons that snaps the item nearest its midpoint into the middle and
 * widens it. While the user scrolls, MyOnScrollListener looks for the child covering the list's
 * midpoint and records its position as setOnScrollEnd. When scrolling goes idle, it snaps that
 * position to the middle and widens it to 85 dip, and the other visible items shrink to 45 dip.
 * getView applies the same two widths, based on the list's manual selection. pleaseSelectTheType
 * drives the same path by setting the target and calling the idle handler directly.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanmelin.R;
import com.lanmelin.controllers.ActivityAdapter;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Module;
import com.lanmelin.util.ViewUtils;

import org.jetbrains.annotations.NotNull;

public class ScrollingListViewMenu extends RelativeLayout implements ITypeSelector {

    private ManuallySelectableListView listView;

    private LVActivityAdapter adapter;

    /**
     * One instance is kept so that pleaseSelectTheType can call its methods directly.
     */
    private final MyOnScrollListener onScrollListener = new MyOnScrollListener();

    private OnActivitySelectedListener listener;
    private OnActivitySelectedListener longClickListener;

    public ScrollingListViewMenu(Context context) {
        super(context);
        init(context);
    }

    public ScrollingListViewMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollingListViewMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // As in the gallery menu, the root is this view while it has no parent, so child 0 is the
        // inflated layout.
        ViewGroup v = (ViewGroup)inflate(context, R.layout.scrolling_menu_listview, (ViewGroup)getRootView());
        View originalView = v.getChildAt(0);

        listView = (ManuallySelectableListView)originalView.findViewById(R.id.listView);

        if (isInEditMode()) {
            adapter = new LVActivityAdapter(ActivityType.values());
        } else {
            adapter = new LVActivityAdapter(Module.isValid(3, context) ? ActivityType.values() : ActivityType.nonProValues());
        }
        listView.setAdapter(adapter);
        listView.setDrawingCacheEnabled(false);

        listView.setOnScrollListener(onScrollListener);

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Redraw first so item sizes follow the new selection before the listener reads
                // it.
                refresh();
                if (listener != null) {
                    listener.onActivitySelected(getSelectedType());
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (longClickListener != null) {
                    longClickListener.onActivitySelected(getSelectedType());
                }
                return false;
            }
        });

    }

    @Override
    public void pleaseSelectTheType(ActivityType type) {
        int idx = adapter.getIndex(type);

        listView.setSelection(idx);
        // The target is recorded first, because the idle handler snaps to whatever setOnScrollEnd
        // holds.
        onScrollListener.setIfApplicable(idx);
        // Simulates the end of a scroll, so the snap and the resizing happen at once without
        // waiting for a real scroll to stop.
        onScrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        refresh();
    }

    public void setOnActivitySelectedListener(OnActivitySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnActivityLongClickedListener(OnActivitySelectedListener listener) {
        longClickListener = listener;
    }

    public ActivityType getSelectedType() {
        // Reads the list's manual selection, not the AdapterView selection, so it matches the item
        // that getView widens.
        return adapter.getItem(listView.getManualSelection());
    }

    @Override
    public void setWorkoutLblText(CharSequence s) {
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Resizes one row container and its first child, which is the icon: 85 dip wide when selected,
     * 45 dip otherwise, with wrapped height in both cases. These widths must stay in step with
     * getView, which sets them again whenever rows are rebound.
     */
    private void setViewSelectionState(ViewGroup v, boolean selected) {
        View inner = v.getChildAt(0);
        if (selected) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    Math.round(ViewUtils.calculateDIPSize(85, getContext())),
                    AbsListView.LayoutParams.WRAP_CONTENT);
            // The inner params copy the same width and height so the icon fills the frame.
            FrameLayout.LayoutParams paramsInner = new FrameLayout.LayoutParams(params);

            inner.setSelected(true);
            v.setLayoutParams(params);
            inner.setLayoutParams(paramsInner);
        } else {
            inner.setSelected(false);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    Math.round(ViewUtils.calculateDIPSize(45, getContext())),
                    AbsListView.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams paramsInner = new FrameLayout.LayoutParams(params);
            v.setLayoutParams(params);
            inner.setLayoutParams(paramsInner);
        }
    }

    private class MyOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * Null until the first onScroll, so the first scroll always runs the midpoint search.
         */
        private Integer lastFirstVisible;
        /**
         * scrollingEnabled is cleared by setIfApplicable whenever the target changes and is set
         * again on idle; while it is clear, onScroll skips the midpoint search.
         */
        private boolean 
                scrollingEnabled = true, internalEnabled = true, 
                veryInternalEnabled = true;
        /**
         * The position to snap to when scrolling stops; it is -1 until a target is chosen.
         */
        private int setOnScrollEnd = -1;

        public void onScrollStateChanged(AbsListView absListView, int i) {
            // Only the idle state is handled; flinging and touch scrolling are ignored here.
            if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (!scrollingEnabled) {
                    scrollingEnabled = true;
                }
                if (internalEnabled && !veryInternalEnabled) {
                    veryInternalEnabled = true;
                }

                // Scrolling has stopped: snap the chosen item towards the middle of the list
                listView.setSelectionFromTop(setOnScrollEnd, listView.getMeasuredHeight() / 2 - Math.round(ViewUtils.calculateDIPSize(50, getContext())));

                // The snap puts the target's top 50 dip above half the list height. For example,
                // a height of 600 px and 50 dip of 100 px place it 200 px below the list's top.
                int firstVisible = listView.getFirstVisiblePosition();
                int lastVisible = listView.getLastVisiblePosition();

                // Children are indexed from the first visible position, so with firstVisible 4,
                // child 0 is position 4.
                for (int j = firstVisible;
                     j <= lastVisible;
                     j++) {
                    ViewGroup vg = (ViewGroup)listView.getChildAt(j - firstVisible);
                    if (vg != null) {
                        // Only the snap target gets the wide layout; every other visible row is
                        // shrunk.
                        setViewSelectionState(vg, j == setOnScrollEnd);
                    }
                }

                // Rebinding through the adapter applies the same sizes to rows that were not
                // visible.
                refresh();
            }
        }

        public void onScroll(AbsListView absListView, int firstVisible, int visibleItems, int i2) {
            if (veryInternalEnabled && scrollingEnabled) {
                // The search runs only when the first visible position changes; firstVisible is an
                // int, so the Integer is unboxed and compared by value.
                if (lastFirstVisible == null || lastFirstVisible != firstVisible) {
                    lastFirstVisible = firstVisible;

                    int listMidPoint = listView.getMeasuredHeight() / 2;

                    // minTop holds the smallest view midpoint found, which belongs to the topmost
                    // visible view.
                    int minTop = Integer.MAX_VALUE,
                            minTopIndex = -1;

                    boolean unSelected = true;

                    // Select the visible view covering the list midpoint; otherwise remember the view with the smallest midpoint
                    for (int j = 0; j < visibleItems && unSelected; j++) {
                        View v = listView.getChildAt(j);

                        // For example, with a midpoint of 300 px, a view spanning 250 to 340
                        // covers it and is chosen.
                        if (v.getTop() <= listMidPoint && v.getBottom() >= listMidPoint) {
                            // Child index plus firstVisible gives the adapter position.
                            setIfApplicable(j + firstVisible);
                            ((ViewGroup)v).getChildAt(0).setSelected(true);
                            unSelected = false;
                        } else {
                            int viewMidPoint = v.getTop() + v.getMeasuredHeight() / 2;
                            if (viewMidPoint < minTop) {
                                minTop = viewMidPoint;
                                minTopIndex = j;
                            }
                        }
                    }
                    // Used when no view covers the midpoint, such as when it falls in the first
                    // row's top padding. If no children were visited, minTopIndex stays -1,
                    // getChildAt returns null and a warning is logged.
                    if (unSelected) {
                        setIfApplicable(minTopIndex + firstVisible);

                        ViewGroup container = (ViewGroup)listView.getChildAt(minTopIndex);
                        if (container != null) {
                            View selectedView = container.getChildAt(0);
                            if (selectedView != null) {
                                selectedView.setSelected(true);
                            } else {
                                Log.w("ScrollingListViewMenu", "No CircleIconView in container");
                            }
                        } else {
                            Log.w("ScrollingListViewMenu", "No selected view at " + minTopIndex);
                        }
                    }
                }
            }
        }

        /**
         * Records a new target; a repeated value is a no-op and leaves scrolling enabled.
         */
        private void setIfApplicable(int val) {
            if (setOnScrollEnd != val) {
                scrollingEnabled = false;
                setOnScrollEnd = val;
            }
        }
    }

    private class LVActivityAdapter extends ActivityAdapter {

        public LVActivityAdapter(@NotNull ActivityType[] values) {
            super(ScrollingListViewMenu.this.getContext(), listView, values);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int SELECTED_SIZE = Math.round(ViewUtils.calculateDIPSize(85, ScrollingListViewMenu.this.getContext()));
            CircleIconView innerView;
            // A new row is a FrameLayout wrapping one CircleIconView; recycled rows reuse that
            // child and rebind its type. Code elsewhere relies on the icon being child 0.
            if (convertView == null) {
                // make a frame
                convertView = new FrameLayout(ScrollingListViewMenu.this.getContext());
                ViewGroup v = (ViewGroup)convertView;

                innerView = new CircleIconView(ScrollingListViewMenu.this.getContext(), getItem(position));
                v.addView(innerView);
            } else {
                innerView = (CircleIconView)((ViewGroup)convertView).getChildAt(0);
                innerView.setActivityType(getItem(position));
            }
            // The row for the manual selection gets the 85 dip width, and every other row gets 45
            // dip.
            if (position == listView.getManualSelection()) {
                innerView.setSelected(true);

                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(
                                SELECTED_SIZE, AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                innerView.setSelected(false);

                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(
                                Math.round(ViewUtils.calculateDIPSize(45, ScrollingListViewMenu.this.getContext())),
                                AbsListView.LayoutParams.WRAP_CONTENT));
            }

            // The first row gets top padding and the last row gets bottom padding, so both end
            // items can scroll to the middle. The padding is half the list height minus half the
            // row's measured height, plus 85 dip. For example, 600 px, 100 px and 170 px give 300
            // - 50 + 170 = 420 px. A newly made frame has not been measured yet and counts as 0.
            convertView.setPadding(0, position == 0 ? (listView.getMeasuredHeight() / 2) - (convertView.getMeasuredHeight() / 2) + SELECTED_SIZE : 0, 0,
                    position == getCount() - 1 ? (listView.getMeasuredHeight() / 2) - (convertView.getMeasuredHeight() / 2) + SELECTED_SIZE : 0);

            return convertView;
        }
    }
}
