/*
 * Shows the logged-in user's name and email, with buttons to log off, edit the profile or open the
 * licence screen.
 */
package com.lanmelin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.UserInfo;

public class Profile  extends SportyPalActivity implements View.OnClickListener {
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (safelySetContentView(R.layout.profile)) {
				// Name and email come from the stored user info and are shown as the label text,
				// then the name, then the email in brackets.
				final UserInfo user = UserInfoController.getInstance(getApplicationContext()).getUserInfo();
				((TextView) findViewById(R.id.logged_in)).setText(getString(R.string.logged_in_as)+ " " +  user.name+ " ("+user.email+")") ;
				findViewById(R.id.logoff).setOnClickListener(this);
				findViewById(R.id.edit).setOnClickListener(this);
				findViewById(R.id.licence).setOnClickListener(this);
			}
			}
	
	@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.logoff:
				// Logging off also sets LanmeLin.isSkip and opens the register or login screen,
				// and this screen finishes so Back does not return to it.
				UserInfoController.logout(this);
				LanmeLin.isSkip = true;
				startActivity(new Intent(this, RegisterLoginEditSkip.class).putExtra("fatherActivity", "settingsEdit"));
				finish();
				break;
			case R.id.edit:
				startActivity(new Intent(this, EditInfo.class).putExtra("fatherActivity","profile"));
				finish();
				break;
			// Unlike the other two buttons, this one keeps the profile open, so Back returns here.
			case R.id.licence:
				startActivity(new Intent(this, Licence.class));
				break;
			}

		}
}
