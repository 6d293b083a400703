/*
 * Sends property writes to devices. For each device it chooses a controller route: direct, a clone
 * of the connected mesh controller, a gateware controller, or Wi-Fi for a mesh id. It connects on
 * demand and queues values until the connection is up. One wrapper per device is kept in a
 * copy-on-write list. Each wrapper passes controller callbacks on to the helper's single listener
 * and schedules its own disconnect after a write or connect timeout. Routing runs in a post to the
 * main looper, and each write cancels the pending disconnect and schedules a new one.
 */
package com.melmelio.smart.control;

import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceController.DeviceListener;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceControlHelper {
    public static final String TAG = "DeviceControlHelper";

    /**
     * Per-device state. It registers itself as listener on the controller it connects, so that
     * queued writes are sent in onConnected and callbacks reach mListener.
     */
    private class DeviceControllerWrapper implements DeviceListener {

        /**
         * Milliseconds before the automatic disconnect: 3000 after a write on a connected
         * controller, 20000 while a connection is still pending.
         */
        public static final long WRITE_TIMEOUT = 3000;
        public static final long CONNECT_TIMEOUT = 20000;

        /**
         * A Handler with no looper argument binds to the constructing thread's looper, so wrappers
         * must be created on a thread that has one.
         */
        public final Handler mHandler = new Handler();
        public Device mDevice;
        public DeviceListener mListener;
        /**
         * The queue is keyed by property name, so writing the same property twice while connecting
         * keeps only the later values.
         */
        public HashMap<String, Object[]> mQueue;
        /**
         * The controller chosen by the last routing, used first by disconnect and onConnected.
         * Each write call clears it synchronously, before its posted routing runs.
         */
        public DeviceController currentBluefiController;
        /**
         * Set when write routes a MeshController through its gateware controller, so onConnected
         * sends queued values the same way.
         */
        public boolean isMeshControlledByGateware = false;

        public DeviceControllerWrapper(Device device, DeviceListener listener) {
            this.mDevice = device;
            this.mListener = listener;
            this.mQueue = new HashMap<String, Object[]>();
        }

        public void disconnect() {
            // Falls back to the manager's controller for the device when no routed controller is
            // remembered.
            DeviceController controller = currentBluefiController != null ? currentBluefiController : DeviceManager.getInstance().getController(mDevice, false);
            // Cancels any pending timeout so it cannot fire again, and drops values that were
            // never sent.
            mHandler.removeCallbacksAndMessages(null);
            this.mQueue.clear();
            controller.unregisterDeviceListener(this);

            // For a mesh device with mesh enabled, the link stays open: only this wrapper's
            // listener is removed, and mListener gets no onDisconnected.
            if (!DeviceUtils.isMeshDevice(mDevice) || DeviceManager.getInstance().isMeshEnabled() == false) {
                controller.disconnect();
                if (mListener != null) {
                    mListener.onDisconnected(controller);
                }
            }
        }

        public Device getDevice() {
            return this.mDevice;
        }

        @Override
        public void onChange(DeviceController controller, String address, Object... types) {
            if (mListener != null) {
                mListener.onChange(controller, address, types);
            }
        }

        @Override
        public void onConnected(DeviceController controller) {
            // With nothing queued, onConnected returns early: mListener is not told and no
            // disconnect is scheduled.
            if (this.mQueue.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Object[]> entry : this.mQueue.entrySet()) {
                // Values go to the controller chosen by write when one is remembered; otherwise
                // the controller is looked up again through the manager.
                if (currentBluefiController != null) {
                    currentBluefiController.write(entry.getKey(), entry.getValue());
                } else {
                    DeviceController optimController = DeviceManager.getInstance().getController(this.mDevice, false);

                    // When write marked the device as gateware-routed, the queue goes to the mesh
                    // controller's gateware controller, or to the mesh controller itself if it has
                    // none. Otherwise it goes to the controller that reported the connection.
                    if(optimController instanceof MeshController && isMeshControlledByGateware ) {
                        MeshController meshController = (MeshController) optimController;
                        if(meshController.getGatewareController() != null) {
                            controller = meshController.getGatewareController();
                        } else {
                            controller = optimController;
                        }
                    }

                    // Because controller may be reassigned above, mListener.onConnected below
                    // receives the controller the values were routed to.
                    controller.write(entry.getKey(), entry.getValue());
                }
            }

            this.mQueue.clear();
            if (mListener != null) {
                mListener.onConnected(controller);
            }
            // Replaces the 20000 ms connect timeout with 3000 ms counted from the flush. For
            // example, a connection made 5 s after the write disconnects at about 8 s.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    disconnect();
                }
            }, WRITE_TIMEOUT);
        }

        @Override
        public void onDisconnected(DeviceController controller, int... status) {
            // Unregisters from the controller this wrapper registered with: the remembered one for
            // Bluefi devices, the manager's controller for others.
            if (mDevice.isBluefiDevice()) {
                if (currentBluefiController != null) {
                    currentBluefiController.unregisterDeviceListener(this);
                }
            } else {
                DeviceController optimController = DeviceManager.getInstance().getController(this.mDevice, false);
                optimController.unregisterDeviceListener(this);
            }
            if (mListener != null) {
                mListener.onDisconnected(controller, status);
            }
        }

        @Override
        public void onRead(DeviceController controller, String address, Object... types) {
            if (mListener != null) {
                mListener.onRead(controller, address, types);
            }
        }

        @Override
        public void onWrite(DeviceController controller, String address, Object... types) {
            if (mListener != null) {
                mListener.onWrite(controller, address, types);
            }
        }

        public void write(final String property, final Object... values) {
            // currentBluefiController is cleared at once. Routing and all controller calls happen
            // later on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            currentBluefiController = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceController optimController = DeviceManager.getInstance().getController(mDevice, false);

                    // Cancels the previous disconnect before routing, so a write in progress is
                    // not cut off by an earlier timer.
                    mHandler.removeCallbacksAndMessages(null);
                    // Reset on each write, so only the route chosen now decides how onConnected
                    // sends queued values.
                    isMeshControlledByGateware = false;

                    if (mDevice instanceof BluefiDevice) {
                        // A Bluefi mesh device linked by scan or mesh, with mesh enabled and a
                        // mesh controller already connected, is written through a clone of that
                        // controller pointed at this device. This reuses the existing connection.
                        if ((mDevice.getLinkedByScan() || mDevice.getLinkedByMesh()) && DeviceUtils.isMeshDevice(mDevice) && DeviceManager.getInstance().isMeshEnabled() &&
                                DeviceManager.getInstance().getConnectedController() != null) {
                            TelinkMeshController controller = DeviceManager.getInstance().getConnectedController().clone();
                            optimController = controller;
                            controller.setDevice(mDevice);
                        } else if (DeviceUtils.isMeshDevice(mDevice) && mDevice.getLinkedByScan()) {
                            optimController = DeviceManager.getInstance().getMeshController(mDevice);
                        } else {
                            // In every other case the Bluefi controller's gateware controller is
                            // used. The cast assumes the manager returns a BluefiController for a
                            // BluefiDevice.
                            optimController = ((BluefiController) optimController).getGatewareController();
                        }
                    } else if (optimController instanceof MeshController) {
                        MeshController controller = (MeshController) optimController;
                        // If Bluetooth is on and either copy of the device was linked by scan, the
                        // direct mesh controller is kept. Otherwise, a gateware-scan link switches
                        // to the gateware controller and sets the flag.
                        if (DeviceScanner.getInstance().isBluetoothOn() &&
                                (optimController.getDevice().getLinkedByScan() || mDevice.getLinkedByScan())) {

                        } else if (optimController.getDevice().getIsLinkedByGatewareScan()) {
                            if (controller.getGatewareController() != null) {
                                optimController = controller.getGatewareController();
                                isMeshControlledByGateware = true;
                            } else {
                                com.melmelio.smart.control.common.Log.e(getClass().getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND  device = " + optimController.getDevice());
                            }
                        }
                    } else if (mDevice.isGatewareControllable() && optimController != null) {
                        // Gateware-controllable devices that are not mesh are written at once. No
                        // connect, queue or timeout is used, and currentBluefiController stays
                        // null.
                        optimController.write(property, values);
                        return;
                    }

                    if (optimController == null) {
                        com.melmelio.smart.control.common.Log.e(getClass().getName(), "No controller found for property  " + property);
                        return;
                    }
                    // Remembered so that disconnect and onConnected act on the same controller
                    // that was chosen here.
                    currentBluefiController = optimController;
                    long timeout;
                    // Connected: write now. Connecting: only queue, so the values are sent only if
                    // this wrapper is already registered with that controller. Idle: queue,
                    // register and connect, so onConnected sends the values.
                    if (optimController.isConnected()) {
                        optimController.write(property, values);
                        timeout = WRITE_TIMEOUT;
                    } else if (optimController.isConnecting()) {
                        timeout = CONNECT_TIMEOUT;
                        mQueue.put(property, values);
                    } else {
                        timeout = CONNECT_TIMEOUT;
                        mQueue.put(property, values);
                        optimController.registerDeviceListener(DeviceControllerWrapper.this);
                        optimController.connect();
                    }

                    // The scheduled disconnect closes the link when no further write restarts it.
                    // For example, a write on an idle controller gets 20000 ms unless onConnected
                    // replaces that with 3000 ms.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, timeout);
                }
            });
        }

        @Override
        public void onMtuChanged(int mtuSize, int status) {
        }

        /**
         * Same flow as write, but aimed at a mesh id. A Bluefi mesh device either clones the
         * connected mesh controller, or asks for the optimal controller. If that is still a
         * BluefiController, the value is sent over Wi-Fi for the mesh id and the method returns
         * with no queue or timer.
         */
        public void writeWithMeshId(final short meshId, final String property, final Object... values) {
            Handler handler = new Handler(Looper.getMainLooper());
            currentBluefiController = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceController optimController = DeviceManager.getInstance().getController(mDevice, false);

                    // Unlike write, this path does not reset isMeshControlledByGateware, so the
                    // value left by the last write still steers onConnected.
                    mHandler.removeCallbacksAndMessages(null);

                    if (mDevice.isBluefiDevice() && DeviceUtils.isMeshDevice(mDevice)) {
                        if ((mDevice.getLinkedByScan() || mDevice.getLinkedByMesh()) && DeviceManager.getInstance().isMeshEnabled() &&
                                DeviceManager.getInstance().getConnectedController() != null) {
                            TelinkMeshController controller = DeviceManager.getInstance().getConnectedController().clone();
                            optimController = controller;
                            controller.setDevice(mDevice);
                        } else {
                            optimController = ((BluefiController) optimController).getOptimalController();
                            if (optimController instanceof BluefiController) {
                                ((BluefiController) optimController).handlePropertyUpdateViaWifiForMeshId(meshId, property, values);
                                return;
                            } else {
                                currentBluefiController = optimController;
                            }
                        }
                    }

                    // An idle mesh controller, neither connected nor connecting, that has a
                    // gateware controller hands the write to the gateware controller instead of
                    // starting a Bluetooth connection.
                    if (optimController instanceof MeshController) {
                        MeshController controller = (MeshController) optimController;
                        if (controller.getGatewareController() != null && !optimController.isConnected() && !optimController.isConnecting()) {
                            optimController = controller.getGatewareController();
                        }
                    }

                    if (optimController == null) {
                        com.melmelio.smart.control.common.Log.e(getClass().getName(), "No controller found for property  " + property);
                        return;
                    }
                    long timeout;
                    if (optimController instanceof TelinkMeshController) {
                        TelinkMeshController telinkController = (TelinkMeshController) optimController;
                        // The mesh id is set before the write, or before the value is queued for
                        // onConnected, so that it applies to this write.
                        telinkController.setMeshId(meshId);
                    }
                    // The same three connection states as write, with the same timeouts. Here
                    // currentBluefiController is set only in the optimal-controller branch above.
                    if (optimController.isConnected()) {
                        timeout = WRITE_TIMEOUT;
                        optimController.write(property, values);
                    } else if (optimController.isConnecting()) {
                        timeout = CONNECT_TIMEOUT;
                        mQueue.put(property, values);
                    } else {
                        timeout = CONNECT_TIMEOUT;
                        mQueue.put(property, values);
                        optimController.registerDeviceListener(DeviceControllerWrapper.this);
                        optimController.connect();
                    }

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, timeout);
                }
            });
        }

    }

    /**
     * A single listener shared by every wrapper, so callbacks from all devices arrive at the same
     * place.
     */
    public DeviceListener mListener;
    /**
     * Copy-on-write, so disconnect can iterate while new wrappers are added. A wrapper is added
     * the first time a device is used.
     */
    public CopyOnWriteArrayList<DeviceControllerWrapper> mWrappers;

    // Constructors

    public DeviceControlHelper(DeviceListener listener) {
        this.mListener = listener;
        mWrappers = new CopyOnWriteArrayList<DeviceControllerWrapper>();
    }

    // Private methods

    private DeviceControllerWrapper getWrapper(Device device) {
        // Matches by equals. It then stores the passed instance, so routing reads the caller's
        // latest link flags for the device.
        for (DeviceControllerWrapper wrapper : mWrappers) {
            if (wrapper.getDevice().equals(device)) {
                wrapper.mDevice = device;
                return wrapper;
            }
        }
        return null;
    }

    // Public methods

    public void disconnect() {
        // Every wrapper cancels its timers and drops queued values. The list is then cleared, so
        // the next write creates new wrappers.
        for (DeviceControllerWrapper wrapper : mWrappers) {
            wrapper.disconnect();
        }
        mWrappers.clear();
    }

    /**
     * Creates and keeps a wrapper even though it only queries. It returns false, with an error
     * log, when the manager has no controller for the device.
     */
    public boolean isConnecting(Device device) {
        DeviceControllerWrapper wrapper = getWrapper(device);
        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }
        DeviceController controller = DeviceManager.getInstance().getController(wrapper.getDevice(), false);
        if (controller == null) {
            com.melmelio.smart.control.common.Log.e(DeviceControlHelper.class.getName(), "controller is null for device " + wrapper.getDevice());
            return false;
        }
        return controller.isConnecting();
    }

    public void write(Device device, String property, Object... values) {
        // Get-or-create, then delegate. Routing happens later on the main looper, so this returns
        // before anything is sent.
        DeviceControllerWrapper wrapper = getWrapper(device);
        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }
        wrapper.write(property, values);
    }

    public void writeWithMeshId(Device device, short meshId, String property, Object... values) {
        // Same get-or-create as write. The mesh id is passed to the wrapper with the values.
        DeviceControllerWrapper wrapper = getWrapper(device);
        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }
        wrapper.writeWithMeshId(meshId, property, values);
    }

}
