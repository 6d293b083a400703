/*
 * Provides the system account authenticator for this app's single cloud account type, plus static
 * input checks that the sign-in screen and dialogs share. The checks for email format, disposable
 * domains, password length and name length are plain static methods with no state. addAccount
 * refuses when an account of the requested type already exists and otherwise returns an intent
 * that starts AuthenticatorActivity with the caller's response attached. getAuthToken returns a
 * cached token when one is stored and otherwise returns that same intent. The remaining
 * authenticator callbacks either return null or throw UnsupportedOperationException.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melmelio.core.cloud.AccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating accounts.
 * <p/>
 * The account type is ACCOUNT_TYPE. The account Name is in the email
 * format.
 *
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public static final String AUTH_TOKEN_TYPE = "oauth2";
    /**
     * AuthenticatorActivity uses this type when it creates the Account, so the one-account check
     * in addAccount and the token lookup in getAuthToken apply to the accounts it adds.
     */
    public static final String ACCOUNT_TYPE = "com.melmelio";
    /**
     * Holds the domain labels treated as disposable. isEmailNotDisposable compares whole lowercase
     * labels against these entries for exact equality, so an entry must be a single label written
     * in lowercase with no dots.
     */
    public static ArrayList temporaryEmailDomain = new ArrayList();

    static {
        temporaryEmailDomain.add("trbvn");
        temporaryEmailDomain.add("trashmail");
        temporaryEmailDomain.add("10mail");
        temporaryEmailDomain.add("10minutemail");
        temporaryEmailDomain.add("temp-mail");
        temporaryEmailDomain.add("tempemail");
        temporaryEmailDomain.add("tempmail");
        temporaryEmailDomain.add("guerillamail");
        temporaryEmailDomain.add("mailinator");
        temporaryEmailDomain.add("mohmal");
        temporaryEmailDomain.add("throwawaymail");
        temporaryEmailDomain.add("e4ward");
        temporaryEmailDomain.add("disposemail");
        temporaryEmailDomain.add("spamgourmet");
        temporaryEmailDomain.add("spamfree24");
        temporaryEmailDomain.add("spamex");
        temporaryEmailDomain.add("jetable");
        temporaryEmailDomain.add("yopmail");
        temporaryEmailDomain.add("mailox");
        temporaryEmailDomain.add("vmani");
    }

    /**
     * Kept from construction and used to reach the account manager wrapper and to build intents
     * for the sign-in activity.
     */
    public Context mContext;

    public Authenticator(Context context) {
        super(context);

        mContext = context;
    }

    public static boolean isEmailAddressValid(String emailAddress) {
        String regex = "^[\\w\\.*+/#-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    // Prevent user from registering with temporary mail
    public static boolean isEmailNotDisposable(String emailAddress) {

        String domain = emailAddress.substring(emailAddress.indexOf("@") + 1, emailAddress.lastIndexOf(".")).toLowerCase(Locale.ROOT);


        // Splits the domain into labels and rejects the address if any label is in the list. For
        // example, "mail.yopmail" becomes ["mail", "yopmail"], and "yopmail" is listed, so the
        // result is false. Only whole labels are compared, so "yopmailer" passes.
        if (!Collections.disjoint(temporaryEmailDomain, Arrays.asList(domain.split("\\."))))
            return false;
        else
            return true;
    }

    /**
     * Checks only the length, counted in UTF-16 chars. The range is 8 to 30 inclusive, so 7 chars
     * fails and 30 passes. A null value returns false.
     */
    public static boolean isPasswordValid(String password) {
        if (password == null) {
            return false;
        } else {
            int length = password.length();
            return length >= 8 && length <= 30;
        }
    }

    /**
     * Accepts any non-null value of 1 to 50 chars; both an empty string and null return false.
     */
    public static boolean isFirstNameValid(String password) {
        if (password == null) {
            return false;
        } else {
            int length = password.length();
            return length > 0 && length <= 50;
        }
    }

    /**
     * Uses the same rule as isFirstNameValid: a non-null value of 1 to 50 chars.
     */
    public static boolean isLastNameValid(String password) {
        if (password == null) {
            return false;
        } else {
            int length = password.length();
            return length > 0 && length <= 50;
        }
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        // Looks up existing accounts of the requested type through the app's AccountManager
        // wrapper. One existing account is enough to refuse.
        Account[] accounts = AccountManager.getInstance(mContext).getAccountsByType(accountType);
        if (accounts.length > 0) {
            // We only allow one account.
            Bundle error = new Bundle();
            // Returns an error bundle instead of an intent, so no sign-in screen is started.
            error.putInt(android.accounts.AccountManager.KEY_ERROR_CODE, android.accounts.AccountManager.ERROR_CODE_BAD_REQUEST);
            error.putString(android.accounts.AccountManager.KEY_ERROR_MESSAGE, "Only one account is allowed");
            return error;
        } else {
            // Launch the AuthenticatorActivity and relay the response.
            Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            // Attaching the response lets the activity hand its result back to whoever asked for
            // the account.
            intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            Bundle bundle = new Bundle();
            // A bundle holding KEY_INTENT tells the framework to start this activity for the user
            // rather than treating the call as finished.
            bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);

            return bundle;
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {
        // Returns a null bundle; no credential check is done.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        android.accounts.AccountManager manager = AccountManager.getInstance(mContext).getAccountManager();
        // peekAuthToken reads only the token already cached for this account and type; it does not
        // fetch a new one. A null or empty result sends the user to sign in.
        String token = manager.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(token)) {
            final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            intent.putExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

            final Bundle bundle = new Bundle();
            bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, intent);

            return bundle;
        } else {
            final Bundle result = new Bundle();
            // The success bundle carries the account name, account type and cached token, which is
            // what the framework expects from getAuthToken.
            result.putString(android.accounts.AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(android.accounts.AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

}
