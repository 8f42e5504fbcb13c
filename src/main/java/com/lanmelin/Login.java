/*
 * Login screen that sends the email and password to WebProvider.login on a background thread and
 * reports the result. onClick checks the password for restricted characters, shows the progress
 * dialog and starts the login Runnable. The Runnable writes loginOk and message into fields and
 * signals loginHandeler, which dismisses the dialog, shows the message and then either shows the
 * sync prompt or closes the screen. The static showDialogOnStart flag makes onStart show the
 * prompt again until onSyncDialogDismissed clears it.
 */
package com.lanmelin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmelin.model.Settings;
import com.lanmelin.model.web.LoginResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.SafePasswordTransformationMethod;
import com.lanmelin.view.RestrictedEditText;

import java.io.IOException;

import org.json.JSONException;

public class Login extends SyncActivity implements View.OnClickListener {

	private static final int LOGIN_PROGRESS = 1;

	private String message;
	private ProgressDialog loginProgress;
	private boolean loginOk;

	private CheckBox showPassword;
	private RestrictedEditText password;

	private static boolean showDialogOnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A false result means the layout could not be set, and all view setup is skipped.
		if (safelySetContentView(R.layout.login)) {
			loginOk = false;
			loginProgress = new ProgressDialog(this);
			password = (RestrictedEditText) findViewById(R.id.password);
			showPassword = (CheckBox) findViewById(R.id.show_password);
			CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						// When checked, a visible-password input type with a single-line
						// transformation shows plain text; when unchecked, the password type and
						// SafePasswordTransformationMethod mask it.
						password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						password
								.setTransformationMethod(SingleLineTransformationMethod
										.getInstance());
					} else {

						password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						password
								.setTransformationMethod(SafePasswordTransformationMethod
										.getInstance());
					}
					password.invalidate();

				}
			};
			showPassword.setOnCheckedChangeListener(checkedListener);
			final boolean showPasswordSetting = Settings
					.getShowPassword(Login.this);
			showPassword.setChecked(showPasswordSetting);
			// Called directly because setChecked notifies only on a change; when the saved setting
			// equals the current state, the input type would otherwise never be applied.
			checkedListener.onCheckedChanged(showPassword,
					showPasswordSetting);
			findViewById(R.id.login_button).setOnClickListener(this);
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Shows the prompt again for a login that already succeeded, and sets loginOk so finish
		// does not open RegisterLoginEditSkip.
		if (showDialogOnStart) {
			showSyncPromptDialog(R.string.login_success);
			loginOk = true;
		}
	}

	private final Handler loginHandeler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler, where the activity's views and dialogs
			// can be touched; the toast is shown whether or not the login worked.
			safelyDismissDialog(LOGIN_PROGRESS);

			if (loginOk) {
				// When Module.isValid(4, this) holds, the sync prompt is shown and marked for
				// showing again; otherwise the screen closes.
				if (com.lanmelin.model.Module.isValid(4, Login.this)) {
					showDialogOnStart = true;
					showSyncPromptDialog(R.string.login_success);
				} else {
					finish();
				}
			}

			Toast.makeText(Login.this, message, Toast.LENGTH_LONG).show();
		}
	};

	private final Runnable login = new Runnable() {

		private String getLoginError(String result) {
			return getString(R.string.login_failed) + " (" + result + ")";
		}

		private void login() throws IOException, JSONException, WebException,
				SQLException {
			LoginResponse response = WebProvider.login(
					((EditText) findViewById(R.id.email)).getText().toString(),
					password.getText().toString(), Login.this);

			// On failure loginOk stays false, as set in onCreate, and the message becomes the
			// login_failed text followed by the server's error in parentheses.
			if (response.isOk()) {
				loginOk = true;
				message = getString(R.string.login_success);
			} else {
				message = getLoginError(response.getErrorMessage());
			}
		}

		@Override
		public void run() {
			Looper.prepare();

			try {
				login();
			} catch (IOException e) {
				message = getLoginError(e.getMessage());
			} catch (JSONException e) {
				message = getLoginError(e.getMessage());
			} catch (WebException e) {
				message = getLoginError(e.getMessage());
			} catch (SQLException e) {
				// A database error uses the fixed could_not_save_user text instead of the
				// exception's message.
				message = getLoginError(getString(R.string.could_not_save_user));
			}

			// Sent whatever the outcome, so the progress dialog is always dismissed and a message
			// is always shown.
			loginHandeler.sendEmptyMessage(0);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOGIN_PROGRESS:
			loginProgress.setTitle(getString(R.string.login) + "...");
			loginProgress.setMessage(getString(R.string.connecting_with_server));
			loginProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = loginProgress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onSyncDialogDismissed() {
		showDialogOnStart = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			if (password.isClean()) {
				safelyShowDialog(LOGIN_PROGRESS);
				new Thread(login).start();
			} else {
				password.requestFocus();
				// Duration 0 is Toast.LENGTH_SHORT; the restricted_character text is filled with
				// the offending character.
				Toast.makeText(
						this,
						getString(R.string.restricted_character, password
								.uncleanChar()), 0).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		// Without a successful login the app goes on to RegisterLoginEditSkip, told it came from
		// "login"; showPassword is null when the layout failed to load.
		if (!loginOk) {
			Intent i = new Intent(Login.this, RegisterLoginEditSkip.class);
			i.putExtra("fatherActivity", "login");
			startActivity(i);
		}
		if (showPassword != null) {
			Settings.setShowPassword(this, showPassword.isChecked());
		}
		super.finish();
	}
}
