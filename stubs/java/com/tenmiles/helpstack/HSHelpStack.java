package com.tenmiles.helpstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.tenmiles.helpstack.gears.HSHappyfoxGear;

/**
 * Stand-in for the HelpStack help desk SDK (not served): holds the gear the app configures and
 * shows a plain help screen naming the signed-in user instead of the help desk.
 */
public class HSHelpStack {

    private static HSHelpStack sInstance;

    private HSHappyfoxGear mGear;

    public static HSHelpStack getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HSHelpStack();
        }
        return sInstance;
    }

    public void setGear(HSHappyfoxGear gear) {
        mGear = gear;
    }

    public HSHappyfoxGear getGear() {
        return mGear;
    }

    public void showHelp(Activity activity) {
        String user = mGear == null || mGear.getParseUserEmail() == null ? "" : "\n\nSigned in as " + mGear.getParseUserEmail();
        new AlertDialog.Builder(activity)
                .setTitle("Help")
                .setMessage("For help with your devices, contact support." + user)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
