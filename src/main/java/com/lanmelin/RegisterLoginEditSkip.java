/*
 * Offers three choices (log in, register or edit a profile) and closes itself through skipFinish
 * once an edit returns. It also closes when login or registration returns a result other than
 * canceled while Settings reports the user as registered. The fatherActivity extra changes the
 * header and decides what back does: from settingsEdit it acts as a finished skip; otherwise it
 * calls LanmeLin.setSuicide(true) and finishes.
 */
package com.lanmelin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanmelin.model.Settings;

public class RegisterLoginEditSkip extends SportyPalActivity implements View.OnClickListener
{
   private static final int EDIT_RETURN_CODE = 3;
   private static final int LOGIN_RETURN_CODE = 4;

   /**
    * Stays "" when no extras arrive, so the compareTo in onKeyDown has a value to compare.
    */
   private String fatherActivity = "";

   @Override
   protected void onCreate ( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      this.requestWindowFeature( Window.FEATURE_NO_TITLE );

      if (safelySetContentView(R.layout.register_login_edit_skip)) {
          Bundle extras = getIntent().getExtras();
          if ( extras != null )
          {
             try
             {
                // getString gives null for a missing key, and compareTo on it throws; the catch
                // then resets the field to "".
                fatherActivity = extras.getString( "fatherActivity" );

                if ( fatherActivity.compareTo( "settingsEdit" ) == 0 )
                {
                   ( ( TextView ) findViewById( R.id.lbl_header ) ).setText( R.string.profile_options );
                }
             }
             catch ( NullPointerException e )
             {
                fatherActivity = "";
             }
          }

          findViewById( R.id.login ).setOnClickListener( this );
          findViewById( R.id.register ).setOnClickListener( this );
          findViewById( R.id.edit ).setOnClickListener( this );
      }
   }

   public void onClick ( View v )
   {
      switch ( v.getId() )
      {
         case R.id.login:
            Intent login = new Intent( RegisterLoginEditSkip.this, com.lanmelin.Login.class );
            // Login closes this screen, and Login reopens it when left without logging in.
            // Register and edit keep it open so their results come back here.
            finish();
            startActivityForResult( login, LOGIN_RETURN_CODE );
            break;
         case R.id.register:
            Intent register = new Intent( RegisterLoginEditSkip.this, com.lanmelin.RegisterFirst.class );
            // Registration uses the login request code, so its result passes the same registered
            // check in onActivityResult.
            startActivityForResult( register, LOGIN_RETURN_CODE);
            break;
         case R.id.edit:
            Intent edit = new Intent( RegisterLoginEditSkip.this, com.lanmelin.EditInfo.class );
            edit.putExtra( "fatherActivity","register" );
            startActivityForResult( edit, EDIT_RETURN_CODE );
            break;
      }
   }

   protected void onActivityResult ( int requestCode, int resultCode, Intent data )
   {
      super.onActivityResult( requestCode, resultCode, data );

      if ( requestCode == EDIT_RETURN_CODE )
      {
	      skipFinish();
      }
      else if ( requestCode == LOGIN_RETURN_CODE )
      {
          // resultCode 0 is RESULT_CANCELED, so a back press in RegisterFirst keeps this screen
          // open, while RESULT_OK lets it close.
          if ( Settings.getInstance().getRegistered( this ) &&
               resultCode != 0 )
          {
              skipFinish();
          }
      }
   }

   public boolean onKeyDown ( int keyCode, KeyEvent event )
   {
      // Back is consumed here by returning true and never reaches super; other keys get the
      // default handling.
      boolean res = true;

      if ( keyCode == KeyEvent.KEYCODE_BACK )
      {
         if ( fatherActivity.compareTo( "settingsEdit" ) == 0 )
         {
        	 skipFinish();
         }
         else
         {
        	LanmeLin.setSuicide(true);
            finish();
         }
      }
      else
      {
         res = super.onKeyDown( keyCode, event );
      }
      return res;
   }
   
   /**
    * Sets the skip flag and clears the flag that the back path sets, then closes.
    */
   private void skipFinish(){
	   LanmeLin.isSkip = true;
 	   LanmeLin.setSuicide(false);
       finish();

   }
}
