/*
 * Singleton GATT callback that keeps one BluetoothGatt per device and runs reads, writes and
 * notification toggles for all devices one at a time through a shared queue. The public enqueue
 * methods append an operation and start it only when the queue was empty. The head of mQueue is
 * the operation in flight; the read, write and descriptor-write callbacks remove it and start the
 * next. Every framework callback is forwarded to the registered Callback objects, at most one per
 * device, and queue state is guarded by this object's monitor, held on every path that touches
 * mQueue.
 */
package com.melmelio.core.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.common.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothGattManager extends BluetoothGattCallback
{
    /**
     * Descriptor written on the device when performCharacteristic(BluetoothGattOperation) toggles
     * notifications.
     */
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @SuppressLint("StaticFieldLeak")
    public static BluetoothGattManager sInstance;

    /**
     * Copy-on-write so the framework callbacks can iterate while callbacks are registered or
     * removed; each loop sees a snapshot.
     */
    public final CopyOnWriteArrayList<Callback> mCallbacks;
    public Context mContext;

    /**
     * One handle per device: connect reuses an existing one, and close removes it.
     */
    public ArrayList<BluetoothGatt> mGatts;

    /**
     * The first element is the operation sent to the device; later ones wait for its completion
     * callback.
     */
    public LinkedList<BluetoothGattOperation> mQueue;

    public static BluetoothGattManager getInstance(Context context)
    {
        if (sInstance == null)
            sInstance = new BluetoothGattManager(context.getApplicationContext());

        return sInstance;
    }

    /**
     * Starts the head operation. If it cannot start, the head is dropped and the next tried
     * recursively, so queue [A fails, B starts] ends as [B] with B in flight and returns true. An
     * empty queue makes getFirst throw, which returns false. Every caller holds the monitor.
     */
    private boolean performCharacteristic()
    {
        boolean performOperation = false;
        try
        {
            BluetoothGattOperation op = mQueue.getFirst();
            // For these three characteristics the calling thread sleeps first: 30 ms for the one
            // ending 1913, 50 ms for the other two.
            if (op.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1911") || op.characteristicUuid
                    .equals("00010203-0405-0607-0809-0a0b0c0d1914")
                    || op.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1913"))
            {
                if (op.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1913"))
                {
                    Thread.sleep(30);
                } else
                {
                    Thread.sleep(50);
                }
            }
            performOperation = performCharacteristic(op);
            if(!performOperation) {
                mQueue.removeFirst();
                performOperation = performCharacteristic();
            }
        } catch (Exception e)
        {
            return false;
        }

        return performOperation;
    }

    public BluetoothGattManager(Context context)
    {
        mContext = context;
        mCallbacks = new CopyOnWriteArrayList<>();
        mGatts = new ArrayList<>();
        mQueue = new LinkedList<>();
    }

    public void close(BluetoothDevice device)
    {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
        if (bluetoothGatt != null)
        {
            try
            {
                bluetoothGatt.close();
                mGatts.remove(bluetoothGatt);
                synchronized (this)
                {
                    // The head is the in-flight operation, and only its completion callback or
                    // this code starts the next one, so when the purge removes it the next
                    // surviving operation is started here.
                    boolean headRemoved = !mQueue.isEmpty() && device.equals(mQueue.getFirst().device);
                    Iterator<BluetoothGattOperation> ops = mQueue.iterator();
                    while (ops.hasNext())
                    {
                        if (device.equals(ops.next().device))
                            ops.remove();
                    }
                    if (headRemoved && !mQueue.isEmpty())
                        performCharacteristic();
                }
            } catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean connect(BluetoothDevice device)
    {
        if (device == null)
        {
            Log.e(BluetoothGattManager.class.getName(), "connect() device is null ");
            return false;
        }

        BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(mContext);
        adapter.cancelDiscovery();

        BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
        // A known device reconnects through its stored handle instead of opening a second one.
        if (bluetoothGatt != null)
        {
            boolean connect = bluetoothGatt.connect();
            return connect;
        }

        // autoConnect is false, so this is a direct connection attempt; this object receives all
        // callbacks for the new handle.
        bluetoothGatt = device.connectGatt(mContext, false, this);

        if (bluetoothGatt != null)
        {
            // ArrayList.add returns true, so any non-null handle counts as success; the connection
            // result arrives later in onConnectionStateChange.
            return mGatts.add(bluetoothGatt);
        }
        return false;
    }

    public void disconnect(BluetoothDevice device)
    {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
        if (bluetoothGatt != null)
        {
            bluetoothGatt.disconnect();
        }
    }

    public boolean discoverServices(BluetoothDevice device)
    {
        BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
        if (bluetoothGatt != null)
        {
            return bluetoothGatt.discoverServices();
        }
        return false;
    }

    /**
     * Linear search by device equality; device must be non-null. Returns null for a device never
     * connected or already closed.
     */
    public BluetoothGatt getBluetoothGatt(BluetoothDevice device)
    {
        for (int i = 0; i < mGatts.size(); i++)
        {
            BluetoothGatt gatt = mGatts.get(i);
            if (gatt != null && device.equals(gatt.getDevice()))
            {
                return gatt;
            }
        }
        return null;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Notifications are not requested through the queue, so they do not advance it.
        for (Callback callback : mCallbacks)
        {
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        for (Callback callback : mCallbacks)
        {
            callback.onCharacteristicRead(gatt, characteristic, status);
        }
        synchronized (this)
        {
            try {
                // Completes the head operation and starts the next; if the queue is already empty,
                // for example after close purged it, the exception is ignored.
                mQueue.removeFirst();
            }
            catch (NoSuchElementException e){}
            performCharacteristic();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        for (Callback callback : mCallbacks)
        {
            callback.onCharacteristicWrite(gatt, characteristic, status);
        }
        synchronized (this)
        {
            try {
                mQueue.removeFirst();
            }
            catch (NoSuchElementException e){}
            performCharacteristic();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        for (Callback callback : mCallbacks)
        {
            callback.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {

        for (Callback callback : mCallbacks)
        {
            // Descriptor writes come from notification toggles and are reported to callbacks as
            // onCharacteristicNotification.
            callback.onCharacteristicNotification(gatt, descriptor, status);
        }
        synchronized (this)
        {
            try {
                mQueue.removeFirst();
            }
            catch (NoSuchElementException e){}
            performCharacteristic();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
        for (Callback callback : mCallbacks)
        {
            // Only mtu and status are forwarded; the handle is not.
            callback.onMtuChanged(mtu, status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        for (Callback callback : mCallbacks)
        {
            callback.onServicesDiscovered(gatt, status);
        }
    }

    public boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String charUuid)
    {
        return readCharacteristic(device, serviceUuid, charUuid, false);
    }

    /**
     * An equal operation already queued makes this return false unless forceExecute, which only
     * skips that check and still appends at the tail. Returns true when queued behind others, or
     * whether it started when the queue was empty.
     */
    public synchronized boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String charUuid, boolean forceExecute)
    {
        BluetoothGattOperation op = new BluetoothGattOperation(device, serviceUuid, charUuid);
        if (!mQueue.contains(op) || forceExecute)
        {
            if (!mQueue.isEmpty())
                return mQueue.add(op);
            else
            {
                if (mQueue.add(op))
                    return performCharacteristic();
            }
        }
        return false;
    }

    public boolean refreshDeviceCache(BluetoothDevice device)
    {
        try
        {
            BluetoothGatt gatt = getBluetoothGatt(device);
            // refresh is looked up by reflection because it is not in the public BluetoothGatt
            // API; any failure, including no handle for the device, is logged and gives false.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null)
            {
                return (Boolean) localMethod.invoke(gatt);
            }
        } catch (Exception localException)
        {
            Log.e(this, "An exception occurred while refreshing device");
        }
        return false;
    }

    public void registerCallback(Callback callback)
    {
        // Every Callback passed here, and every one already registered, must be a
        // DeviceController, since each is cast to read its device.
        DeviceController deviceController = (DeviceController) callback;

        Iterator<Callback> it = mCallbacks.iterator();
        while (it.hasNext())
        {
            DeviceController cb = (DeviceController) it.next();
            // A callback for the same device is replaced, so each device keeps at most one; the
            // copy-on-write iterator works on a snapshot, so removing during the loop does not
            // throw.
            if (cb.getDevice().equals(deviceController.getDevice()))
            {
                mCallbacks.remove(cb);
                break;
            }
        }

        mCallbacks.add(callback);
    }

    public boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String charUuid,
            boolean enable)
    {
        return setCharacteristicNotification(device, serviceUuid, charUuid, enable, false);
    }

    public synchronized boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String charUuid,
            boolean enable, boolean forceExecute)
    {
        // 2: enable notification, 3: disable notification
        int type = (enable ? 2 : 3);
        // Same queueing rules as readCharacteristic: duplicate check unless forceExecute, started
        // at once only on an empty queue.
        BluetoothGattOperation op = new BluetoothGattOperation(device, serviceUuid, charUuid, null, type);
        if (!mQueue.contains(op) || forceExecute)
        {
            if (!mQueue.isEmpty())
                return mQueue.add(op);
            else
            {
                if (mQueue.add(op))
                    return performCharacteristic();
            }
        }
        return false;
    }

    public void unregisterCallback(Callback callback)
    {
        mCallbacks.remove(callback);
    }

    public boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String charUuid, byte[] value)
    {
        return writeCharacteristic(device, serviceUuid, charUuid, value, false);
    }

    public synchronized boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String charUuid,
            byte[] value, boolean forceExecute)
    {
        // The value reaches the characteristic only when this operation becomes the head, not now.
        BluetoothGattOperation op = new BluetoothGattOperation(device, serviceUuid, charUuid, value);
        if (!mQueue.contains(op) || forceExecute)
        {
            if (!mQueue.isEmpty())
                return mQueue.add(op);
            else
            {
                if (mQueue.add(op))
                    return performCharacteristic();
            }
        }
        return false;
    }


    /**
     * Resolves handle, service and characteristic for the operation; any missing piece, or a type
     * outside 0-3, gives false, which makes the caller drop the operation.
     */
    private synchronized boolean performCharacteristic(BluetoothGattOperation op)
    {
        if (op != null)
        {
            BluetoothGatt bluetoothGatt = getBluetoothGatt(op.device);

            if (bluetoothGatt != null)
            {

                BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(op.serviceUuid));
                if (service != null)
                {
                    BluetoothGattCharacteristic characteristic = service
                            .getCharacteristic(UUID.fromString(op.characteristicUuid));

                    if (characteristic != null)
                    {
                        switch (op.type)
                        {
                        case 0: // write

                            // The characteristic ending 1913 is written without response; all
                            // others use the default write type, which waits for the device's
                            // response.
                            if (op.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1913"))
                            {
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            } else
                            {
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            }
                            characteristic.setValue(op.value);
                            return bluetoothGatt.writeCharacteristic(characteristic);

                        case 1: // read
                            return bluetoothGatt.readCharacteristic(characteristic);

                        case 2: // enable notification
                            // Enabling takes two steps: local notification routing, then writing
                            // the notification descriptor on the device, whose result arrives in
                            // onDescriptorWrite. A missing descriptor breaks out and returns
                            // false.
                            if (bluetoothGatt.setCharacteristicNotification(characteristic, true))
                            {
                                BluetoothGattDescriptor descriptor = characteristic
                                        .getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);

                                if (descriptor != null)
                                {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    return bluetoothGatt.writeDescriptor(descriptor);
                                }
                            }
                            break;

                        case 3: // disable notification
                            // Same two steps as enabling, writing the disable value to the
                            // descriptor.
                            if (bluetoothGatt.setCharacteristicNotification(characteristic, false))
                            {
                                BluetoothGattDescriptor descriptor = characteristic
                                        .getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);

                                if (descriptor != null)
                                {
                                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    return bluetoothGatt.writeDescriptor(descriptor);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    public interface Callback
    {
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onMtuChanged(int mtu, int status);

        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

}
