package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers analytics SDK's login event (not served): records whether the login succeeded.
 */
public class LoginEvent {

    private boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent success=" + success;
    }
}
