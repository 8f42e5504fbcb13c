/*
 * Edits the Twitter sharing preferences in the same way as the Facebook screen. Stored values are
 * loaded in onCreate and saved by finish, and the screen then returns to SettingsEdit. The Connect
 * button opens TwitterWebConnect.
 */
package com.lanmelin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanmelin.model.Settings;

import org.jetbrains.annotations.NotNull;

public class EditTwitter extends SportyPalActivity
  implements View.OnClickListener {

  private RadioGroup socialNetwork;
  private CheckBox includeLink;
  private CheckBox addMsg;
  private boolean includeLinkBoolean;
  
  private String choosenString;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if( !safelySetContentView(R.layout.edit_twitter) )
      return;

    Settings settings = Settings.getInstance();

    socialNetwork = (RadioGroup) findViewById(R.id.twitter_radiobutton);
    includeLink = (CheckBox) findViewById(R.id.includeLink);
    includeLink.setChecked(settings.getTwitterLinkOption( this ));
    addMsg = (CheckBox) findViewById( R.id.add_msg );
    addMsg.setChecked(settings.getTwitterAddMessage( this ));

    findViewById( R.id.Connect ).setOnClickListener( this );

    switch( settings.getTwitterPreference( this )) {
      case 0:
        ((RadioButton) findViewById(R.id.ask_for_share)).setChecked(true);
        break;
      case 1:
        ((RadioButton) findViewById(R.id.disabled)).setChecked(true);
        break;
      case 3:
        ((RadioButton) findViewById(R.id.auto_share)).setChecked(true);
        break;
    }
  }

  /**
   * Does nothing when the layout was not set, which leaves choosenString null; finish relies on
   * the same null check before saving.
   */
  private void BindData() {
    if (includeLink != null) {
      includeLinkBoolean = includeLink.isChecked();

      int radioButtonId = socialNetwork.getCheckedRadioButtonId();
      RadioButton rb1 = (RadioButton) findViewById(radioButtonId);
      choosenString = rb1.getText().toString();
    }
  }

  /**
   * Returns 3 for the auto-share label and 0 for ask-to-share; the disabled label and any other
   * text give 1.
   */
  private int getSocialNetworkStatus(@NotNull String cS) {
    int socialNetworkStatus = 1;
    if( cS.compareTo(getString(R.string.disabled)) != 0 ) {
      if( cS.compareTo(getString(R.string.auto_share)) == 0 ) {
        socialNetworkStatus = 3;
      } else if( cS.compareTo(getString(R.string.ask_to_share)) == 0 ) {
        socialNetworkStatus = 0;
      }
    }
    return socialNetworkStatus;
  }

  public void finish() {
    BindData();
    if (includeLink != null) {
      Settings.getInstance().setTwitterPreferences(this, getSocialNetworkStatus(choosenString), includeLinkBoolean, addMsg.isChecked());
    }
    startActivity(new Intent(this, SettingsEdit.class));
    
    super.finish();
  }

  public void onClick( View v ) {
    switch( v.getId() ) {
    	case R.id.Connect:
        // Connecting happens in the web screen; this screen saves nothing on that path until
        // finish runs.
        startActivity(new Intent( this, TwitterWebConnect.class ));
        break;
    }
  }
}
