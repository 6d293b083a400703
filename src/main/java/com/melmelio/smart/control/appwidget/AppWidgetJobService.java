/*
 * Applies a power state chosen on a home-screen widget to the devices saved for that widget,
 * running as a JobIntentService. Each work item reads the widget id and power state from its
 * intent and loads the device UUIDs stored for that widget. It then rewrites the state to the
 * controllers already collected and starts or extends a device scan. Scan results add controllers
 * to mControllers, which either write "power_state" at once, connect and write it in onConnected,
 * or send it over Wi-Fi. Auto-connect stays disabled while the scanner is in use and is restored
 * in onDestroy, and the service stops WRITE_DELAY after the scan ends.
 */
package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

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
import com.melmelio.smart.control.PowerStatePreferences;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetJobService extends JobIntentService implements DeviceScanner.OnScanListener,
      DeviceController.DeviceListener
{
   public static final int JOB_ID = 1002;

   /**
    * Scan window in milliseconds (10 s). Both the stop-scan timer and the blocking sleep in
    * onHandleWork use it.
    */
   public static final long SCAN_DURATION = 10000;

   /**
    * Grace period in milliseconds between the end of the scan and stopSelf, so writes still in
    * flight can finish.
    */
   public static final long WRITE_DELAY = 2000;

   public SharedPreferences preferences;

   /**
    * Null until the first work item runs. It then gathers every controller found by scans, so
    * later taps can reuse those controllers without scanning for them again.
    */
   public ArrayList<DeviceController> mControllers;

   public int mAppWidgetId;

   /**
    * Defaults to 1 when the intent carries no "power_state" extra.
    */
   public int mPowerState;

   public Set<String> deviceUUIDsInWidget;

   public DeviceScanner mScanner;

   /**
    * Created without a Looper argument, so it posts to the looper of the thread that constructs
    * the service.
    */
   public final Handler mHandler = new Handler();

   public static void enqueueWork(Context context, Intent work)
   {
      enqueueWork(context, AppWidgetJobService.class, JOB_ID, work);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Only controllers that are connecting or connected are unhooked and disconnected; idle ones
      // are left alone.
      if (mControllers != null)
      {
         for (DeviceController controller : mControllers)
         {
            if (controller.isConnecting() || controller.isConnected())
            {
               controller.unregisterDeviceListener(this);
               controller.disconnect();
            }
         }
      }

      // Re-enables the auto-connect that was disabled when the scanner was first set up.
      DeviceManager.getInstance().enableAutoConnect();
      // Drops any pending stop-scan or stopSelf runnable so neither runs after the service is
      // gone.
      mHandler.removeCallbacksAndMessages(null);
      if (mScanner != null)
      {
         mScanner.unregisterOnScanListener(this);
      }
   }

   @Override
   public void onHandleWork(@NonNull Intent intent)
   {
      if (intent != null)
      {
         // A missing widget id gives INVALID_APPWIDGET_ID, which makes isControllableFromWidget
         // false for every device, so nothing is written.
         mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
         mPowerState = intent.getIntExtra("power_state", 1);
      }

      preferences = getSharedPreferences(AppWidgetActivity.PREFS_NAME, 0);
      // Key is the widget id plus "_devices", e.g. widget 7 gives "7_devices". The empty default
      // set means no device matches.
      deviceUUIDsInWidget = preferences
            .getStringSet(String.format(Locale.getDefault(), "%d_devices", mAppWidgetId), new HashSet<String>());

      // Only the first work item still has a null scanner, so auto-connect is disabled once per
      // service lifetime.
      if (mScanner == null)
      {
         DeviceManager.getInstance().disableAutoConnect();
      }
      if (mControllers != null)
      {
         for (DeviceController controller : mControllers)
         {
            // useDirect and useMesh are always opposites: mesh routing applies only to Telink mesh
            // controllers while mesh is enabled.
            boolean useDirect =
                  !(controller instanceof TelinkMeshController) || !DeviceManager.getInstance().isMeshEnabled();
            boolean useMesh =
                  controller instanceof TelinkMeshController && DeviceManager.getInstance().isMeshEnabled();

            // Repeat taps: connected direct controllers get the state at once. Mesh controllers
            // write through DeviceManager's controller. Devices linked by scan reconnect and get
            // the state in onConnected. Bluefi controllers send it over Wi-Fi.
            if (controller.isConnected() && isControllableFromWidget(controller.getDevice()) && useDirect)
            {
               controller.write("power_state", mPowerState);
            }
            else if (isControllableFromWidget(controller.getDevice()) && useMesh)
            {
               DeviceController meshController =
                     DeviceManager.getInstance().getController(controller.getDevice(), false);
               meshController.write("power_state", mPowerState);
            }
            else if (controller.getDevice().getLinkedByScan())
            {
               // Connect to the device; the power state is written once connected
               controller.registerDeviceListener(this);
               // onConnected writes mPowerState once the link is up.
               controller.connect();
            }
            else if (controller instanceof BluefiController)
            {
               // Update Bluefi device via Wi-Fi
               ((BluefiController) controller).handlePropertyUpdateViaWifi("power_state", mPowerState);
            }
         }
      }
      else
      {
         // First work item: the list starts empty and onScan fills it.
         mControllers = new ArrayList<>();
      }

      // The scanner and listener are registered once; later work items only restart the timer
      // below.
      if (mScanner == null)
      {
         mScanner = DeviceScanner.getInstance();
         mScanner.registerOnScanListener(this);
         mScanner.startScanAll();
      }
      // Cancels the previous stop-scan timer and any pending stopSelf, so each tap restarts the
      // full 10 s window.
      mHandler.removeCallbacksAndMessages(null);
      mHandler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            mScanner.stopScanAll();
         }
      }, SCAN_DURATION);

      try
      {
         // Holds the worker thread for the scan window, because JobIntentService treats the work
         // item as done once onHandleWork returns.
         Thread.sleep(SCAN_DURATION);
      }
      catch (InterruptedException e)
      {
         // An interrupt only ends the wait early; the scan timer still runs.
         e.printStackTrace();
      }
   }

   @Override
   public void onScanStarted(DeviceScanner scanner)
   {
   }

   @Override
   public void onScan(DeviceScanner scanner, final Device device)
   {
      // Skips devices not saved for this widget and devices that already have a controller in the
      // list.
      if (isControllableFromWidget(device) && !isDeviceControllerFound(device))
      {
         DeviceManager deviceManager = DeviceManager.getInstance();
         DeviceController controller = deviceManager.getController(device, false /* default is false */);
         if (controller instanceof MeshController)
         {
            MeshController meshController = (MeshController) controller;
            // With Bluetooth off, a mesh device found through a gateware scan is reached through
            // its gateware controller, if it has one.
            if (!DeviceScanner.getInstance().isBluetoothOn() && controller.getDevice().getIsLinkedByGatewareScan())
            {
               if (meshController.getGatewareController() != null)
               {
                  controller = meshController.getGatewareController();
               }
               else
               {
                  Log.e(AppWidgetJobService.class.getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND "
                        + " device = " + controller.getDevice());
               }
            }
         }

         // Plain BLE device: it is added, connected, and receives the state in onConnected.
         if (!DeviceUtils.isMeshDevice(device) && !(device instanceof BluefiDevice))
         {
            mControllers.add(controller);

            controller.registerDeviceListener(this);
            controller.connect();
         }
         else if (device instanceof BluefiDevice)
         {
            // The BLE mesh route is used only if the device was linked by scan or mesh, mesh is
            // enabled, and a connected mesh controller exists.
            boolean connectToBluefiDeviceBLE = (device.getLinkedByScan() || device.getLinkedByMesh()) && deviceManager.isMeshEnabled() && deviceManager.getConnectedController() != null;

            if (connectToBluefiDeviceBLE)
            {
               // If local mesh connected to a gateware Bluefi mesh device, connect to the Bluefi device by going through the gateware mesh
               TelinkMeshController meshController = deviceManager.getConnectedController().clone();
               // The cloned controller is pointed at the Bluefi device, so the write travels over
               // the existing mesh connection.
               meshController.setDevice(device);

               mControllers.add(meshController);
               meshController.write("power_state", mPowerState);
            }
            else
            {
               // A Bluefi device that is also a mesh device seen by scan is reached through its
               // inner mesh controller, which writes in onConnected.
               if (DeviceUtils.isMeshDevice(device) && device.getLinkedByScan())
               {
                  // Controller to inner mesh
                  TelinkMeshController meshController = deviceManager.getMeshController(device);
                  if (meshController != null)
                  {
                     mControllers.add(meshController);
                     meshController.registerDeviceListener(this);
                     meshController.connect();
                  }
                  else
                  {
                     Log.e(AppWidgetJobService.class.getName(),
                           "onScan() mesh controller not found yet");
                  }

               }
               else
               {
                  // Otherwise the state is sent over Wi-Fi without a BLE connection.
                  mControllers.add(controller);
                  // Update Bluefi device via Wi-Fi
                  ((BluefiController) controller).handlePropertyUpdateViaWifi("power_state", mPowerState);
               }
            }
         }
         else
         {
            // Mesh device. Routes are tried in order: an already connected active controller, then
            // this controller if connected, otherwise connect and write in onConnected.
            mControllers.add(controller);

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
    * Runs when the scan stops, normally after the SCAN_DURATION timer. A new work item cancels the
    * stopSelf posted here.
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
      // A connected device that is not in the widget's set is only logged.
      if (isControllableFromWidget(controller.getDevice()))
      {
         SharedPreferences preferences = getSharedPreferences(PowerStatePreferences.PREFS_NAME, 0);

         // With mesh enabled, the state is written through DeviceManager's controller for every
         // Telink mesh controller in the list, not just the one that connected.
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

            // Saves the state under the device uuid in the power-state preferences. This happens
            // only on the direct path.
            preferences.edit().putInt(controller.getDevice().uuid, mPowerState).apply();
         }
      }
      else
      {
         Log.e(AppWidgetJobService.class.getName(),
               "onConnected() Connected to device but not controllable from widget : " + controller.getDevice());
      }
   }

   @Override
   public void onDisconnected(DeviceController controller, int... reasons)
   {
   }

   @Override
   public void onMtuChanged(int mtu, int status)
   {

   }

   @Override
   public void onRead(DeviceController controller, String key, Object... values)
   {

   }

   @Override
   public void onWrite(DeviceController controller, String key, Object... values)
   {

   }

   @Override
   public void onChange(DeviceController controller, String key, Object... values)
   {

   }

   /**
    * Strips "_telink" so a mesh variant matches its stored UUID, e.g. "abc_telink" becomes "abc".
    * It relies on deviceUUIDsInWidget having been loaded in onHandleWork, and returns false for an
    * invalid widget id.
    */
   private boolean isControllableFromWidget(Device device)
   {
      if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
      {
         String deviceUUID = device.getUUID().replace("_telink", "");
         return deviceUUIDsInWidget.contains(deviceUUID);
      }

      return false;
   }

   /**
    * Linear search comparing each controller's device with equals.
    */
   private boolean isDeviceControllerFound(Device device)
   {
      for (DeviceController controller : mControllers)
      {
         if (device.equals(controller.getDevice()))
         {
            return true;
         }
      }

      return false;
   }
}
