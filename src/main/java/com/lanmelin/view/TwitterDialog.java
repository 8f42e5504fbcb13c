package com.lanmelin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelin.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for editing a message before it is shared. With a maximum length the counter shows the
 * characters left, and goes below zero rather than cutting the text; the OnOKListener decides
 * whether the text is accepted and closes the dialog itself. A maximum length of 0 hides the
 * counter.
 */
public class TwitterDialog extends android.app.Dialog implements View.OnClickListener {
    private final OnOKListener okListener;
    private final EditText input;

    public TwitterDialog(@NotNull Context context, @Nullable OnOKListener okListener, @Nullable DialogInterface.OnCancelListener cancelListener, int maxLength) {
        this(context, okListener, cancelListener, null, maxLength);
    }

    public TwitterDialog(@NotNull Context context, @Nullable OnOKListener okListener, @Nullable DialogInterface.OnCancelListener cancelListener, @Nullable String text, final int maxLength) {
        super(context);
        this.okListener = okListener;
        setOnCancelListener(cancelListener);

        setContentView(R.layout.twitter_dialog);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        input = (EditText) findViewById(R.id.input);
        final TextView charCount = (TextView) findViewById(R.id.charCount);
        if (maxLength > 0) {
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    charCount.setText(Integer.toString(maxLength - s.length()));
                }
            });
            charCount.setText(Integer.toString(maxLength));
        } else {
            charCount.setVisibility(View.GONE);
        }
        if (text != null) {
            input.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                if (okListener != null) {
                    okListener.onOKClick(this, input.getText());
                }
                break;

            case R.id.btn_cancel:
                // Reports through the OnCancelListener, as Back does.
                cancel();
                break;
        }
    }

    public interface OnOKListener {
        void onOKClick(DialogInterface dialog, CharSequence text);
    }
}
