/*
 * Applies a widget's power state to that widget's saved devices as a started service; on Android O
 * and later it runs in the foreground. onStartCommand reads the widget id and state, rewrites the
 * state to controllers already collected, and starts or extends a 5 s scan. onScan picks a route
 * for each new widget device: direct BLE connect, mesh write, gateware, or Bluefi over Wi-Fi.
 * onConnected writes the state once a link is up. When the scan ends the service stops after
 * WRITE_DELAY, and onDestroy disconnects controllers, resets DeviceManager and restores
 * auto-connect.
 */
package com.melmelio.smart.control.appwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceListenerService;
import com.melmelio.smart.control.PowerStatePreferences;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetService extends DeviceListenerService implements DeviceScanner.OnScanListener
{
   public static final String EXTRA_POWER_STATE = "power_state";

   /**
    * Scan window in milliseconds (5 s), restarted on every start command.
    */
   public static final long SCAN_DURATION = 5000;

   /**
    * Delay in milliseconds between the end of the scan and stopSelf, so pending writes can
    * complete.
    */
   public static final long WRITE_DELAY = 2000;

   /**
    * Null until the first start command, then reused across commands, so later taps reach devices
    * already found.
    */
   public ArrayList<DeviceController> mControllers;

   public DeviceScanner mScanner;

   public int mAppWidgetId;

   public int mPowerState;

   public final Handler mHandler = new Handler();

   @Override
   public IBinder onBind(Intent intent)
   {
      // Not bindable; the service is only started.
      return null;
   }

   @Override
   public void onCreate()
   {
      // From Android 8 on, the service is promoted to the foreground with notification id 2 so it
      // can keep scanning. The channel uses IMPORTANCE_NONE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel notificationChannel = new NotificationChannel("com.melmelio.kerialed", "SmartCONTROL", NotificationManager.IMPORTANCE_NONE);
         NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         manager.createNotificationChannel(notificationChannel);
         Notification notification = new NotificationCompat.Builder(this, "com.melmelio.kerialed")
               .setOngoing(true)
               .setContentTitle("App is running in background")
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setCategory(Notification.CATEGORY_SERVICE).build();
         startForeground(2, notification);
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      if (mControllers != null)
      {
         for (DeviceController controller : mControllers)
         {
            // Only controllers that are connecting or connected are unhooked and disconnected.
            if (controller.isConnecting() || controller.isConnected())
            {
               controller.unregisterDeviceListener(this);
               controller.disconnect();
            }
         }
      }

      // DeviceManager is reset before auto-connect, disabled at the first start, is turned back
      // on.
      DeviceManager.getInstance().reset();
      DeviceManager.getInstance().enableAutoConnect();
      // Removes pending stop-scan and stopSelf runnables.
      mHandler.removeCallbacksAndMessages(null);
      mScanner.unregisterOnScanListener(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // The scanner is null only on the first command, so auto-connect is disabled once.
      if (mScanner == null)
      {
         DeviceManager.getInstance().disableAutoConnect();
      }
      if (intent != null)
      {
         // An absent widget id gives INVALID_APPWIDGET_ID, which makes isEnabled false for every
         // device.
         mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         mPowerState = intent.getIntExtra(EXTRA_POWER_STATE, 1);
      }

      if (mControllers != null)
      {
         for (DeviceController controller : mControllers)
         {
            // The two flags are always opposites: mesh routing applies only to Telink mesh
            // controllers while mesh is enabled.
            boolean useDirect = !(controller instanceof TelinkMeshController) || !DeviceManager.getInstance().isMeshEnabled();
            boolean useMesh = controller instanceof TelinkMeshController && DeviceManager.getInstance().isMeshEnabled();

            // Connected direct controllers write at once, and mesh controllers write through
            // DeviceManager. Anything else, such as a disconnected direct controller, is only
            // logged and not reconnected.
            if (controller.isConnected() && isEnabled(controller.getDevice()) && useDirect)
            {
               controller.write("power_state", mPowerState);
            }
            else if (isEnabled(controller.getDevice()) && useMesh)
            {
               DeviceController meshController =
                     DeviceManager.getInstance().getController(controller.getDevice(), false);
               meshController.write("power_state", mPowerState);
            }
            else
            {
               Log.e(AppWidgetService.class.getName(),
                     "NOTHING DONE for device " + controller.getDevice());
            }
         }
      }
      else
      {
         mControllers = new ArrayList<>();
      }

      // Scanner registration happens once; later commands only restart the timer.
      if (mScanner == null)
      {
         mScanner = DeviceScanner.getInstance();
         mScanner.registerOnScanListener(this);
         mScanner.startScanAll();
      }
      // Cancels the old stop-scan timer and any pending stopSelf, so each tap gets a fresh 5 s
      // window.
      mHandler.removeCallbacksAndMessages(null);
      mHandler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            mScanner.stopScanAll();
         }
      }, SCAN_DURATION);

      // The restart behaviour comes from DeviceListenerService.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onScanStarted(DeviceScanner scanner)
   {
   }

   @Override
   public void onScan(DeviceScanner scanner, Device device)
   {
      // contains runs first, so devices that already have a controller are skipped before the
      // preferences are read.
      if (!contains(device) && isEnabled(device))
      {
         DeviceManager deviceManager = DeviceManager.getInstance();
         DeviceController controller = deviceManager.getController(device, false /* default is false */);
         if (controller instanceof MeshController)
         {
            MeshController meshController = (MeshController) controller;
            // With Bluetooth off, a mesh device found through a gateware scan switches to its
            // gateware controller when one exists.
            if (!DeviceScanner.getInstance().isBluetoothOn() && controller.getDevice().getIsLinkedByGatewareScan())
            {
               if (meshController.getGatewareController() != null)
               {
                  controller = meshController.getGatewareController();
               }
               else
               {
                  Log.e(AppWidgetService.class.getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND "
                        + " device = " + controller.getDevice());
               }
            }
         }

         // Plain BLE device: it is added, connected, and gets the state in onConnected.
         if (!DeviceUtils.isMeshDevice(device) && !(device instanceof BluefiDevice))
         {
            mControllers.add(controller);

            controller.registerDeviceListener(this);
            controller.connect();
         }
         else if (device instanceof BluefiDevice)
         {
            // BLE mesh route only if the device was linked by scan or mesh, mesh is enabled, and a
            // connected mesh controller exists.
            boolean connectToBluefiDeviceBLE = (device.getLinkedByScan() || device.getLinkedByMesh()) && deviceManager.isMeshEnabled() && deviceManager.getConnectedController() != null;

            if (connectToBluefiDeviceBLE)
            {
               // If local mesh connected to a gateware Bluefi mesh device, connect to the Bluefi device by going through the gateware mesh
               TelinkMeshController meshController = deviceManager.getConnectedController().clone();
               // The clone is retargeted to the Bluefi device so the write uses the existing mesh
               // link.
               meshController.setDevice(device);

               mControllers.add(meshController);
               meshController.write("power_state", mPowerState);
            }
            else
            {
               // Otherwise the Bluefi controller picks its optimal controller. A Bluefi result
               // sends the state over Wi-Fi without being added to the list; any other controller
               // is added, connected, and written in onConnected.
               BluefiController bluefiController = (BluefiController) controller;

               DeviceController optimalController = bluefiController.getOptimalController();
               if (optimalController instanceof BluefiController)
               {
                  // Update device state via Wi-Fi
                  ((BluefiController) optimalController).handlePropertyUpdateViaWifi("power_state", mPowerState);
               }
               else
               {
                  // Local controller
                  mControllers.add(optimalController);
                  optimalController.registerDeviceListener(this);
                  optimalController.connect();
               }
            }
         }
         else
         {
            // Controller for mesh device
            mControllers.add(controller);

            // Mesh device. Routes in order: a connected active controller, then this controller if
            // connected, otherwise connect and write in onConnected.
            DeviceController activeController = deviceManager.getConnectedController();
            if (activeController != null && activeController.isConnected())
            {
               // Use another controller to send command
               controller = deviceManager.getController(device, false);
               controller.write("power_state", mPowerState);
            }
            else if (controller.isConnected())
            {
               controller.write("power_state", mPowerState);
            }
            else if (controller instanceof GatewareController)
            {
               if (controller.isConnected())
               {
                  controller.write("power_state", mPowerState);
               }
               else
               {
                  controller.registerDeviceListener(this);
                  controller.connect();
               }
            }
            else
            {
               controller.registerDeviceListener(this);
               controller.connect();
            }
         }
      }
   }

   /**
    * Runs when the scan stops; a new start command cancels the stopSelf posted here.
    */
   @Override
   public void onScanFinished(DeviceScanner scanner)
   {
      // stop when all write operation are finished
      mHandler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            stopSelf();
         }
      }, WRITE_DELAY);
   }

   @Override
   public void onConnected(DeviceController controller)
   {
      // A connected device not saved for the widget is ignored.
      if (isEnabled(controller.getDevice()))
      {
         SharedPreferences preferences = getSharedPreferences(PowerStatePreferences.PREFS_NAME, 0);

         // With mesh enabled, the state goes through DeviceManager's controller for every Telink
         // mesh controller in the list.
         if (DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(controller.getDevice()))
         {
            // FIXME: find another way to just send it to the active mesh
            for (DeviceController deviceController : mControllers)
            {
               if (deviceController instanceof TelinkMeshController)
               {
                  DeviceController meshController =
                        DeviceManager.getInstance().getController(deviceController.getDevice(), false);
                  meshController.write("power_state", mPowerState);
               }
            }
         }
         else
         {
            controller.write("power_state", mPowerState);

            // Saves the state per device uuid, only on the direct path.
            preferences.edit().putInt(controller.getDevice().uuid, mPowerState).apply();
         }
      }
   }

   @Override
   public void onMtuChanged(int mtu, int status)
   {

   }

   /**
    * Linear search by device equality over the collected controllers.
    */
   private boolean contains(Device device)
   {
      for (DeviceController deviceController : mControllers)
      {
         if (device.equals(deviceController.getDevice()))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Rereads the widget's set on every call, e.g. widget 3 reads "3_devices", and needs an exact
    * uuid match with no suffix stripping. It returns false for an invalid widget id.
    */
   private boolean isEnabled(Device device)
   {
      if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
      {
         SharedPreferences preferences = getSharedPreferences(AppWidgetActivity.PREFS_NAME, 0);
         Set<String> devicesUUID =
               preferences.getStringSet(String.format(Locale.getDefault(), "%d_devices", mAppWidgetId),
                     new HashSet<String>());

         for (String deviceUUID : devicesUUID)
         {
            if (deviceUUID.equals(device.uuid))
            {
               return true;
            }
         }
      }

      return false;
   }
}
