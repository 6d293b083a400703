package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics SDK (not served): the events the app logs are written to the Android log
 * instead of being sent to an analytics service.
 */
public class Answers {

    private static final String TAG = "Answers";

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, event.toString());
    }
}
