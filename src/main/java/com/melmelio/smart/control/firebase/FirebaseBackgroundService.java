package com.melmelio.smart.control.firebase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 WakefulBroadcastReceiver that receives push messages and forwards the
 notification body to the messaging service.
 */
public class FirebaseBackgroundService extends WakefulBroadcastReceiver {

    public AwoxFirebaseMessagingService messagingServiceBound;
    public boolean isServiceBound = false;

    /**
     * Checks every extra for the key "gcm.notification.body", ignoring case. Each non-null match
     * starts AwoxFirebaseMessagingService with the value under "push_message". An intent without
     * extras does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String key = "";
        if (intent.getExtras() != null) {
            for (String key1 : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key1);
                key = key1;
                if (key.equalsIgnoreCase("gcm.notification.body")) {
                    if (value != null) {
                        Bundle datas = new Bundle();
                        Intent intentMessagingService = new Intent(context,
                                AwoxFirebaseMessagingService.class);
                        // Concatenating with "" turns a value of any type into its string form.
                        datas.putString("push_message", "" + value);
                        intentMessagingService.putExtras(datas);

                        context.startService(intentMessagingService);
                    }
                }
            }
        }
    }

    //Returns an instance to the service bound
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Assumes the bound service returns AwoxFirebaseMessagingService.MyBinder; any other
            // binder throws ClassCastException.
            AwoxFirebaseMessagingService.MyBinder myBinder = (AwoxFirebaseMessagingService.MyBinder) iBinder;
            messagingServiceBound = myBinder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; messagingServiceBound keeps the last instance.
            isServiceBound = false;
        }
    };
}
