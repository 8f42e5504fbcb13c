/*
 * Registers a new account from an email and password form, then, on success, requests trial access
 * and moves on to profile editing. A tap on the register button validates the form, shows a
 * spinner and runs the web call on a new thread. Results travel back through the fields message,
 * registerOk and userExists to a Handler created on the main thread, which dismisses the spinner
 * and shows the outcome. If the server reports an existing account, a dialog offers to log in
 * instead; that login runs on its own thread and reports through a second Handler. The activity
 * result becomes OK once the user is saved through UserInfoController, and CANCELED when back is
 * pressed.
 */
package com.lanmelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmelin.controllers.UserInfoController;
import com.lanmelin.model.UserInfo;
import com.lanmelin.model.WebTask;
import com.lanmelin.model.web.LoginResponse;
import com.lanmelin.model.web.RegisterResponse;
import com.lanmelin.model.web.WebException;
import com.lanmelin.providers.WebProvider;
import com.lanmelin.util.Accounts;
import com.lanmelin.util.SafePasswordTransformationMethod;
import com.lanmelin.util.StringUtils;
import com.lanmelin.view.RestrictedEditText;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

public class RegisterFirst extends SportyPalActivity {

    /**
     * Dialog ids passed to safelyShowDialog and dismissDialog and matched in onCreateDialog.
     */
    private static final int PROGRESS_DIALOG_REGISTER = 1;
    private static final int USER_EXISTS_DIALOG = 2;
    private static final int LOGIN_PROGRESS = 3;
    /**
     * Both progress dialogs are built once in onCreate; onCreateDialog only configures and returns
     * them.
     */
    private ProgressDialog registerProgress;
    private ProgressDialog loginProgress;
    /**
     * Result text written by the registration thread and shown by registerHandeler; loginMessage
     * plays the same role for the login thread and loginHandeler.
     */
    private String message;
    private String loginMessage;
    /**
     * Written on a worker thread and read in the Handlers; registerHandeler clears registerOk and
     * userExists when it ends, and loginHandeler clears loginOk.
     */
    private boolean registerOk;
    private boolean loginOk;
    private boolean userExists;
    private EditText mEmail;
    private RestrictedEditText mPassword;
    private String validateMessage;
    private RestrictedEditText mConfirmPassword;
    /**
     * Receives the form data from bindUserData; an id of -1 marks a user that has not been saved
     * yet.
     */
    private UserInfo mUser;
    private static final String TAG = "RegisterFirst";

    /**
     * Each failure is only logged, so one failed module request does not stop the requests that
     * follow it in the sequence.
     */
    private void tryRequestTrial (String deviceId, int moduleID) {
        try {
            WebProvider.requestTrial(deviceId, moduleID, RegisterFirst.this);
        } catch (IOException e) {
            Log.e(TAG, "Unable to request trial for module " + moduleID);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to request trial for module " + moduleID);
        } catch (WebException e) {
            Log.e(TAG, "Unable to request trial for module " + moduleID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (safelySetContentView(R.layout.register1)) {
            View bLogin = findViewById(R.id.registerUser);
            bLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    register();
                }
            });

            mUser = new UserInfo();
            mUser.id = -1L;
            registerOk = false;

            this.mEmail = (EditText)findViewById(R.id.email);
            this.mPassword = (RestrictedEditText) findViewById(R.id.password);
            this.mConfirmPassword = (RestrictedEditText)findViewById(R.id.confirm_password);

            // Prefills the email with an account name. An account of the first type wins at once
            // and ends the loop; otherwise the last account of the second type seen is used. For
            // example, accounts typed second-then-first yield the first-type name.
            if (Build.VERSION.SDK_INT >= 5) {
                Accounts.AccountInfo google_account = null;
                Accounts.AccountInfo facebook_account = null;
                for (Accounts.AccountInfo info: new Accounts(this)) {
                    if (info.type.compareToIgnoreCase("com.google") == 0) {
                        google_account = info;
                        break;
                    }
                    if (info.type.compareToIgnoreCase("com.facebook.auth.login") == 0) {
                        facebook_account = info;
                    }
                }
                if (google_account != null) {
                    this.mEmail.setText(google_account.name);
                } else if (facebook_account != null) {
                    this.mEmail.setText(facebook_account.name);
                }
            }

            registerProgress = new ProgressDialog(this);
            loginProgress = new ProgressDialog(this);

            CheckBox checkBox = (CheckBox)findViewById(R.id.show_password);
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        mPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                        mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        mConfirmPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    } else {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mPassword.setTransformationMethod(SafePasswordTransformationMethod.getInstance());
                        mConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mConfirmPassword.setTransformationMethod(SafePasswordTransformationMethod.getInstance());
                    }
                    mPassword.invalidate();
                    mConfirmPassword.invalidate();
                }
            };
            checkBox.setOnCheckedChangeListener(listener);
            // The listener is also called directly because setChecked does not notify it when the
            // state is unchanged. For example, a saved false on an unchecked box fires nothing,
            // and without this call the fields would keep the input type from the layout.
            boolean checkedNow = com.lanmelin.model.Settings.getShowPassword(this);
            checkBox.setChecked(checkedNow);
            listener.onCheckedChanged(checkBox, checkedNow);
        }
    }

    /**
     * Validation runs here on the main thread, so a bad form shows a toast without a spinner; the
     * worker thread validates again before sending.
     */
    private void register() {
        if(validateUser()){
            safelyShowDialog(PROGRESS_DIALOG_REGISTER);
            new Thread(register).start();
        }
    }

    /**
     * Performs user input validation
     * @return false if validation fail
     */
    private boolean validateUser(){
        // Re-reads the form into mUser each time, so the checks below see the current text.
        bindUserData();
        boolean validate = true;
        // Checks stop at the first failure, which sets validateMessage and moves focus to the
        // field at fault. The password is trimmed only for the emptiness test, so "  " fails
        // there, but the confirm check compares the untrimmed texts exactly.
        if(!StringUtils.isEmail(mUser.email)) {
            validateMessage = getString(R.string.invalid_email_address);
            mEmail.requestFocus();
            validate = false;
        } else if(mUser.email.trim().length() == 0){
            validateMessage = getString(R.string.validation_message);
            mEmail.requestFocus();
            validate = false;
        } else if(mUser.password.trim().length() == 0){
            validateMessage = getString(R.string.validation_message);
            mPassword.requestFocus();
            validate = false;
        } else if (!mPassword.isClean()) {
            validateMessage = getString(R.string.restricted_character, mPassword.uncleanChar());
            mPassword.requestFocus();
            validate = false;
        } else{
            EditText conf = (EditText)findViewById (R.id.confirm_password);
            if(mUser.password.compareTo(conf.getText().toString()) != 0){
                validateMessage = getString(R.string.validation_message);
                conf.requestFocus();
                validate = false;
            }
        }
        if(!validate){
            Toast.makeText(this, validateMessage, Toast.LENGTH_SHORT).show();
        }
        return validate;
    }

    /**
     * Binds form data to User object
     */
    private void bindUserData(){
        // Only the email and password come from the form; name, weight, height, birth date and
        // gender get fixed defaults so the record is complete before it is sent.
        mUser.password = mPassword.getText().toString();
        mUser.name = "";
        // Default weight is 75
        mUser.setWeight(75.0, 0);
        // Default heigth is 180
        mUser.setHeigth(180.0, 0.0, 0);
        mUser.email = mEmail.getText().toString();

        //Default date
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. The values are not zero-padded, so March 7
        // is written as "-3-7".
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        // The birth date is thirty years back. Since 30 is not a multiple of 4, that year is never
        // a leap year, so February 29 becomes the 28th.
        if (month == 2 && day == 29) {
            day--;
        }
        mUser.setDate(String.valueOf((now.get(Calendar.YEAR) -30)) + "-" + month + "-" + day);
        mUser.setGener(UserInfo.MALE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
        // Both progress dialogs are non-cancelable, so the user cannot close them while a network
        // thread runs; only the handlers dismiss them.
        case LOGIN_PROGRESS:
            loginProgress.setTitle(getString(R.string.login)+"...");
            loginProgress.setMessage(getString(R.string.connecting_with_server));
            loginProgress.setCancelable(false);
            loginProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            return loginProgress;
        case PROGRESS_DIALOG_REGISTER:
            registerProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            registerProgress.setTitle(R.string.register_title);
            registerProgress.setCancelable(false);
            registerProgress.setMessage(getString(R.string.connecting_with_server));
            return registerProgress;
        case USER_EXISTS_DIALOG:
            // Yes starts a login with the email and password still in the form; No calls logout on
            // UserInfoController and closes the dialog.
            return new AlertDialog.Builder(this)
            .setTitle(R.string.user_already_exists)
            .setMessage(R.string.user_already_exists_msg)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    safelyShowDialog(LOGIN_PROGRESS);
                    new Thread(login).start();
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    UserInfoController.logout(RegisterFirst.this);
                    dialog.dismiss();
                }
            }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void finish() {
        super.finish();
        // registerOk is true here only when finish comes from the WebTask in registerHandeler,
        // which sets the flag again after the handler has cleared it.
        if(registerOk){
            LanmeLin.dontSayHi();
        }
    }

    /**
     * Runs on a worker thread; Looper.prepare gives this thread a Looper for code that needs one,
     * such as a Toast. Success and each caught exception both end with the post to loginHandeler,
     * which dismisses the spinner.
     */
    private final Runnable login = new Runnable() {
        public void run() {
            Looper.prepare();
            try{
                login();
            }catch(IOException e){
                loginMessage = getLoginError(e.getMessage());
            } catch (JSONException e) {
                loginMessage = getLoginError(e.getMessage());
            } catch (WebException e) {
                loginMessage = getLoginError(e.getMessage());
            } catch (SQLException e) {
                loginMessage = getLoginError(getString(R.string.could_not_save_user));
            }
            loginHandeler.sendEmptyMessage(0);

        }
    };

    /**
     * The email is read from the view again rather than from mUser. loginOk is set only on an ok
     * response; otherwise the server's error text becomes the message.
     */
    private void login() throws IOException, JSONException, WebException, SQLException{
        LoginResponse response = WebProvider.login(
                ((EditText)findViewById(R.id.email)).getText().toString(),
                this.mPassword.getText().toString(),
                this);

        if(response.isOk()){
            loginOk = true;
            loginMessage = getString(R.string.login_success);
        } else {
            loginMessage = getLoginError(response.getErrorMessage());
        }
    }

    /**
     * Created as a field on the main thread, so its messages are handled there and may touch
     * dialogs and views.
     */
    private final Handler loginHandeler = new Handler(){
        public void handleMessage(Message msg) {
            safelyDismissDialog(LOGIN_PROGRESS);
            // The toast shows whether or not login succeeded; loginOk is then cleared for the next
            // attempt.
            if(loginOk){
                finish();
            }
            Toast.makeText(RegisterFirst.this, loginMessage, Toast.LENGTH_LONG).show();
            loginOk = false;
        }
    };

    private final Runnable register = new Runnable() {
        public void run() {
            Looper.prepare();
            registerUser();

        }
    };

    /**
     * Runs on the registration thread. On an ok response the user is saved before registerOk is
     * set, so an SQLException from saving leaves registerOk false and reports could_not_save_user.
     * Each branch here ends with the post to registerHandeler.
     */
    private void registerUser(){
        if(validateUser()){
            try{
                RegisterResponse result = WebProvider.register(mUser, this);
                if(result.isOk()){
                    saveChanges();
                    message = getString(R.string.registration_ok_message);
                    registerOk = true;
                    // Decides whether registerHandeler offers a login instead of continuing to the
                    // trial requests.
                    userExists = result.isExistingUser();
                }else{
                    message = StringUtils.errorMessageFormat(this, R.string.registration_error_message, result.getErrorMessage());
                }
            }catch(IOException e){
                message = StringUtils.errorMessageFormat(this, R.string.connection_error, e.getMessage());
                Log.w(TAG, "Registration attempt failed", e);
            } catch (JSONException e) {
                message = StringUtils.errorMessageFormat(this, R.string.registration_error_message, e.getMessage());
                Log.w(TAG, "Registration attempt failed", e);
            } catch (WebException e) {
                message = StringUtils.errorMessageFormat(this, R.string.connection_error, e.getMessage());
                Log.w(TAG, "Registration attempt failed", e);
            } catch (SQLException e) {
                message = StringUtils.errorMessageFormat(this, R.string.could_not_save_user, e.getMessage());
                Log.w(TAG, "Registered but could not save user", e);
            }
        }else{
            Toast.makeText(this, validateMessage, Toast.LENGTH_SHORT).show();
        }
        registerHandeler.sendEmptyMessage(0);
    }

    private String getLoginError(String msg){
        return StringUtils.errorMessageFormat(this, R.string.login_failed, msg);
    }

    private final Handler registerHandeler = new Handler(){
        public void handleMessage(Message msg) {
            // When dismissDialog throws IllegalArgumentException because no dialog was shown with
            // this id, the exception is ignored.
            if(registerOk){
                try{
                    dismissDialog(PROGRESS_DIALOG_REGISTER);
                }catch(IllegalArgumentException e){
                    //Dont fuss about it
                }
            }
            // An existing user gets the login offer instead of the toast and the trial requests.
            if(userExists){
                safelyShowDialog(USER_EXISTS_DIALOG);
            }else{
                Toast.makeText(RegisterFirst.this, message, Toast.LENGTH_LONG).show();
                if(registerOk) {
                    // Requests trial access for six module ids off the main thread using the
                    // device's ANDROID_ID, then opens EditInfo. registerOk is set true again
                    // before finish because this handler clears it below, and finish calls
                    // dontSayHi only when it is true.
                    new WebTask(RegisterFirst.this){
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            String deviceID =
                                Settings.System.getString(RegisterFirst.this.getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                            tryRequestTrial(deviceID, 2);
                            tryRequestTrial(deviceID, 6);
                            tryRequestTrial(deviceID, 3);
                            tryRequestTrial(deviceID, 4);
                            tryRequestTrial(deviceID, 5);
                            tryRequestTrial(deviceID, 7);
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            RegisterFirst.this.startActivity( new Intent( RegisterFirst.this, EditInfo.class ) );
                            registerOk = true;
                            RegisterFirst.this.finish();
                        }
                    }.execute();
                }
            }
            // Covers the paths where registerOk was false, such as a failed request, so the
            // spinner does not stay up.
            if(registerProgress.isShowing()){
                try{
                    dismissDialog(PROGRESS_DIALOG_REGISTER);
                }catch(IllegalArgumentException e){
                    //Dont fuss about it
                }
            }
            // Cleared so that a later attempt does not see this attempt's flags.
            registerOk = false;
            userExists = false;
        }
    };

    /**
     * RESULT_OK is set only after saving succeeds; onKeyDown sets RESULT_CANCELED when back is
     * pressed.
     */
    private void saveChanges() throws SQLException{
        saveUserChanges();
        setResult(Activity.RESULT_OK);
    }

    /**
     * Save settings related to the user account (UserInfo)
     */
    private void saveUserChanges() throws SQLException {
        // The first save returns the new row id, which is kept only when positive, so later saves
        // of the same mUser take the else branch. A non-positive id leaves -1, and the next save
        // goes through the first branch again.
        if (mUser.id == -1L) {
            long id = UserInfoController.getInstance(getApplicationContext()).saveUserInfo(mUser);
            if (id > 0) {
                mUser.id = id;
            }
        } else {
            UserInfoController.getInstance(getApplicationContext()).saveUserInfo(mUser);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only sets the result; super still handles the key, so back keeps its default behaviour.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            setResult(Activity.RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);

    }

}
