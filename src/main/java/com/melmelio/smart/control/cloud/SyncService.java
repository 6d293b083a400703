/*
 * Creates one SyncAdapter for the whole process the first time the service is created, and hands
 * its binder to the sync framework on each bind.
 */
package com.melmelio.smart.control.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melmelio.core.cloud.SyncAdapter;

/**
 * Hosts the sync adapter for the platform sync framework (xml/syncadapter).
 */
public class SyncService extends Service {

    public static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The class lock stops two service instances from both creating an adapter, so later
        // instances reuse the first one.
        synchronized (SyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true, false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
