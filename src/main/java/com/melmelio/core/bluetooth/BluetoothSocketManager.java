/*
 * Opens a serial-port-profile RFCOMM socket to one device and runs the connection on its own
 * thread. connect() starts the thread, and run() makes the blocking connect and then loops reading
 * bytes. It splits each read on the packet header, parses the pieces into characteristics, and
 * posts a callback to every registered listener through mHandler. writeCharacteristic sends from
 * the caller's thread and uses mOutputStream, which run() sets only after connecting and clears
 * again on any IOException.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothSocketManager extends Thread {

    //
    // Fields.
    //

    public static final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    public BluetoothSocket mSocket;

    /**
     * Null until run() has connected, and null again after the reader loop ends;
     * writeCharacteristic drops the write while it is null.
     */
    public OutputStream mOutputStream;

    public ArrayList<BluetoothSocketListener> mListeners;

    public Context mContext;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so every
     * listener callback runs there rather than on the reader thread; building it on a thread
     * without a Looper throws.
     */
    public final Handler mHandler = new Handler();

    public interface BluetoothSocketListener {

        void onConnected(final BluetoothSocket socket);

        void onDisconnected(final BluetoothSocket socket);

        void onCharacteristicWrite(final BluetoothSocket socket, final BluetoothSocketCharacteristic characteristic);

        void onCharacteristicRead(final BluetoothSocket socket, final BluetoothSocketCharacteristic characteristic);
    }

    /**
     * Only creates the socket; the connection itself is made later, inside run().
     */
    public BluetoothSocketManager(final Context context, final BluetoothDevice device) throws IOException {
        mContext = context;
        mSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        mListeners = new ArrayList<>();
    }

    /**
     * Closing the socket from another thread makes the blocking read in run() throw IOException,
     * which ends the loop and posts onDisconnected.
     */
    public void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread.start() works once per instance, so a second call throws IllegalThreadStateException
     * and reconnecting needs a new manager.
     */
    public void connect() {
        start();
    }

    public BluetoothSocket getBluetoothSocket() {
        return mSocket;
    }

    public void registerBluetoothSocketListener(final BluetoothSocketListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void run() {
        final BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(mContext);

        // Discovery still running slows an RFCOMM connect, so it is stopped first.
        adapter.cancelDiscovery();
        try {
            // Blocks until connected; a failure goes straight to the catch, so listeners get
            // onDisconnected without ever having had onConnected.
            mSocket.connect();

            final InputStream inputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothSocketListener listener : mListeners) {
                        listener.onConnected(mSocket);
                    }
                }
            });

            final byte[] buffer = new byte[1024];
            // inputStream never changes inside the loop, so the loop only ends through an
            // IOException, including the one thrown at end of stream.
            while (inputStream != null) {
                // Blocks until some bytes arrive; one read may hold part of a packet or several,
                // and each read is split on its own with nothing carried into the next.
                final int length = inputStream.read(buffer);
                if (length < 0) {
                    throw new IOException("End of stream");
                }
                // Trimming to length keeps stale bytes from earlier, longer reads out of the
                // split.
                final byte[] socketData = new byte[length];
                System.arraycopy(buffer, 0, socketData, 0, length);

                final byte[][] packets = ByteUtils.split(socketData, BluetoothSocketPacket.HEADER);
                for (byte[] packetData : packets) {
                    final BluetoothSocketPacket packet = BluetoothSocketPacket.fromBytes(packetData);
                    if (packet != null) {
                        // Pieces that fail to parse as a packet or characteristic are skipped
                        // without notice.
                        final BluetoothSocketCharacteristic characteristic = BluetoothSocketCharacteristic.fromBytes(packet.payload);
                        if (characteristic != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (BluetoothSocketListener listener : mListeners) {
                                        listener.onCharacteristicRead(mSocket, characteristic);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (IOException connectException) {
            // Clearing the stream makes later writeCharacteristic calls do nothing.
            mOutputStream = null;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothSocketListener listener : mListeners) {
                        listener.onDisconnected(mSocket);
                    }
                }
            });
        }
    }

    public void unregisterBluetoothSocketListener(final BluetoothSocketListener listener) {
        mListeners.remove(listener);
    }

    public void writeCharacteristic(final byte sid,
                                    final byte characteristicID,
                                    final byte operation,
                                    final byte[] payload) {
        final BluetoothSocketCharacteristic characteristic = new BluetoothSocketCharacteristic(sid,
                characteristicID, operation, payload);

        final BluetoothSocketPacket packet = new BluetoothSocketPacket(characteristic.getBytes());

        // Local copy: the reader thread may reset the field on disconnection.
        final OutputStream outputStream = mOutputStream;
        if (outputStream != null) {
            try {
                // Runs on the caller's thread and may block; onCharacteristicWrite is posted only
                // when the write returns, and a failed write is printed with no callback.
                outputStream.write(packet.getBytes());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BluetoothSocketListener listener : mListeners) {
                            listener.onCharacteristicWrite(mSocket, characteristic);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
