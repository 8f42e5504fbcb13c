/*
 * A circle icon that shows an activity type's small image normally and its large image when
 * selected. The type comes from the styled attribute during the base constructor, from a
 * constructor argument, or from setActivityType. The attribute constructors fall back to RUNNING
 * if the type is still null afterwards.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.galberia.model.IActivityType;
import com.lanmelin.R;
import com.lanmelin.model.ActivityType;

public class CircleIconView extends CircleIconBase {
    /**
     * Has no initializer, because processAttributes sets it during the base constructor.
     */
    private IActivityType type;

    public CircleIconView(Context context) {
        super(context);
        setActivityType(ActivityType.RUNNING);
    }

    public CircleIconView( Context context, AttributeSet aSet ) {
        super( context, aSet );
        // If the image load failed during attribute processing, type is still null; it becomes
        // RUNNING without RUNNING's images being loaded.
        if (type == null) type = ActivityType.RUNNING;
    }

    public CircleIconView( Context context, AttributeSet aSet, int style ) {
        super( context, aSet, style );
        if (type == null) type = ActivityType.RUNNING;
    }

    public CircleIconView (Context context, IActivityType type) {
        super(context);
        setActivityType(type);
    }

    protected void defineItems(){
        Context context = getContext();

        largeItem = new ImageView(context);
        item = new ImageView(context);
    }

    protected void processAttributes( AttributeSet aSet ){
        super.processAttributes( aSet );

        TypedArray a = getContext().obtainStyledAttributes( aSet, R.styleable.CircleIconLayout );

        // This runs inside the base constructor, before this class's constructor body; an absent
        // attribute passes 1 to ActivityType.fromInt.
        setActivityType( ActivityType.fromInt( a.getInt(0, 1) ) );

        a.recycle();
    }

    /**
     * Changes the icon type to the specified activity type.
     * @param type
     * @return True if the icon was changed successfully, false if a problem
     * otherwise kept the type from changing.
     */
    public boolean setActivityType( IActivityType type ){
        boolean success = true;

        try {
            Context context = getContext();

            ((ImageView)largeItem).setImageResource(
                    type.getLargeIconResource(context));
            ((ImageView)item).setImageResource(
                    type.getSmallIconResource(context));
            // The type is stored only after both images have loaded, so on OutOfMemoryError the
            // previous type stays, though the large image may already have been replaced.
            this.type = type;
        } catch (OutOfMemoryError e) {
            Log.e("CircleIconView",
                    "Could not change the activity type image to "+type+", displaying previous",
                    e);

            success = false;
        }

        return success;
    }

    public IActivityType getActivityType(){
        return type;
    }
}
