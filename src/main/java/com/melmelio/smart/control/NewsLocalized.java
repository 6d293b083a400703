package com.melmelio.smart.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One news text in one language; whether it was read is kept per news id.
 */
public class NewsLocalized {

    public static final String PREFS_NAME = "NEWS";

    public SharedPreferences mPrefs;
    public String mId;
    public String mText;

    public NewsLocalized(Context context, String id, String text) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        mId = id;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public boolean isUnread() {
        return !mPrefs.getBoolean(mId, false);
    }

    public void markRead() {
        mPrefs.edit().putBoolean(mId, true).apply();
    }
}
