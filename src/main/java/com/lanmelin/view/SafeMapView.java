/*
 * MapView that survives memory and null-pointer failures. Touch handling drops an event on
 * OutOfMemoryError, and drawing logs OutOfMemoryError or NullPointerException and passes the error
 * to the registered listener. spawnDefaultListener builds a listener that shows a toast, choosing
 * the memory message when any throwable in the cause chain is an OutOfMemoryError, and it can
 * finish the activity.
 */
package com.lanmelin.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.lanmelin.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SafeMapView extends MapView {
    private static final String TAG = "SafeMapView";

    /**
     * Optional; notified from draw for each caught failure.
     */
    private OnExceptionListener drawingFailedListener;

    public SafeMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    public SafeMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Returning false on failure reports the event as unhandled.
            return super.onTouchEvent(ev);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not enough memory to process touch event", e);
            return false;
        }
    }

    /**
     * This will announce every single exception thrown during drawing to the listener, so don't
     * expect it to be called only once
     *
     * @param canvas to draw onto
     */
    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not enough memory to draw map", e);
            if (drawingFailedListener != null) {
                drawingFailedListener.onExceptionThrown(e);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Error drawing map", e);
            if (drawingFailedListener != null) {
                drawingFailedListener.onExceptionThrown(e);
            }
        }
    }

    /**
     * Null removes the listener, so failures are only logged.
     */
    public void setOnDrawingFailedListener(@Nullable OnExceptionListener listener) {
        drawingFailedListener = listener;
    }

    @NotNull
    public static OnExceptionListener spawnDefaultListener(@NotNull final Activity context, final boolean finish) {
        return new OnExceptionListener() {
            @Override
            public void onExceptionThrown(Throwable e) {
                // Building a toast can itself fail when memory is short; those errors are logged
                // so the finish step still runs.
                try {
                    Toast.makeText(context, resolvesTo(e, new Predicate<Throwable>() {
                        @Override
                        public boolean check(Throwable e) {
                            return e instanceof OutOfMemoryError;
                        }
                    }) ? R.string.not_enough_memory : R.string.error_drawing_map, Toast.LENGTH_LONG).show();
                } catch (InflateException ex) {
                    Log.e(TAG, "Couldn't even toast", ex);
                } catch (OutOfMemoryError ex) {
                    Log.e(TAG, "Couldn't even toast", ex);
                }

                // finish runs on each call whenever the flag is set, whatever the outcome of the
                // toast.
                if (finish) {
                    context.finish();
                }
            }
        };
    }

    private interface Predicate<T> {
        public boolean check(T t);
    }

    /**
     * Checks whether the throwable or any of its causes matches the criteria
     */
    private static boolean resolvesTo(Throwable out, @NotNull Predicate<Throwable> criteria) {
        boolean out1 = false;
        // Walks the getCause links until null. Example: a RuntimeException caused by an
        // OutOfMemoryError matches.
        for (Throwable current = out; current != null; current = current.getCause()) {
            if (criteria.check(current)) {
                out1 = true;
                break;
            }
        }
        return out1;
    }

    /**
     * Receives each throwable caught while drawing.
     */
    public static interface OnExceptionListener {
        public void onExceptionThrown(Throwable e);
    }
}
