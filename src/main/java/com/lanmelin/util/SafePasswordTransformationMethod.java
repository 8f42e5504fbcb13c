/*
 * Password transformation that catches IndexOutOfBoundsException from the platform's onTextChanged
 * and logs the text and arguments instead; one shared instance is created lazily.
 */
package com.lanmelin.util;

import android.text.method.PasswordTransformationMethod;
import android.util.Log;

/**
 * The password transformation method does not handle {@link IndexOutOfBoundsException}
 */
public class SafePasswordTransformationMethod extends PasswordTransformationMethod {

    private static SafePasswordTransformationMethod instance;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static SafePasswordTransformationMethod getInstance() {

        if (instance == null)
            instance = new SafePasswordTransformationMethod();

        return instance;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        try {

            super.onTextChanged(s, start, before, count);

        } catch (IndexOutOfBoundsException e) {

            // Only this exception type is caught, so any other exception from the superclass still
            // propagates.
            Log.e("SafePasswordTranformationMethod",
                    String.format("onTextChanged() errored out: %s %d %d %d",
                            s, start, before, count), e);
        }
    }
}
