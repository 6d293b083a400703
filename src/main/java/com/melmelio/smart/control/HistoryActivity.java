/*
 * Shows the state and change history of one device whose uuid comes in the launching Intent, and
 * hands all display and cloud loading to the HistoryFragment in its layout. onCreate sends users
 * with no Parse session to LoginActivity, and closes when neither Wi-Fi nor mobile data is
 * connected. Otherwise it checks that the Gateware manager is started and its cloud resource is
 * ready; if not, it waits DELAY_FOR_CLOUD_INIT ms on a Timer and checks once more. loadHistory
 * connects to the cloud with the user's session token when needed, and the connectingToL4HCloud
 * flag drops calls made while that connection is pending. Between onResume and onPause a local
 * broadcast receiver refreshes the current state and the history whenever the shown device is
 * updated.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HistoryActivity extends ToolbarActivity
{
    /**
     * Returned as is by onRegisterScanner and holds no names.
     */
    public static final String[] SCANNERS = {};
    /**
     * Inflated by setContentView() below.
     */
    public static int LAYOUT_ID = R.layout.activity_history;

    /**
     * Keys of the launching Intent's extras; the Device object itself is read under the literal
     * key "device" instead.
     */
    public static final String EXTRA_DEVICE_UUID = "device_uuid";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_CURRENT_SENSOR_STATE = "current_state";

    /**
     * Set to true just before handleL4HCloudConnectAction and back to false in either listener
     * branch. While it is true, loadHistory returns at once, so refreshes that overlap the
     * connection are dropped rather than queued.
     */
    public boolean connectingToL4HCloud = false;

    // Used to avoid connection error when calling loadHistory() because Gateware has not finished
    // its initialization
    public static int DELAY_FOR_CLOUD_INIT = 3000; // 3 seconds
    /**
     * Wait between a matching device broadcast and the history reload it triggers.
     */
    public static int DELAY_FOR_HISTORY_REFRESH = 500; // 0.5 second
    /**
     * Created only on the not-ready path of onCreate and cancelled in onPause, so a check still
     * pending at pause never runs; onResume does not schedule it again.
     */
    public Timer gatewareInitTimer;
    public DatabaseHelper mHelper;
    /**
     * Looked up in onCreate only on the path where the activity stays open; the receiver,
     * loadHistory and the readiness check all call it directly.
     */
    public HistoryFragment historyFragment;
    /**
     * Read by HistoryFragment.displayCurrentState through a cast of its host activity. It comes
     * from the Intent, from a DeviceManager lookup by uuid, or from the latest matching broadcast.
     */
    public Device currentDevice;
    /**
     * Taken from EXTRA_DEVICE_UUID; the receiver ignores broadcasts for any other uuid.
     */
    public String deviceUUID;

    /**
     * True only when the Gateware manager exists, its cloud resource is ready and it is started.
     * The null test comes first, so the && short-circuits before the other two calls could run on
     * a null manager.
     */
    private boolean isGatewareAndCloudReady()
    {
        return (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() != null &&
                DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudResourceReady() &&
                DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isStarted());
    }

    /**
     * Loads the history for the given uuid through the fragment. It first connects to the cloud if
     * the manager reports no connection, and loads only after that connection succeeds.
     */
    private void loadHistory(String deviceUUID)
    {
        if (connectingToL4HCloud)
        {
            return;
        }

        // Check cloud connection
        if (!DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected())
        {
            // The Parse session token and the cloud account type string resource are the connect
            // credentials; onCreate has already made sure a current user exists.
            String sessionToken = ParseUser.getCurrentUser().getSessionToken();
            String cloudAccountType = getResources().getString(R.string.cloud_account_type);

            // Set before the call so that a second loadHistory arriving during the connect returns
            // at the first check.
            connectingToL4HCloud = true;
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleL4HCloudConnectAction(sessionToken, cloudAccountType, new GWListener()
            {
                @Override
                public void onSuccess(JSONObject json)
                {
                    // History is requested only once the connection succeeds; on error nothing is
                    // loaded until a later call.
                    historyFragment.loadHistory(deviceUUID);
                    connectingToL4HCloud = false;
                }

                @Override
                public void onError(int errorCode, String errorMessage)
                {
                    // Clearing the flag on error lets the next broadcast-driven loadHistory try to
                    // connect again.
                    Log.e(getClass().getName(),"onCreate() => handleL4HCloudConnectAction() error : " + errorMessage);
                    connectingToL4HCloud = false;
                }
            });
        }
        else
        {
            // Already connected, so the fragment can query the cloud straight away.
            historyFragment.loadHistory(deviceUUID);
        }
    }

    /**
     * Reacts only to broadcasts with a "DEVICE" extra whose uuid matches deviceUUID. The current
     * state is shown at once, and history is reloaded on the UI thread DELAY_FOR_HISTORY_REFRESH ms
     * later, timed by a new Timer. Each matching broadcast creates its own Timer, cancelled once
     * its task runs.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // update current sensor state and history...
                if (intent.hasExtra("DEVICE"))
                {
                    final Device sensor = intent.getParcelableExtra("DEVICE");

                    if (sensor.uuid.equals(deviceUUID))
                    {
                        // Stored before displayCurrentState because the fragment reads the device
                        // from this field.
                        currentDevice = sensor;
                        historyFragment.displayCurrentState();

                        final Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                // The Timer cancels itself from inside its only task, so its
                                // thread ends after this single run.
                                timer.cancel();
                                // loadHistory works on the fragment and the connect flag, so it is
                                // sent to the UI thread rather than run on the Timer thread.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadHistory(sensor.uuid);
                                    }
                                });
                            }
                        };

                        timer.schedule(timerTask, DELAY_FOR_HISTORY_REFRESH);
                    }
                }
            }
        };

    /**
     * Counts only Wi-Fi and mobile data; any other network type reports no internet.
     * getNetworkInfo returns null for a type the device lacks, hence the null tests.
     */
    public boolean isInternetAvailable()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected())
        {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected())
        {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a logged-in Parse user, nothing can be loaded from the cloud.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null)
        {
            // The flags start LoginActivity as a fresh task and clear the old one, so Back cannot
            // return to this screen.
            finish();

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else if (!isInternetAvailable())
        {
            // With no connection the screen just closes; the user sees nothing beyond this log
            // entry.
            Log.e(HistoryActivity.class.getName(), "onCreate() Cannot load history because internet is not available");
            finish();
        }
        else
        {
            // The fragment must be declared in the layout under this id; every later step assumes
            // it is non-null.
            historyFragment = (HistoryFragment) getFragmentManager().findFragmentById(R.id.history_fragment);
            mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            deviceUUID = getIntent().getStringExtra(EXTRA_DEVICE_UUID);
            // May be null, in which case the device is looked up by uuid once Gateware is ready.
            currentDevice = getIntent().getParcelableExtra("device");

            // Get Device Name passed by calling Activity
            String deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);

            getSupportActionBar().setTitle(deviceName);


            // Empties the state text until a real state is known.
            historyFragment.clearCurrentState();

            if (!isGatewareAndCloudReady())
            {
                // With no manager yet, a scan is started in the hope that the manager is ready by
                // the time the delayed check runs.
                if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null)
                {
                    DeviceScanner.getInstance().startGatewareScan();
                }

                // One retry only: if Gateware is still not ready after DELAY_FOR_CLOUD_INIT ms,
                // the activity closes instead of waiting longer.
                final Runnable readinessCheck = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Handed to the UI thread by the Timer below, as it updates the fragment.
                        if (isGatewareAndCloudReady())
                        {
                            if (currentDevice == null)
                            {
                                currentDevice = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);
                            }

                            if (currentDevice != null)
                            {
                                loadHistory(deviceUUID);
                                historyFragment.displayCurrentState();
                            }
                            else
                            {
                                // A uuid that DeviceManager does not know opens
                                // SmartControlActivity; this activity is not finished.
                                Log.e(getLocalClassName(), "Device does not belong to current user => Fallback to My Devices screen");
                                Intent intent = new Intent(getApplicationContext(), SmartControlActivity.class);
                                startActivity(intent);
                            }
                        }
                        else
                        {
                            Log.e(getLocalClassName(), "HOUSTON WE HAVE A PROBLEM => Gateware is still not ready to handle cloud action");
                            finish();
                        }
                    }
                };

                // The Timer thread only posts the check to the UI thread; the check itself runs
                // there.
                gatewareInitTimer = new Timer();
                gatewareInitTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(readinessCheck);
                    }
                }, DELAY_FOR_CLOUD_INIT);
            }
            else
            {
                // Gateware is already ready, so the same steps as readinessCheck run at once with
                // no delay.
                if (currentDevice == null)
                {
                    currentDevice = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);
                }

                if (currentDevice != null)
                {
                    loadHistory(deviceUUID);
                    historyFragment.displayCurrentState();
                }
                else
                {
                    Log.e(getLocalClassName(), "Device does not belong to current user => Fallback to My Devices screen");
                    Intent intent = new Intent(getApplicationContext(), SmartControlActivity.class);
                    startActivity(intent);
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_rules, menu);
        return super.onCreateOptionsMenu(menu);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    ////    Callbacks from Recycler View
    ////
    ////////////////////////////////////////////////////////////////////////////
    public boolean onItemClick(GroupItem gi)
    {
        // True only for an item with a uuid; nothing else is done here.
        if (gi.uuid != null)
        {
            return true;
        }

        return false;
    }

    @Override
    public void setContentView()
    {
        setContentView(LAYOUT_ID);
    }

    ////////////////////////////////////////////////////////////////////////////
    ////
    ////    Scanners callbacks
    ////
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String[] onRegisterScanner()
    {
        return SCANNERS;
    }

    /**
     * The receiver is unregistered and the pending readiness check cancelled, so neither reaches
     * the fragment while the activity is paused.
     */
    @Override
    public void onPause()
    {
        // unregister broadcast listener
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiverLocal);

        if (gatewareInitTimer != null)
        {
            gatewareInitTimer.cancel();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // register broadcast listener
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow behaves as Back.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }
}
