package com.jaldetec;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's activity manager answers startActivityIfNeeded without starting anything; as on a
 * device, the activity is started (and recorded) when it is not the caller itself.
 */
@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        real.startActivityForResult(intent, requestCode);
        return true;
    }
}
