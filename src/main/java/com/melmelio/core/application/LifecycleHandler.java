/*
 * Application-wide activity callbacks that attach each resumed AwoxActivity to the shared
 * DeviceScanner when it registered scanners, and detach it on pause. On resume it also starts or
 * stops the BLE scan to match that activity's list and, for activities flagged entryPointNeeded
 * while mesh is enabled, turns on auto-connect in DeviceManager. When any activity starts while
 * the static foreground flag is false, it fetches the current Parse user in the background and
 * logs out if the server reports an invalid session token.
 */
package com.melmelio.core.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.common.Log;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks
{

    /**
     * Static and changed only through setIsAppInForeground; onActivityStarted reads it to skip the
     * session check while the app is already in the foreground.
     */
    public static boolean isAppInForeground = false;
    public Handler mHandler = new Handler();

    public static boolean isApplicationVisible()
    {
        return isAppInForeground;
    }

    private boolean isBLEScannerIncluded(List<String> scanners)
    {
        if (scanners.contains(AwoxActivity.BLE_SCANNER)) return true;
        return false;
    }

    public static void setIsAppInForeground(boolean isForeground)
    {
        LifecycleHandler.isAppInForeground = isForeground;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Activities that are not AwoxActivity are ignored here and in onActivityResumed.
        if (activity != null && activity instanceof AwoxActivity)
        {
            AwoxActivity awoxAct = (AwoxActivity) activity;

            DeviceScanner scanController = DeviceScanner.getInstance();
            // Remove listener
            List<String> scanners = awoxAct.getRegisteredScanners();
            // Same condition as in onActivityResumed: an activity that registered no scanners was
            // never added as a listener, so there is nothing to remove.
            if (scanners != null && scanners.size() > 0)
            {
                scanController.unregisterOnScanListener(awoxAct);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (activity != null && activity instanceof AwoxActivity)
        {
            AwoxActivity awoxAct = (AwoxActivity) activity;

            DeviceScanner scanController = DeviceScanner.getInstance();

            // add listener
            List<String> scanners = awoxAct.getRegisteredScanners();
            if (scanners != null && scanners.size() > 0)
            {
                scanController.registerOnScanListener(awoxAct);
            }

            // Every AwoxActivity resume sets the BLE scan state, so an activity without
            // BLE_SCANNER stops a scan left running by the previous one.
            if (isBLEScannerIncluded(scanners))
            {
                scanController.startBLEScan();
            } else
            {
                scanController.stopBLEScan();
            }


            if (awoxAct.entryPointNeeded && DeviceManager.getInstance().isMeshEnabled())
            {
                // Drops every message and runnable pending on mHandler before auto-connect is
                // enabled.
                mHandler.removeCallbacksAndMessages(null);
                DeviceManager.getInstance().enableAutoConnect();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        final Context context = activity.getApplicationContext();
        // The check runs only on a start while the flag says the app is not already in the
        // foreground.
        boolean shouldCheckAccount = !isAppInForeground;

        final ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null && shouldCheckAccount && AccountUtils.hasNetworkConnection(context)
                && !AccountUtils.mDeletedAccount)
        {
            // A Handler built without a Looper binds to the calling thread's Looper, so the fetch
            // is only started after this callback returns; fetchInBackground then does the network
            // work off that thread.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    parseUser.fetchInBackground(new GetCallback<ParseUser>()
                    {
                        @Override
                        public void done(ParseUser parseUser, ParseException e)
                        {
                            // Only an invalid session token leads to logout; success and every
                            // other error code are ignored.
                            if (e != null && e.getCode() == ParseException.INVALID_SESSION_TOKEN)
                            {
                                Log.e(getClass().getName(),
                                        "onActivityStarted() INVALID_SESSION_TOKEN => Log out");
                                AccountUtils.logOut(context);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }
}
