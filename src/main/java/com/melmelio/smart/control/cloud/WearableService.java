/*
 * Pushes a snapshot of the phone's lighting setup to connected wearables through the Wearable Data
 * API. A caller starts the service with requestSync. On Android O and later, onCreate first posts
 * a silent foreground notification. onHandleIntent then runs on the IntentService worker thread,
 * connects a GoogleApiClient synchronously and hands it to onPerformSync. That method reads
 * devices, groups and group memberships from the shared database, plus mesh settings from two
 * preference stores. It packs them into one DataMap under WearableContract.PATH and blocks until
 * the put finishes.
 */
package com.melmelio.smart.control.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.WearableContract;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class WearableService extends IntentService {

    /**
     * IntentService needs a name for its worker thread, and this names it after the class.
     */
    public WearableService() {
        super(WearableService.class.getName());
    }

    public static void requestSync(Context context) {
        Intent service = new Intent(context, WearableService.class);
        // On Android O and later, startForegroundService requires the service to call
        // startForeground soon after it starts, which onCreate does; on older versions
        // ContextCompat falls back to a plain startService.
        ContextCompat.startForegroundService(context, service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below Android O the service runs as an ordinary background service, so no channel or
        // notification is created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.melmelio.kerialed";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "SmartCONTROL",
                    NotificationManager.IMPORTANCE_NONE);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("App is running in background")
                    .setPriority(1)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            // Id 2 identifies this notification; startForeground rejects an id of 0.
            startForeground(2, notification);
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        GoogleApiClient client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // blockingConnect waits on this worker thread; if the connection fails nothing is sent,
        // but the client is still disconnected below.
        ConnectionResult connectionResult = client.blockingConnect();
        if (connectionResult.isSuccess()) {
            onPerformSync(client);
        }

        client.disconnect();
    }

    public void onPerformSync(GoogleApiClient client) {
        // All data goes into a single data item at this path, so each sync replaces the previous
        // snapshot instead of adding another.
        PutDataMapRequest request = PutDataMapRequest.create(WearableContract.PATH);

        ArrayList<DataMap> devices = new ArrayList<>();
        DatabaseHelper database = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Cursor cursor = database.query("devices", new String[] {
                "uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room"
        }, null, null, null);

        // Builds one DataMap per device row, copying columns by name; the room string is also
        // turned into a numeric address through RoomUtils, so both forms reach the wearable.
        while (cursor.moveToNext()) {
            DataMap map = new DataMap();

            map.putString(WearableContract.UUID, cursor.getString(cursor.getColumnIndex("uuid")));
            map.putString(WearableContract.FRIENDLY_NAME, cursor.getString(cursor.getColumnIndex("friendlyName")));
            map.putString(WearableContract.MODEL_NAME, cursor.getString(cursor.getColumnIndex("modelName")));
            map.putString(WearableContract.DISPLAY_NAME, cursor.getString(cursor.getColumnIndex("displayName")));
            map.putString(WearableContract.ROOM, cursor.getString(cursor.getColumnIndex("room")));
            map.putInt(WearableContract.ROOM_ADDRESS, RoomUtils.getRoomAddress(this, cursor.getString(cursor.getColumnIndex("room"))));

            devices.add(map);
        }

        cursor.close();

        request.getDataMap().putDataMapArrayList(WearableContract.DEVICES, devices);

        ArrayList<DataMap> groups = new ArrayList<>();
        cursor = database.query("groups", new String[] {
                "uuid",
                "displayName",
                "address"
        }, null, null, null);

        // For each group, a second query on devices_groups collects the UUIDs of its member
        // devices; a group with no members still gets an empty list under DEVICE_UUIDS.
        while (cursor.moveToNext()) {
            DataMap map = new DataMap();

            map.putString(WearableContract.UUID, cursor.getString(cursor.getColumnIndex("uuid")));
            map.putString(WearableContract.DISPLAY_NAME, cursor.getString(cursor.getColumnIndex("displayName")));
            map.putInt(WearableContract.GROUP_ADDRESS, cursor.getInt(cursor.getColumnIndex("address")));

            ArrayList<String> deviceUuids = new ArrayList<>();
            SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", cursor.getString(cursor.getColumnIndex("uuid")));
            Cursor subCursor = database.query("devices_groups", new String[] {
                    "device_uuid"
            }, builder.getSelection(), builder.getSelectionArgs(), null);

            while (subCursor.moveToNext()) {
                deviceUuids.add(subCursor.getString(subCursor.getColumnIndex("device_uuid")));
            }

            // Closing the sub-cursor inside the loop keeps only one open at a time alongside the
            // outer cursor.
            subCursor.close();

            map.putStringArrayList(WearableContract.DEVICE_UUIDS, deviceUuids);

            groups.add(map);
        }

        cursor.close();
        database.close();

        request.getDataMap().putDataMapArrayList(WearableContract.GROUPS, groups);

        SharedPreferences sharedPreferences = getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        // Mesh values that were never stored are sent as null strings rather than left out.
        request.getDataMap().putString(WearableContract.MESH_NAME, sharedPreferences.getString("mesh_name", null));
        request.getDataMap().putString(WearableContract.MESH_PASSWORD, sharedPreferences.getString("mesh_password", null));
        request.getDataMap().putString(WearableContract.LONG_TERM_KEY, sharedPreferences.getString("long_term_key", null));

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When a preference was never stored, auto mesh is sent as true and setup mesh as false;
        // the same contract constants serve as both preference keys and DataMap keys.
        request.getDataMap().putBoolean(WearableContract.KEY_AUTO_MESH, defaultSharedPreferences.getBoolean(WearableContract.KEY_AUTO_MESH, true));
        request.getDataMap().putBoolean(WearableContract.KEY_SETUP_MESH, defaultSharedPreferences.getBoolean(WearableContract.KEY_SETUP_MESH, false));

        PutDataRequest putDataRequest = request.asPutDataRequest();
        // Urgent items are delivered to wearables right away instead of being batched.
        putDataRequest.setUrgent();
        // await blocks until the put completes, so onHandleIntent does not disconnect the client
        // before the data item is handed over.
        Wearable.DataApi.putDataItem(client, putDataRequest).await();
    }
}
