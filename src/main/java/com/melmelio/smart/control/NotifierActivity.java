package com.melmelio.smart.control;

import android.app.Activity;

import com.melmelio.core.application.AwoxActivity;

/**
 * Base of the app's activities: an AwoxActivity that can show a blocking progress dialog.
 * notify(activity, "PROGRESS_MESSAGE") shows it, notify(activity, "SUCCEED_MESSAGE") hides it.
 * Both may be called from any thread and more than once.
 */
public abstract class NotifierActivity extends AwoxActivity {

    public ConnexionDialog mProgressDialog;

    public void notify(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("PROGRESS_MESSAGE".equals(message)) {
                    if ((mProgressDialog == null || !mProgressDialog.isShowing()) && !activity.isFinishing()) {
                        mProgressDialog = new ConnexionDialog(activity, getString(R.string.please_wait), false);
                        mProgressDialog.show();
                    }
                } else if ("SUCCEED_MESSAGE".equals(message) && mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }
}
