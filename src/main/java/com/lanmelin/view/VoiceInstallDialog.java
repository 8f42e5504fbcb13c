/*
 * Shows a dialog saying the speech voice is missing, with install and decline buttons and a
 * don't-remind checkbox. Install starts the voice install through TextToSpeechVoicePlayer. Decline
 * turns voice notification off in Settings. Both buttons then close the dialog.
 */
package com.lanmelin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.model.Settings;
import com.lanmelin.util.tts.TextToSpeechVoicePlayer;

public class VoiceInstallDialog extends Dialog {

    public VoiceInstallDialog(final Context context) {
        super(context);
        setContentView(R.layout.checkable_dialog);
        setTitle(R.string.voice_not_installed);

        ((TextView) findViewById(R.id.message)).setText(R.string.voice_startup_text);

        findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TextToSpeechVoicePlayer.installVoice(context);
                dismiss();
            }
        });

        findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Settings.getInstance().setVoiceNotification(context, false);
                dismiss();
            }
        });

        // Runs on every dismissal, whether from a button or a cancel, so the checkbox is stored
        // each time. A checked box turns the nag off.
        setOnDismissListener(new OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                Settings.setVoiceNag(context,
                        !((CheckBox) findViewById(R.id.dont_remind)).isChecked());
            }
        });
    }
}
