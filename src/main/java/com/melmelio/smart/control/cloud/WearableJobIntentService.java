/*
 * Copies the phone's device and group lists, mesh credentials and two mesh preferences into one
 * Wearable data item at path "/home" so a connected watch can read them. enqueueWork schedules the
 * job under a fixed JOB_ID. onHandleWork then opens a Google API client with a blocking connect on
 * the worker thread, and onPerformSync builds and sends the data map only when that connection
 * succeeds. The client is disconnected after the work returns.
 */
package com.melmelio.smart.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.RoomUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class WearableJobIntentService extends JobIntentService {

    /**
     * JobIntentService expects one job id per service class, so every enqueue uses this same
     * value.
     */
    public static final int JOB_ID = 1001;

    public static void enqueueWork(Context context) {
        Intent intent = new Intent(context, WearableJobIntentService.class);
        JobIntentService.enqueueWork(context, WearableJobIntentService.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        // A blocking connect is acceptable because onHandleWork runs on a background thread; a
        // failed connection skips the sync but still disconnects.
        ConnectionResult connectionResult =  client.blockingConnect();

        if (connectionResult.isSuccess()) {
            onPerformSync(client);
        }
        client.disconnect();
    }

    public void onPerformSync(GoogleApiClient client) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/home");
        ArrayList<DataMap> dataMapList = new ArrayList<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor cursor = databaseHelper.query("devices",
                new String[] {
                        "uuid",
                        "friendlyName",
                        "modelName",
                        "displayName",
                        "room"
                },
                null, null, null);

        // One DataMap per device row; roomAddress is derived from the room column through
        // RoomUtils and stored alongside the raw room value.
        while(cursor.moveToNext()) {
            DataMap dataMap = new DataMap();
            dataMap.putString("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
            dataMap.putString("friendlyName", cursor.getString(cursor.getColumnIndex("friendlyName")));
            dataMap.putString("modelName", cursor.getString(cursor.getColumnIndex("modelName")));
            dataMap.putString("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            dataMap.putString("room", cursor.getString(cursor.getColumnIndex("room")));
            dataMap.putInt("roomAddress",RoomUtils.getRoomAddress(this, cursor.getString(cursor.getColumnIndex("room"))));
            dataMapList.add(dataMap);
        }
        cursor.close();
        putDataMapReq.getDataMap().putDataMapArrayList("devices",dataMapList);

        // A fresh list keeps device entries out of the "groups" list.
        dataMapList = new ArrayList<>();
        cursor = databaseHelper.query("groups",
                new String[] { "uuid", "displayName", "address"},
                null, null, null);
        while(cursor.moveToNext()) {
            DataMap dataMap = new DataMap();
            dataMap.putString("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
            dataMap.putString("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            dataMap.putInt("groupAddress", cursor.getInt(cursor.getColumnIndex("address")));
            ArrayList<String> deviceUuids = new ArrayList<>();

            Cursor associatedDevices;
            SelectionBuilder builder = new SelectionBuilder();
            // For each group, the devices_groups table is queried for rows whose group_uuid
            // matches this group's uuid, and their device_uuid values become the group's
            // deviceUuids list.
            associatedDevices = databaseHelper.query("devices_groups",
                    new String[] {
                            "device_uuid"
                    },
                    builder.where("group_uuid LIKE ?", cursor.getString(cursor.getColumnIndex("uuid"))).getSelection(),
                    builder.getSelectionArgs(),
                    null);

            while(associatedDevices.moveToNext()) {
                deviceUuids.add(associatedDevices.getString(associatedDevices.getColumnIndex("device_uuid")));
            }
            associatedDevices.close();
            dataMap.putStringArrayList("deviceUuids", deviceUuids);
            dataMapList.add(dataMap);
        }
        cursor.close();
        // The helper is closed only after the device query, the group query and every nested
        // membership query have finished.
        databaseHelper.close();
        putDataMapReq.getDataMap().putDataMapArrayList("groups",dataMapList);

        // Mesh name, password and long-term key come from the Mesh preferences file and are
        // written as null when not stored.
        SharedPreferences prefs = getSharedPreferences(Mesh.PREFS_NAME, MODE_PRIVATE);
        putDataMapReq.getDataMap().putString("meshName", prefs.getString("mesh_name",null));
        putDataMapReq.getDataMap().putString("meshPassword", prefs.getString("mesh_password",null));
        putDataMapReq.getDataMap().putString("longTermKey", prefs.getString("long_term_key",null));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When unset, auto mesh defaults to true and mesh enabled defaults to false.
        putDataMapReq.getDataMap().putBoolean("pref_auto_mesh", prefs.getBoolean("pref_auto_mesh",true));
        putDataMapReq.getDataMap().putBoolean("pref_enable_mesh", prefs.getBoolean("pref_enable_mesh",false));

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        // Marked urgent so the data layer sends the item right away instead of batching it; await
        // blocks the worker thread until putDataItem completes.
        putDataReq.setUrgent();

        Wearable.DataApi.putDataItem(client, putDataReq).await();
    }
}
