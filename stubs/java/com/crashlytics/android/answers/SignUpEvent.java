package com.crashlytics.android.answers;

/**
 * Stand-in for the Answers analytics SDK's sign-up event (not served): records whether the sign-up succeeded.
 */
public class SignUpEvent {

    private boolean success;

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent success=" + success;
    }
}
