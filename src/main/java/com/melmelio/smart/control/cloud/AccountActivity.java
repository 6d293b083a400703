/*
 * Account screen for the current Parse user: shows the email and gravatar, edits first and last
 * name, and keeps a newsletter opt-in in the local settings table. save validates both names,
 * stores them on the user and uploads them. logOut and onDeleteAccount both delete the Smart Lock
 * credential, unregister mReceiver and turn off automatic sync for the device account whose name
 * is the user's email. Both end in resetApp, which clears local state and finishes with
 * KEY_ACTION_DELETE set in the result. mReceiver is registered in onResume and refreshes the
 * fields on each data-changed broadcast.
 */
package com.melmelio.smart.control.cloud;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class AccountActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, DeleteAccountDialogFragment.OnDeleteAccountListener {

    /**
     * Extra put as true in the result by resetApp, after a log-out as well as after a deletion.
     */
    public static final String KEY_ACTION_DELETE = "ACTION";

    public static final int LAYOUT_ID = R.layout.activity_account;

    /**
     * Bundle keys that keep unsaved name edits across recreation; onSaveInstanceState writes them
     * and onCreate reads them.
     */
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";

    public static final String[] SCANNERS = {"BLE_SCANNER"};

    /**
     * Null when no user is logged in, in which case onCreate finishes the activity.
     */
    public ParseUser mParseUser;

    public TextInputLayout mFirstName;
    public TextInputLayout mLastName;

    public CheckBox mNewsletter;

    @Override
    public void setContentView() {

        setContentView(R.layout.activity_account);
    }

    private void delete() {

        // Only shows the confirmation; the deletion itself is in onDeleteAccount, from the
        // OnDeleteAccountListener this activity implements.
        new DeleteAccountDialogFragment().show(getSupportFragmentManager(), null);
    }

    @TargetApi(22)
    private void logOut() {

        // Show progress message
        notify(this, "PROGRESS_MESSAGE");

        // Started before the log-out and not waited for; its outcome is only logged.
        deleteSmartLockCredential();

        // Read before logging out, because the callback below needs it to find the device account.
        final String email = (ParseUser.getCurrentUser() != null) ? ParseUser.getCurrentUser().getEmail() : null;

        // onPause may already have unregistered the receiver, and Android then throws
        // IllegalArgumentException, which is caught.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }

        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {

                // This callback ignores e, so the app is reset even when the log-out failed.
                Answers.getInstance().logCustom(new CustomEvent("Logout"));
                AccountUtils.mIsLoggedOut = true;

                // Disable sync
                android.accounts.Account[] accounts = com.melmelio.core.cloud.AccountManager.getInstance(AccountActivity.this).getAccountsByType("com.melmelio");

                for (android.accounts.Account account : accounts) {

                    // Only the first account named after the email has sync turned off; with a
                    // null email none matches.
                    if (account.name.equals(email)) {

                        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                        break;
                    }
                }

                // Reset app
                resetApp();
            }
        });
    }

    /**
     * Clears preferences, resets the gateway connection, unlinks the bridge, stops every scan and
     * resets the new-device popup before reporting RESULT_OK and finishing.
     */
    private void resetApp() {

        AccountUtils.clearSharedPreferences(getApplicationContext());

        mDeviceScanner.getGatewareScanner().resetL4HConnexion();
        mDeviceScanner.unlinkBridgeAndShutdown();
        DeviceScanner.getInstance().stopScanAll();

        DeviceUtils.resetPopupNewDevice(PreferenceManager.getDefaultSharedPreferences(this));

        // Show succeed message
        notify(this, "SUCCEED_MESSAGE");

        Intent intent = new Intent();
        intent.putExtra(KEY_ACTION_DELETE, true);
        setResult(RESULT_OK, intent);

        finish();
    }

    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {

            // Refresh the UI
            String[] columns = new String[]{
                    "newsletter_opt_in"
            };
            // Only the first row of the settings table is read.
            Cursor cursor = mHelper.query("settings", columns, null, null, null);

            if (cursor.moveToNext()) {
                mNewsletter.setChecked(cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) == 1);
            }

            cursor.close();

            // Names are reloaded from mParseUser as held, without fetching it again.
            if (mParseUser != null && mFirstName.getEditText() != null && mLastName.getEditText() != null) {

                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            }

            // Rebuilds the menu so onCreateOptionsMenu checks the lock flag again.
            invalidateOptionsMenu();
        }
    };

    private void save() {

        // Hide the keyboard
        View view = getCurrentFocus();
        if (view != null) {

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Moving focus to the layout takes it off the text fields.
        findViewById(R.id.linear_layout).requestFocus();

        // Both fields are checked before returning, so both can show an error at once; an empty
        // first name together with an invalid last name flags both fields.
        boolean isInvalidInput = false;

        String firstName = mFirstName.getEditText().getText().toString();
        if (firstName.isEmpty()) {

            mFirstName.setError(getString(R.string.first_name_required));
            isInvalidInput = true;
        } else if (!Authenticator.isFirstNameValid(firstName)) {

            mFirstName.setError(getString(R.string.first_name_invalid));
            isInvalidInput = true;
        }

        String lastName = mLastName.getEditText().getText().toString();
        if (lastName.isEmpty()) {

            mLastName.setError(getString(R.string.last_name_required));
            isInvalidInput = true;
        } else if (!Authenticator.isLastNameValid(lastName)) {

            mLastName.setError(getString(R.string.last_name_invalid));
            isInvalidInput = true;
        }

        if (isInvalidInput) {

            Log.e(AccountActivity.class.getName(), "save() error");
            return;
        }

        // The names are set on the user before the upload, so they stay on the local object even
        // if the upload fails.
        mParseUser.put("firstName", firstName);
        mParseUser.put("lastName", lastName);

        // Show progress message
        notify(this, "PROGRESS_MESSAGE");

        // Upload to parse backend
        mParseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                // Show succeed message
                AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");

                // The newsletter choice goes to the local settings on every outcome, a failed
                // upload included.
                PreferencesHelper.update(mHelper, mNewsletter.isChecked());

                if (e == null) {

                    // The screen closes only on success; on failure it stays open with the edits.
                    finish();
                } else {

                    // A connection failure gets the network toast; any other code is logged to
                    // Crashlytics and gets the save-error toast.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Crashlytics.log(android.util.Log.ERROR, "save()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "save() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AccountActivity.this, R.string.popup_save_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public String[] onRegisterScanner() {

        return SCANNERS;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any edit of either field clears the errors of both.
        mFirstName.setErrorEnabled(false);
        mLastName.setErrorEnabled(false);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.log_out) {

            logOut();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mParseUser = ParseUser.getCurrentUser();

        GravatarImageView profilePhoto = (GravatarImageView) findViewById(R.id.profile_photo);

        mFirstName = (TextInputLayout) findViewById(R.id.first_name);
        mFirstName.getEditText().addTextChangedListener(this);

        mLastName = (TextInputLayout) findViewById(R.id.last_name);
        mLastName.getEditText().addTextChangedListener(this);

        profilePhoto.setDefaultImageResId(R.drawable.profile_photo);

        findViewById(R.id.log_out).setOnClickListener(this);

        // finish does not return, so with no user the newsletter checkbox below is still set up.
        if (mParseUser == null) {

            finish();
        } else {

            String email = mParseUser.getEmail();
            profilePhoto.setEmailAddress(email);
            setTitle(email);

            // The fetch runs only with a network connection. Its callback is asynchronous, so it
            // can arrive after the text set below and replace it, restored edits included.
            if(AccountUtils.hasNetworkConnection(this)) {

                mParseUser.fetchInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {

                        if (object != null) {
                            mFirstName.getEditText().setText(object.getString("firstName"));
                            mLastName.getEditText().setText(object.getString("lastName"));
                        }
                    }
                });
            }

            // After recreation the saved edits take precedence over the user's stored names.
            if(savedInstanceState != null) {

                mFirstName.getEditText().setText(savedInstanceState.getString(KEY_FIRST_NAME, ""));
                mLastName.getEditText().setText(savedInstanceState.getString(KEY_LAST_NAME, ""));
            } else {
                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            }
        }

        mNewsletter = (CheckBox) findViewById(R.id.newsletter_cb);
        mNewsletter.setChecked(PreferencesHelper.isNewsletterChecked(mHelper));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_account, menu);

        // A user with the lock flag set cannot choose delete.
        if (mParseUser != null && mParseUser.getBoolean("lock")) {

            menu.findItem(R.id.menu_delete).setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.menu_delete:

                delete();
                break;

            case R.id.menu_save:

                save();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removes the listeners added in onCreate.
        mFirstName.getEditText().removeTextChangedListener(this);
        mLastName.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void onPause() {

        // Shown on every pause.
        notify(this, "SUCCEED_MESSAGE");

        super.onPause();

        // Pairs with the registration in onResume; logOut or onDeleteAccount may have unregistered
        // it already.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registered only while resumed, so broadcasts sent during a pause do not refresh the
        // fields.
        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by onCreate when savedInstanceState is not null.
        outState.putString(KEY_FIRST_NAME, mFirstName.getEditText().getText().toString());
        outState.putString(KEY_LAST_NAME, mLastName.getEditText().getText().toString());
    }

    @Override
    public void onDeleteAccount() {

        // Show progress message
        notify(this, "PROGRESS_MESSAGE");

        // Taken before the deletion, because the sync loop below needs it to match the device
        // account afterwards.
        final String email = mParseUser.getEmail();

        // An earlier failed deletion may already have unregistered it. The exception is caught as
        // in logOut.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }

        deleteSmartLockCredential();

        mParseUser.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {

                // Show succeed message
                AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");

                // Sync is turned off and the user logged out only after a successful deletion.
                if (e == null) {

                    // Disable sync
                    android.accounts.Account[] accounts = com.melmelio.core.cloud.AccountManager.getInstance(AccountActivity.this).getAccountsByType("com.melmelio");

                    for (android.accounts.Account account : accounts) {

                        if (account.name.equals(email)) {

                            ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                            break;
                        }
                    }

                    Answers.getInstance().logCustom(new CustomEvent("DeleteAccount"));

                    ParseUser.logOutInBackground(new LogOutCallback() {
                        @Override
                        public void done(ParseException e) {

                            // A failed log-out skips mDeletedAccount and resetApp; only the error
                            // is logged and a toast shown.
                            if (e != null) {
                                Crashlytics.log(android.util.Log.ERROR, "onDeleteAccount().logOutInBackground()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                                Crashlytics.logException(e);
                                Log.e(getClass().getName(), "onDeleteAccount().logOutInBackground()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                                Toast.makeText(AccountActivity.this, R.string.popup_delete_account_error, Toast.LENGTH_SHORT).show();

                                return;
                            }

                            AccountUtils.mDeletedAccount = true;
                            // Reset app
                            resetApp();
                        }
                    });
                } else {

                    // A connection failure only shows the network toast; other codes are also
                    // logged to Crashlytics.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {

                        Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                        Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : CONNECTION_FAILED " + e.getMessage());
                    } else {

                        Crashlytics.log(android.util.Log.ERROR, "onDeleteAccount()" , "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AccountActivity.this, R.string.popup_delete_account_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Deletes the credential cached by the application when there is one; otherwise requests a
     * password credential and deletes the one returned.
     */
    private void deleteSmartLockCredential() {
        final CredentialsClient credentialsClient =
                Credentials.getClient(getApplicationContext());
        Credential credential = ((SmartControlApplication)getApplicationContext()).getSmartLockCredential();
        if(credential != null) {
            credentialsClient.delete(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Exception e = task.getException();
                        Log.e(getClass().getName(), "deleteSmartLockCredential() error deleting credentials clients " + e.getMessage());
                    }
                }
            });
        } else {
            CredentialRequest credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            credentialsClient.request(credentialRequest)
                    .addOnCompleteListener(
                            new OnCompleteListener<CredentialRequestResponse>() {
                                @Override
                                public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                                    // An unsuccessful request deletes nothing and logs nothing.
                                    if (task.isSuccessful()) {
                                        Credential smartLockCredential = task.getResult().getCredential();
                                        deleteSmartLockCredential(credentialsClient, smartLockCredential);
                                    }
                                }
                            });
        }
    }

    /**
     * Same deletion as the cached-credential branch above, for a credential received from a
     * request.
     */
    private void deleteSmartLockCredential(final CredentialsClient credentialsClient, Credential credential) {
        credentialsClient.delete(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    Log.e(getClass().getName(), "deleteSmartLockCredential() error deleting credentials clients " + e.getMessage());
                }
            }
        });
    }
}
