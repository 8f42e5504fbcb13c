package com.lanmelin;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activity manager drops what startActivityIfNeeded asks for. This plays the
 * system's part for the screens that start the workout that way: the caller never handles the
 * intent itself, so the screen is started (and shows among the started activities).
 */
@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}
