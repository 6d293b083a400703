/*
 * Registers the sync-finished receiver in onResume and removes it in onPause, so the calls stay
 * paired across each resume and pause. Each resume either requests a sync or, when there is no
 * network, opens InternetAccessActivity. Back is ignored until the broadcast arrives.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;

/**
 * Requests a sync and opens {@link SmartControlActivity} once the sync has finished.
 */
public class PendingActionActivity extends ToolbarActivity {

    public BroadcastReceiver mReceiverSyncFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finish() comes first so this screen is not left on the back stack under
            // SmartControlActivity.
            finish();
            startActivity(new Intent(PendingActionActivity.this, SmartControlActivity.class));
        }
    };

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"BLE_SCANNER"};
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public void onPause() {
        // Sends SUCCEED_MESSAGE through the inherited notify before pausing.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        // Must match the registration in onResume; Android throws IllegalArgumentException when it
        // unregisters a receiver that is not registered.
        unregisterReceiver(mReceiverSyncFinished);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mReceiverSyncFinished, new IntentFilter("com.melmelio.smart.control.action.SYNC_FINISHED"));

        // This check runs on every resume, so coming back from InternetAccessActivity with a
        // connection retries the sync.
        if (AccountUtils.hasNetworkConnection(this)) {
            notify(this, "PROGRESS_MESSAGE");
            SyncAdapter.requestSync(this, false, null);
        } else
            startActivity(new Intent(this, InternetAccessActivity.class));
    }

    @Override
    public void onBackPressed() {
        // intentionally empty, back is disabled while waiting for the sync.
    }
}
