package com.lanmelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part in Activity.startActivityIfNeeded, which Robolectric neither performs nor
 * records: the screen is started as with startActivityForResult, so a test sees it as the next
 * started activity. robolectric.properties names it for every test.
 */
@Implements(Activity.class)
public class ShadowStartIfNeeded extends ShadowActivity {
    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        realActivity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}
