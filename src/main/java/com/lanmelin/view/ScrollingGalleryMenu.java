/*
 * A RelativeLayout that inflates a horizontal Gallery and a text label, fills the gallery with
 * activity types, and reports selection changes and long presses to listeners set from outside. A
 * selection made by the user or through pleaseSelectTheType redraws the adapter. When a listener
 * is registered, it is then told the gallery's current selected type. Either listener may be left
 * unset, and each callback checks for null.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.controllers.ActivityAdapter;
import com.lanmelin.model.ActivityType;
import com.lanmelin.model.Module;

import org.jetbrains.annotations.NotNull;

public class ScrollingGalleryMenu extends RelativeLayout implements ITypeSelector {

    private Gallery gallery;
    private TextView workoutLbl;
    private GActivityAdapter adapter;

    private OnActivitySelectedListener listener;
    private OnActivitySelectedListener longClickListener;

    public ScrollingGalleryMenu(Context context) {
        super(context);
        init(context);
    }

    public ScrollingGalleryMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollingGalleryMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // With a root given, inflate attaches the layout to it and returns that root; while the
        // constructor runs this view has no parent, so the root is this view and child 0 is the
        // inflated layout.
        ViewGroup v = (ViewGroup)inflate(context, R.layout.scrolling_menu_gallery, (ViewGroup)getRootView());
        RelativeLayout originalView = (RelativeLayout)v.getChildAt(0);

        workoutLbl = (TextView)originalView.findViewById(R.id.workoutLbl);
        gallery = (Gallery)originalView.findViewById(R.id.gallery1);

        // In the layout editor preview every type is shown and the Module check is skipped.
        if (isInEditMode()) {
            adapter = new GActivityAdapter(ActivityType.values());
        } else {
            // The full list is used only when Module.isValid(3, context) passes; otherwise the
            // shorter nonProValues list is used.
            adapter = new GActivityAdapter(Module.isValid(3, context) ? ActivityType.values() : ActivityType.nonProValues());
        }

        gallery.setAdapter(adapter);
        // An alpha of 1 keeps unselected items fully opaque instead of dimmed.
        gallery.setUnselectedAlpha(1.0f);

        gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Items are redrawn before the listener runs, so their look already matches the
                // new selection.
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onActivitySelected(getSelectedType());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (longClickListener != null) {
                    // Passes the gallery's current selection, not necessarily the item at position
                    // i that was long pressed.
                    longClickListener.onActivitySelected(getSelectedType());
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

    }

    @Override
    public void pleaseSelectTheType(final ActivityType type) throws OutOfMemoryError {
        // Jumps to the index without animation; the redraw after it restyles the items for the new
        // selection.
        gallery.setSelection(adapter.getIndex(type), false);
        adapter.notifyDataSetChanged();
    }

    public void setOnActivitySelectedListener(OnActivitySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnActivityLongClickedListener(OnActivitySelectedListener listener) {
        longClickListener = listener;
    }

    public ActivityType getSelectedType() {
        // getSelectedItem gives null when nothing is selected, so callers may receive null.
        return (ActivityType)gallery.getSelectedItem();
    }

    @Override
    public void setWorkoutLblText(CharSequence s) {
        // The label is only updated while the display is in its natural rotation
        if (((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation() == 0) {
            if (workoutLbl != null) {
                workoutLbl.setText(s);
            }
        }
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private class GActivityAdapter extends ActivityAdapter {

        public GActivityAdapter(@NotNull ActivityType[] values) {
            // Reads the gallery field, so it must be built after init has assigned gallery.
            super(ScrollingGalleryMenu.this.getContext(), gallery, values);
        }

    }

}
