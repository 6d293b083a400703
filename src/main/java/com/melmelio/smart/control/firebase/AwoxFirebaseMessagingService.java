/*
 * Turns incoming push data messages whose "source" is "l4h" into a system notification with a
 * custom layout. onMessageReceived filters messages by source. displayL4HNotification then reads
 * href, message and timestamp from the data map, finds the device named in href through
 * DeviceManager or the local database, and builds the stack of activities to open on tap. Users
 * whose Parse account is not email-verified are sent to LoginActivity instead. MyBinder hands the
 * service instance to bound clients, and showToast keeps mToastToShow on screen for about ten
 * seconds.
 */
package com.melmelio.smart.control.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DevicesFragment;
import com.melmelio.smart.control.HistoryActivity;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorsFragment;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseUser;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AwoxFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Must be assigned before showToast is called; nothing in this class sets it.
     */
    public Toast mToastToShow;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String source = "";
        if (remoteMessage.getData().size() > 0) {
            source = remoteMessage.getData().get("source");
        }
        if ("l4h".equals(source)) {
            displayL4HNotification(remoteMessage);
        }
    }

    /**
     * Display Notification received from L4H
     */
    private void displayL4HNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String href = data.get("href");
        String alert = data.get("message");
        String timestamp = data.get("timestamp");
        String time = "";
        try {
            // A null timestamp becomes an empty string rather than null. Only after a successful
            // parse and format does time get the bullet prefix; otherwise it stays empty and the
            // timestamp view shows nothing.
            Date date = DateUtils.dayTimeTimeZoneFormat.parse(timestamp == null ? "" : timestamp);
            time += DateUtils.timeFormat.format(date);
            time = " \u2022 " + time;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Without href there is no device to point at, so no notification is posted at all.
        if (href == null) {
            Log.e(AwoxFirebaseMessagingService.class.getName(), "displayL4HNotification() href is null ");
            return;
        }
        // Takes everything after the first underscore: href "room_ab12" gives "ab12". With no
        // underscore, indexOf returns -1, so the whole href is used.
        String deviceUUID = href.substring(href.indexOf("_") + 1);

        // Falls back to "alert" inside the JSON in "aps". optString returns null when the key is
        // absent, so the default text below is then used.
        if (alert == null) {
            try {
                String aps = remoteMessage.getData().get("aps");
                if (aps != null) {
                    JSONObject jsonObject = new JSONObject(aps);
                    alert = jsonObject.optString("alert", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached when neither "message" nor aps.alert supplied text, including when aps is
        // missing or is not valid JSON.
        if (alert == null) {
            Log.e(AwoxFirebaseMessagingService.class.getName(), "Alert message not found in notification");
            alert = "Awox device triggered notification";
        }
        Intent[] parentIntents;
        Intent deviceIntent;
        Integer iconResourceId = null;
        ParseUser parseUser = ParseUser.getCurrentUser();

        boolean emailVerifiedFlag = false;
        // A missing logged-in user or a missing emailVerified attribute both count as unverified.
        if (parseUser != null && parseUser.get("emailVerified") != null) {
            emailVerifiedFlag = (Boolean) parseUser.get("emailVerified");
        }

        // An unverified user gets a one-activity stack, so a tap opens only LoginActivity and
        // iconResourceId stays null.
        if (!emailVerifiedFlag) {
            deviceIntent = new Intent(this, LoginActivity.class);
            parentIntents = new Intent[]{deviceIntent};
        } else {
            // A device already known to DeviceManager supplies its descriptor directly. Otherwise
            // the descriptor is rebuilt from the modelName stored for this uuid in the devices
            // table.
            Device device = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);
            String deviceName = "";
            String type = "";
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            DeviceDescriptor deviceDescriptor;
            if (device != null) {
                deviceDescriptor = device.getDeviceDescriptor();
            } else {
                String modelName = databaseHelper.getAttributeValueAsString("devices",
                        "modelName", deviceUUID);
                deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            }
            // With an unknown model, no icon or target screen can be chosen, so the notification
            // is dropped.
            if (deviceDescriptor == null) {
                Log.e(AwoxFirebaseMessagingService.class.getName(), "deviceDescriptor == null for deviceUUID = " + deviceUUID);
                return;
            }
            iconResourceId = deviceDescriptor.getIconResource();
            deviceName = databaseHelper.getAttributeValueAsString("devices",
                    "displayName", deviceUUID);
            // Actuators open DeviceControlActivity and sensors open HistoryActivity; type records
            // which fragment SmartControlActivity should show beneath them.
            if (deviceDescriptor.isActuator) {
                type = DevicesFragment.class.getName();
                deviceIntent = new Intent(this, DeviceControlActivity.class);
                if (device == null) {
                    deviceIntent.putExtra("device_uuid", deviceUUID);
                    deviceIntent.putExtra("device_name", deviceName);
                } else {
                    deviceIntent.putExtra("device_uuid", deviceUUID);
                    // Only a live device can be wrapped in a DeviceItem, so the offline path
                    // passes just the uuid and name extras.
                    DeviceItem deviceItem = new DeviceItem(device);
                    deviceItem.displayName = deviceName;
                    deviceIntent.putExtra("item", deviceItem);
                    deviceIntent.putExtra("device_name", deviceName);
                }
            } else {
                type = SensorsFragment.class.getName();
                deviceIntent = new Intent(this, HistoryActivity.class);
                deviceIntent.putExtra("device_uuid", deviceUUID);
                deviceIntent.putExtra("device_name", deviceName);
            }
            Intent homeIntent = new Intent(this, SmartControlActivity.class);
            homeIntent.putExtra("fragment", type);
            // Order matters for getActivities: the last intent is the one shown, and homeIntent
            // sits below it, so Back lands on SmartControlActivity at the matching fragment.
            parentIntents = new Intent[]{homeIntent, deviceIntent};
        }
        deviceIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        NotificationCompat.Builder mBuilder;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating Notification Channel
        String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.default_notification_channel_id);
        mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // Channels exist only from Android O. The builder already carries this channel id, so the
        // channel is registered here before notify runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "AwoxChannel";
            String description = "Awox notification channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent and overwrites its intents with those for the latest device.
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, parentIntents, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // Called for its effect on the builder: on Lollipop and later it sets the notification
        // accent color.
        getNotificationIcon(mBuilder);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_layout_sensor);
        // Stays null only in the unverified branch, where the layout keeps its default image.
        if (iconResourceId != null) {
            notificationView.setImageViewResource(R.id.notification_image, iconResourceId);
        }
        notificationView.setTextViewText(R.id.notification_title, getResources().getString(R.string.app_name));
        notificationView.setTextViewText(R.id.notification_text, alert);
        notificationView.setTextViewText(R.id.notification_timestamp, time);
        mBuilder.setContent(notificationView);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SmartControlActivity.class);
        Notification notification = mBuilder.build();
        // Auto-cancel dismisses the notification when it is tapped. The fixed id 1 makes each new
        // notification replace the previous one instead of stacking.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(1, notification);
    }

    /**
     * Returns the launcher icon on every version; only the color call depends on the version.
     */
    private int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(32768);
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * Lets a client bound to this service get the service object itself, as
     * FirebaseBackgroundService's ServiceConnection does by casting the IBinder.
     */
    public class MyBinder extends Binder {
        public AwoxFirebaseMessagingService getService() {
            return AwoxFirebaseMessagingService.this;
        }
    }

    public void showToast() {
        final CountDownTimer toastCountDown;
        // Ticks every 1000 ms for 10000 ms. Showing the toast again on each tick keeps it up past
        // its normal duration, and onFinish cancels it at the end.
        toastCountDown = new CountDownTimer(10000, 1000 /*Tick duration*/) {
            public void onTick(long millisUntilFinished) {
                mToastToShow.show();
            }

            public void onFinish() {
                mToastToShow.cancel();
            }
        };
        // Show the toast and starts the countdown
        mToastToShow.show();
        toastCountDown.start();
    }
}
