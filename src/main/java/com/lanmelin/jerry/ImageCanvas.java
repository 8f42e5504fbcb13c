/*
 * Canvas that shows one fixed image resource. It decodes that resource anew each time it is pushed
 * or requested, and it redraws and sends the image on any button press.
 */
package com.lanmelin.jerry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmelin.controllers.ExternalScreenController;

import org.jetbrains.annotations.NotNull;

/**
 * Jerry Canvas that displays a single image
 */
public class ImageCanvas extends JerryCanvas {

    private final int resId;
    private final Context context;

    public ImageCanvas(final int imageResourceId, @NotNull final Context c) throws OutOfMemoryError {
        super();
        this.resId = imageResourceId;
        this.context = c;
    }

    @NotNull
    protected Context getContext() {
        return context;
    }

    @Override
    public void draw() {
        updateScreen();
    }

    @Override
    void updateScreen() {
        // Pushes only when this instance is the current canvas, so an inactive instance never
        // overwrites the screen.
        if (this.equals(Kramer.getCanvas())) {
            Kramer.setScreenImage(BitmapFactory.decodeResource(context.getResources(), resId));
        }
    }

    @NotNull
    public Bitmap getScreenImage() {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    @Override
    public void buttonPress(ExternalScreenController.Action action, boolean doublePress, boolean longPress) {
        // The action and press flags are ignored; every press redraws and, when the service is
        // present, sends once with zero off and on times.
        draw();

        if (Kramer.singletonOne != null) Kramer.singletonOne.sendImage(0, 0);
    }

}
