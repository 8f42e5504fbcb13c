/*
 * Asks the user for a number and reports the outcome through ResultListener: a parsed value, an
 * empty field or a parse error. The OK button never closes the dialog itself, so the listener
 * decides whether to dismiss it. The cancel button is shown only when the dialog is cancelable.
 */
package com.lanmelin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumericEntryDialog extends Dialog implements View.OnClickListener {
    private final ResultListener resultListener;

    public NumericEntryDialog(@NotNull Activity context, boolean cancelable, int text, int qualifier, ResultListener resultListener) {
        // Resolves the string resources for text and qualifier before delegating.
        this(context, cancelable, context.getString(text), context.getString(qualifier), resultListener);
    }

    public NumericEntryDialog(@NotNull Activity context, boolean cancelable, @Nullable CharSequence text, @Nullable CharSequence qualifier, @Nullable ResultListener resultListener) {
        super(context);

        setCancelable(cancelable);
        this.resultListener = resultListener;

        setContentView(R.layout.numeric_entry_dialog);
        findViewById(R.id.ok).setOnClickListener(this);

        // A non-cancelable dialog hides its cancel button, so no view path calls cancel().
        if (cancelable) {
            findViewById(R.id.cancel).setOnClickListener(this);
        } else {
            findViewById(R.id.cancel).setVisibility(View.GONE);
        }

        if (text != null) {
            ((TextView) findViewById(R.id.additional_text)).setText(text);
        }

        if (qualifier != null) {
            ((TextView) findViewById(R.id.qualifier)).setText(qualifier);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ok:
                // With no listener, OK does nothing and the dialog stays open.
                if (resultListener != null) {
                    CharSequence text = ((EditText) findViewById(R.id.input)).getText();

                    // Empty input skips parsing. Any exception from parseToDouble, or from
                    // onOKClicked itself, is routed to onErrorOccurred.
                    if (text.length() > 0) {
                        try {
                            resultListener.onOKClicked(this, StringUtils.parseToDouble(text));
                        } catch (Exception e) {
                            resultListener.onErrorOccurred(this, e);
                        }
                    } else {
                        resultListener.onNothingEntered(this);
                    }
                }
                break;

            case R.id.cancel:
                // cancel() also dismisses the dialog and fires any OnCancelListener.
                cancel();
                break;
        }
    }

    public static interface ResultListener {
        public void onOKClicked(DialogInterface dialog, double value);
        public void onNothingEntered(DialogInterface dialog);
        public void onErrorOccurred(DialogInterface dialog, Exception e);
    }
}
