/*
 * Shows a yes/no dialog with a "don't remind" checkbox and remembers, per key, whether the dialog
 * should appear again. On dismissal the checkbox state is written to the SharedPreferences file
 * named by SP_DIALOGS. shouldShow reads the same entry back, so callers check it before showing
 * the dialog. The layout must provide the message, the checkbox and both button views.
 */
package com.lanmelin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmelin.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NaggingDialog extends Dialog implements IShowable {

    /**
     * Preference key under which this dialog's show flag is stored; dialogs that share a key share
     * the flag.
     */
    private String key;

    public NaggingDialog(@NotNull Activity context, String nagKey) {
        super(context);

        key = nagKey;

        setContentView(R.layout.checkable_dialog);

        // Runs on any dismissal, including cancel. It stores true unless the box is ticked, so
        // ticking it makes the next shouldShow return false.
        setOnDismissListener(new OnDismissListener() {
            private void setShowState(boolean value) {
                // commit writes synchronously on the calling thread, and its boolean result is
                // ignored.
                getContext().getSharedPreferences(SP_DIALOGS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                setShowState(!((CheckBox) findViewById(R.id.dont_remind)).isChecked());
            }
        });
    }

    @Override
    public boolean shouldShow() {
        // Defaults to true, so a key that was never stored means the dialog shows.
        return getContext().getSharedPreferences(SP_DIALOGS, Context.MODE_PRIVATE).getBoolean(key, true);
    }

    protected void setYesButtonListener(View.OnClickListener listener) {
        findViewById(R.id.positive_button).setOnClickListener(listener);
    }

    protected void setNoButtonListener(View.OnClickListener listener) {
        findViewById(R.id.negative_button).setOnClickListener(listener);
    }


    public void setYesButtonListener(final @Nullable DialogInterface.OnClickListener listener) {
        if (listener != null) {
            setYesButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(NaggingDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        } else {
            // The cast selects the View overload; a bare null would match both overloads and be
            // ambiguous.
            setYesButtonListener((View.OnClickListener) null);
        }
    }

    public void setNoButtonListener(final @Nullable DialogInterface.OnClickListener listener) {
        if (listener != null) {
            setNoButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(NaggingDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            setNoButtonListener((View.OnClickListener) null);
        }
    }

    public void setMessage(int resId) {
        ((TextView) findViewById(R.id.message)).setText(resId);
    }

    static final String SP_DIALOGS = "SPDialogs";
}
