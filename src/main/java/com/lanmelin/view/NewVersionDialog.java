/*
 * Builds a cancelable dialog whose link opens the market page for a given package id, which
 * defaults to this app's own package. Every constructor ends in init, which inflates the layout,
 * caches the link view and fills in the title, info and link text. The public setters can
 * overwrite those texts afterwards. The back key always dismisses the dialog.
 */
package com.lanmelin.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.providers.Hosts;

/**
 * Simple dialog for notifying the user that a new version is available.
 * Tapping the link takes the user to the app's market page.
 */
public class NewVersionDialog extends Dialog {

    private TextView link;

    public NewVersionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(R.string.new_version_title, R.string.new_version_available, context.getPackageName());
    }

    public NewVersionDialog(Context context, int theme) {
        super(context, theme);
        init(R.string.new_version_title, R.string.new_version_available, context.getPackageName());
    }

    public NewVersionDialog(Context context) {
        super(context);
        init(R.string.new_version_title, R.string.new_version_available, context.getPackageName());
    }

    /**
     * Lets subclasses reuse the layout with a different title, message and market package.
     */
    protected NewVersionDialog(Context context, int titleRes, int textRes, final String marketId) {
        super(context);
        init(titleRes, textRes, marketId);
    }

    private void init(int titleRes, int textRes, final String marketId) {
        setContentView(R.layout.new_version_dialog);
        setCancelable(true);

        // Must follow setContentView; setLinkText relies on this field being set.
        link = (TextView) findViewById(R.id.newVersionLink);

        setLinkText(R.string.get_new_version);
        setInfoText(textRes);

        setTitle(titleRes);

        link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed first, so it stays closed even when no activity can
                    // handle the market URI.
                    dismiss();
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketId)));
                } catch (ActivityNotFoundException e) {
                    Log.e("New version", "Device doesn't seem to have Market installed", e);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean out;
        // Back is consumed here and dismisses the dialog without calling cancel().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            out = true;
        } else {
            out = super.onKeyDown(keyCode, event);
        }
        return out;
    }

    public void setInfoText(int resId) {
        setInfoText(getContext().getString(resId));
    }

    public void setInfoText(String text) {
        ((TextView) findViewById(R.id.newVersionText)).setText(text);
    }

    public void setLinkText(int resId) throws IllegalStateException {
        setLinkText(getContext().getString(resId));
    }

    public void setLinkText(String text) throws IllegalStateException {
        try {
            // The given text becomes the anchor body and Hosts.url's result becomes the href;
            // Html.fromHtml turns the markup into a styled span.
            link.setText(Html.fromHtml("<a href=\"" + Hosts.url("http://www.app.example/Mobile/Android") + "\">" + text + "</a>"));
        } catch (NullPointerException e) {
            throw new IllegalStateException("Current layout does not contain text link", e);
        }
    }
}
