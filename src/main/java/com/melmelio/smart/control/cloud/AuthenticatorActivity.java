/*
 * Runs the cloud sign-in screen: validated sign-in through Parse, hand-off to registration,
 * password reset and resending the verification link. onCreate wires both text fields and four
 * buttons to this activity, and onClick sends each button to logIn, createAccount, resetPassword
 * or resendValidationEmail. The last two open CustomDialogFragment, which calls back into
 * onResetPassword or onResendLink once it has a valid address. logIn checks the input, signs out,
 * then signs in; for a verified user it clears old mesh settings, stores the account with the
 * system account manager, turns on sync and finishes with the account name as its result. A single
 * progress dialog field is shared by every background call, shown before each call and cleared in
 * its callback.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.HashMap;

/**
 * This class is an Activity that allows the user to sign in or register an
 * account.
 * <p/>
 *
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements
        TextWatcher, View.OnClickListener, CustomDialogFragment.OnResetPasswordListener,
        CustomDialogFragment.OnResendLinkListener {
    /**
     * These keys name the email and password in the registration intent, in its returned result
     * and in the saved instance state.
     */
    public static final String KEY_EMAIL_ADDRESS = "email_address";
    public static final String KEY_PASSWORD = "password";

    public static final int LAYOUT_ID = R.layout.activity_authenticator;

    /**
     * onActivityResult refills the fields only for this request code combined with RESULT_OK.
     */
    public static final int REQUEST_CODE_REGISTER = 4;

    public ImageView mLogo;
    public TextInputLayout mEmailAddress;
    public TextInputLayout mPassword;
    /**
     * Null whenever no dialog is showing. showProgressDialog creates one only when this is null,
     * and hideProgressDialog dismisses it and sets it back to null, so repeated or overlapping
     * calls never stack dialogs.
     */
    public ProgressDialog mProgressDialog;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    /*
     * Logs in the user with email address and password through Parse. On
     * success the account is added to the account manager and the email
     * address is returned as result.
     */
    private void logIn() {

        // Close soft keyboard.
        View view = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, in which case there is no keyboard
        // to hide.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Set focus on the root layout.
        findViewById(R.id.linear_layout).requestFocus();

        // Get email address and password. Check them.
        final String emailAddress = mEmailAddress.getEditText().getText().toString();
        // Both fields are checked before returning, so errors on both show at once. An empty field
        // gets the "required" message; otherwise the field gets the format or length message.
        boolean emailError = false;
        if (emailAddress.isEmpty()) {
            mEmailAddress.setError(getString(R.string.email_address_required));
            emailError = true;
        } else if (!Authenticator.isEmailAddressValid(emailAddress)) {
            mEmailAddress.setError(getString(R.string.email_address_invalid));
            emailError = true;
        }
        final String password = mPassword.getEditText().getText().toString();
        boolean passwordError = false;
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.password_required));
            passwordError = true;
        } else if (!Authenticator.isPasswordValid(password)) {
            mPassword.setError(getString(R.string.password_invalid));
            passwordError = true;
        }
        // Any input error stops here, before the progress dialog or any network call.
        if (emailError || passwordError) {
            Log.e(getClass().getName(), "logIn()");
            return;
        }

        // Show the progress dialog.
        showProgressDialog();

        // Log out before logging in.
        ParseUser.logOutInBackground(new LogOutCallback() {

            // The sign-out error is ignored; sign-in runs in this callback whatever the outcome,
            // so it always starts after the sign-out finishes.
            @Override
            public void done(ParseException e) {
                // Log in.
                ParseUser.logInInBackground(emailAddress, password, new LogInCallback() {

                    @Override
                    public void done(final ParseUser user, ParseException e) {
                        // Clears the shared logged-out flag on every sign-in reply, whether it
                        // succeeded or failed.
                        AccountUtils.mIsLoggedOut=false;
                        // The dialog is hidden before the outcome is handled, so each outcome
                        // shows its own dialog or toast on a cleared screen.
                        hideProgressDialog();
                        if (user != null) {
                            // Only a user whose emailVerified field is true gets an account. Other
                            // users see the not-verified message, no account is added, and the
                            // activity stays open.
                            if (user.getBoolean("emailVerified")) {
                                // Clean mesh prefs from previous cloud account
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences(Mesh.PREFS_NAME, 0);
                                // In SharedPreferences, putting null for a key removes it, so
                                // these three keys are deleted. apply writes them to disk in the
                                // background.
                                SharedPreferences.Editor edt = prefs.edit();
                                edt.putString("mesh_name", null);
                                edt.putString("mesh_password", null);
                                edt.putString("long_term_key", null);
                                edt.apply();

                                // Links this device's installation record to the user. The save
                                // runs in the background, and its result is not checked.
                                ParseObject installation = ParseInstallation.getCurrentInstallation();
                                installation.put("user", user);
                                installation.saveInBackground();
                                // Add the account to the account manager and enable sync.
                                AccountManager accountManager = AccountManager.getInstance(
                                        AuthenticatorActivity.this);
                                Account account = new Account(emailAddress, Authenticator.ACCOUNT_TYPE);
                                // Save the account on the device with the password entered by the user
                                accountManager.getAccountManager().addAccountExplicitly(account, password, null);
                                // Turns on automatic sync for the home content authority, so the
                                // new account starts syncing without any further user action.
                                ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);

                                // Return the email address.
                                Intent intent = new Intent();
                                intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, emailAddress);
                                intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
                                // Passes the account name and type as the authenticator result and
                                // also as the activity result. This lets both a framework caller
                                // and a startActivityForResult caller read them.
                                setAccountAuthenticatorResult(intent.getExtras());
                                setResult(RESULT_OK, intent);

                                finish();
                            } else {
                                new AlertDialog.Builder(AuthenticatorActivity.this)
                                        .setMessage(R.string.link_not_verified)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        } else {
                            // A connection failure gets the network toast and OTHER_CAUSE gets the
                            // server toast. Every other error code falls through to the generic
                            // sign-in error toast.
                            if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                                // Network issue
                                Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error,
                                        Toast.LENGTH_SHORT).show();
                            } else if (e.getCode() == ParseException.OTHER_CAUSE) {
                                Toast.makeText(AuthenticatorActivity.this, R.string.popup_server_issue,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AuthenticatorActivity.this, R.string.popup_log_in_error,
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Copies whatever the user typed into the registration screen. The result comes back through
     * onActivityResult under REQUEST_CODE_REGISTER.
     */
    public void createAccount() {
        Intent intent = new Intent(this, RegistratorActivity.class);
        intent.putExtra(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        intent.putExtra(KEY_PASSWORD, mPassword.getEditText().getText().toString());
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            if (intent != null) {
                // Replaces both field contents with the values the registration screen returned,
                // so the user can sign in straight away.
                String emailAddress = intent.getStringExtra(KEY_EMAIL_ADDRESS);
                String password = intent.getStringExtra(KEY_PASSWORD);
                mEmailAddress.getEditText().setText(null);
                mEmailAddress.getEditText().append(emailAddress);
                mPassword.getEditText().setText(null);
                mPassword.getEditText().append(password);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This activity watches both fields, so any edit in either one clears the error messages
        // on both.
        mEmailAddress.setError(null);
        mPassword.setError(null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void onClick(View v) {
        // Any other view ID is ignored.
        switch (v.getId()) {
            case R.id.forgot_password:
                resetPassword();
                break;
            case R.id.validation_email:
                resendValidationEmail();
                break;
            case R.id.create_account:
                createAccount();
                break;
            case R.id.log_in:
                logIn();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogo = (ImageView) findViewById(R.id.logo);

        mEmailAddress = (TextInputLayout) findViewById(R.id.email_address);
        mPassword = (TextInputLayout) findViewById(R.id.password);

        mEmailAddress.getEditText().addTextChangedListener(this);
        mPassword.getEditText().addTextChangedListener(this);

        findViewById(R.id.forgot_password).setOnClickListener(this);
        findViewById(R.id.validation_email).setOnClickListener(this);
        findViewById(R.id.create_account).setOnClickListener(this);
        findViewById(R.id.log_in).setOnClickListener(this);

        // Restores the text saved in onSaveInstanceState. The "" default keeps append from
        // receiving null when a key is absent.
        if (savedInstanceState != null) {
            mEmailAddress.getEditText().append(savedInstanceState.getString(KEY_EMAIL_ADDRESS, ""));
            mPassword.getEditText().append(savedInstanceState.getString(KEY_PASSWORD, ""));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any progress dialog still showing from a pending background call, so it is not
        // left attached to a destroyed activity. The listener removals below undo the
        // registrations made in onCreate.
        hideProgressDialog();

        mEmailAddress.getEditText().removeTextChangedListener(this);
        mPassword.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void onResendLink(final String emailAddress) {
        // Show 'please wait' then show a dialog indicating the email address to
        // which the link has been sent
        // or error if any RE-SEND can't be sent
        showProgressDialog();
        // The cloud function receives the address under the "email" parameter.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", emailAddress);

        ParseCloud.callFunctionInBackground("resendVerifyEmail", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object object, ParseException e) {
                hideProgressDialog();
                if (e == null) {
                    new AlertDialog.Builder(AuthenticatorActivity.this)
                            .setMessage(getString(R.string.link_sent, emailAddress))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // A connection failure gets the network toast. For the 141 case, the exact
                    // message text decides which toast appears.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        // Network issue
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error,
                                Toast.LENGTH_SHORT).show();
                    } else if (e.getCode() == 141) {
                        // Cloud function error, the message tells the reason
                        hideProgressDialog();
                        // The message is compared as an exact, case-sensitive string. Any
                        // unrecognised message is logged locally and shown the generic resend
                        // error.
                        if (e.getMessage().equals("EMAIL_VERIFIED")) {
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_account_already_validated,
                                    Toast.LENGTH_SHORT).show();
                        } else if (e.getMessage().equals("INVALID_USER")) {
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_no_account,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e(getClass().getName(), "ParseUser.onResendLink() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_resend_link_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Other exception, log it with its message and code
                        Crashlytics.log(android.util.Log.ERROR, "ParseUser.onResendLink()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "ParseUser.onResendLink() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_resend_link_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onResetPassword(String emailAddress) {
        // Show 'please wait' then show a dialog confirming that the reset email
        // has been sent
        // or error if it can't be sent
        showProgressDialog();
        // Parse sends the reset email to this address; the callback only reports whether the
        // request was accepted.
        ParseUser.requestPasswordResetInBackground(emailAddress, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                hideProgressDialog();
                if (e == null) {
                    // An email was successfully sent with reset instructions.
                    new AlertDialog.Builder(AuthenticatorActivity.this)
                            .setMessage(R.string.reset_sent)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        // Network issue
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error,
                                Toast.LENGTH_SHORT).show();
                    } else if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                        // hideProgressDialog already ran at the top of this callback, so this call
                        // finds the field null and does nothing.
                        hideProgressDialog();
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_no_account,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Other exception, log it with its message and code
                        Crashlytics.log(android.util.Log.ERROR, "onResetPassword()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "onResetPassword() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_reset_password_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The password is saved along with the email, so both fields survive recreation, for
        // example after a screen rotation.
        outState.putString(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getEditText().getText().toString());
    }

    /**
     * Opens the dialog pre-filled with the current email text. The dialog reports back through
     * onResendLink only after the address passes validation.
     */
    public void resendValidationEmail() {
        CustomDialogFragment.instantiate(mEmailAddress.getEditText().getText().toString(),
                CustomDialogFragment.TYPE_RESEND_LINK)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Opens the dialog pre-filled with the current email text. The dialog reports back through
     * onResetPassword once the address is valid.
     */
    public void resetPassword() {
        CustomDialogFragment.instantiate(mEmailAddress.getEditText().getText().toString(),
                CustomDialogFragment.TYPE_RESET_PASSWORD).show(getSupportFragmentManager(), null);
    }

    @Override
    public void setContentView() {
        // Supplies the layout through the base activity's setContentView hook.
        setContentView(R.layout.activity_authenticator);
    }

    public void showProgressDialog() {
        // No dialog is shown while the activity is finishing, and at most one exists at a time.
        if (isFinishing() == false) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getText(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }
    }
    public void updateProgressDialogMessage(final String message) {

     // Can be called from any thread, because the update is posted to the UI thread. It does
     // nothing if no dialog exists when the post runs.
     runOnUiThread(new Runnable() {
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.setMessage(message);
                }
            }
        });
    }

    @Override
    public String[] onRegisterScanner() {
        // Returns null, so there are no scanner values to register.
        return null;
    }
}
