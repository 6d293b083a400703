package com.melmelio.smart.control.cloud;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.melmelio.smart.control.ToolbarActivity;

/**
 * The platform's AccountAuthenticatorActivity on the app's toolbar activity: when started by the
 * authenticator, it hands the result set with setAccountAuthenticatorResult (or a cancel) back to
 * the AccountManager response on finish.
 */
public abstract class AccountAuthenticatorActivity extends ToolbarActivity {

    public AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    public Bundle mResultBundle;

    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
