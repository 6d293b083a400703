/*
 * Updates a plug's firmware through its controller as a handshake followed by a data stream.
 * startUpdate reads the image and writes a clock sync command. Each onChange reply then advances
 * one stage, tracked by the boolean flags, from sync to a flush command to a start command. After
 * that, onWrite streams the image in 20-byte packets, one per write callback. When all packets are
 * out, stopUpdate sends a closing command carrying the image checksum, and the reply to it
 * broadcasts completion. A 30000 ms CountDownTimer reports a disconnect, and so an abort, if the
 * handshake stalls.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class RevogiService extends Service implements DeviceController.DeviceListener {

    /**
     * Delay between onConnected and the handshake; the watchdog timer runs for this plus 27000 ms.
     */
    public static final long CONNECTION_DELAY = 3000;

    public static final String FILTER = RevogiService.class.getName();
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";

    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_ABORTED = -3;
    public static final int PROGRESS_IN_PROGRESS = -4;
    public static final int PROGRESS_COMPLETED = -5;

    public CountDownTimer mCountDownTimer;
    public int resId;
    /**
     * Index of the next 20-byte packet; nbPackets is the image length divided by 20, rounded up.
     */
    public int currentPacket = 0;
    public int nbPackets = 0;
    public byte mFirmware [];
    public DeviceController mDeviceController;
    public boolean canStartUpdate = false;
    public boolean updateEnded = false;
    public boolean launchSync = false;
    public boolean launchFlushCmd = false;
    public boolean launchStartUpdate = false;

    /**
     * 1 plus the sum of all image bytes read unsigned, kept to 16 bits; it is sent in the closing
     * command.
     */
    public int checkSum;

    public void notify(int state, int... params) {
        Intent intent = new Intent(FILTER);
        // The address comes from the controller, so mDeviceController must be set before any call.
        intent.putExtra("DEVICE_ADDRESS", mDeviceController.getDevice().hardwareAddress);
        intent.putExtra("STATE", state);
        if (params.length > 0)
            intent.putExtra("PROGRESS", params[0]);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Device device = intent.getParcelableExtra(EXTRA_DEVICE);
        resId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
        mDeviceController = DeviceManager.getInstance().getController(device, false);

        if (!mDeviceController.isConnected()) {
            notify(PROGRESS_CONNECTING);

            mDeviceController = device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();

            mCountDownTimer = new CountDownTimer(CONNECTION_DELAY + 27000, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();

        } else {
            mCountDownTimer = new CountDownTimer(CONNECTION_DELAY + 27000, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();

            startUpdate();
        }

        return START_NOT_STICKY;
    }

    @Override
    public
    @Nullable
    IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Restarting the timer gives the handshake a full 30000 ms counted from the connection.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
        // This Handler uses the looper of the thread that delivers onConnected; after the delay,
        // the update starts only if the controller is still connected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDeviceController != null && mDeviceController.isConnected())
                    startUpdate();
            }
        }, CONNECTION_DELAY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... params) {
        // Any disconnect before stopUpdate has set updateEnded is broadcast as an abort.
        if (mFirmware == null || !updateEnded)
            notify(PROGRESS_ABORTED);
    }

    @Override
    public void onChange(DeviceController controller, String topic, Object... params) {
        // Each reply advances exactly one stage, in the order of these branches: sync, flush,
        // start, and finally the reply to the closing command.
        if (launchSync) {
            printValue((byte[])params[0]);
            launchSync = false;
            launchFlushCmd = true;
            Log.e(this, "Launching flush command");
            mDeviceController.write("revogi_pre_post_update", new Object[] {new byte[] {0x0f, 0x06, (byte) 0xFF, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF} });
        } else if (launchFlushCmd) {
            printValue((byte[])params[0]);
            launchFlushCmd = false;
            // The watchdog is cancelled once the flush reply arrives.
            mCountDownTimer.cancel();
            Log.e(this, "Launch start command");
            launchStartUpdate = true;
            mDeviceController.write("revogi_pre_post_update", new Object[] {new byte[] {0x0f, 0x06, (byte)0xFF, 0, 1, 0, 0, 1, (byte) 0xFF, (byte) 0xFF} });
        } else if (launchStartUpdate) {
            printValue((byte[])params[0]);
            launchStartUpdate = false;
            canStartUpdate = true;
            // Calls onWrite directly to send the first data packet; later packets are sent from
            // real write callbacks.
            onWrite(null, null);
        } else if (updateEnded) {
            printValue((byte[])params[0]);
            ((RevogiSmartPlugController)mDeviceController).isUpdate = false;
            notify(PROGRESS_COMPLETED);
        }
    }

    @Override
    public void onRead(DeviceController controller, String topic, Object... params) {
    }

    @Override
    public void onWrite(DeviceController controller, String topic, Object... params) {
        try {
            // Sleeps 12 ms on the calling thread before each packet to pace the stream.
            Thread.sleep(12);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // After the closing command, write callbacks are ignored.
        if (updateEnded)
            return;

        if (canStartUpdate) {
            mCountDownTimer.cancel();
            // Send datas
            if (currentPacket == nbPackets - 1) {
                byte[] toSend = new byte[mFirmware.length - currentPacket * 20];
                for (int j = 0; j < mFirmware.length - currentPacket * 20; j++)
                    toSend[j] = (byte) (mFirmware[currentPacket * 20 + j] & 0xFF);
                mDeviceController.write("revogi_update", new Object[] { toSend });
            } else {
                // Fill current packet
                byte[] packet = new byte[20];
                for (int j = 0; j < 20; j++) {
                    packet[j] = (byte)(mFirmware[currentPacket * 20 + j] & 0xFF);
                }
                mDeviceController.write("revogi_update", new Object[] { packet });
            }
            currentPacket++;

            // Progress notification
            notify(PROGRESS_IN_PROGRESS, currentPacket * 99  / nbPackets);
        }

        // Send command when file is over
        if (currentPacket >= nbPackets) {
            stopUpdate();
        }
    }

    public void startUpdate() {
        Log.e(this, "Launching sync command");
        notify(PROGRESS_STARTING);
        readFirmware();
        ((RevogiSmartPlugController)mDeviceController).isUpdate = true;
        mDeviceController.registerDeviceListener(this);
        launchSync = true;

        // Synchronize the plug
        Calendar cal = Calendar.getInstance();
        // Bytes 4 to 10 carry local seconds, minutes, hour, day, month (Calendar months start at
        // 0, hence the + 1), and the year as high then low byte; byte 13 receives the checksum.
        byte[] packet = new byte[] {
                (byte) 0x0F, (byte) 0x0C, (byte) 0x01, (byte) 0x00, (byte) cal.get(Calendar.SECOND), (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) (cal.get(Calendar.YEAR) / 256), (byte) (cal.get(Calendar.YEAR) % 256), (byte) 0x000, (byte) 0, (byte)0, (byte)0xFF, (byte)0xFF
        };

        // Calculate CHKSUM;
        int chksum = 1;
        // Adding the signed bytes 2 to 12 to 1 gives the same low 8 bits as adding them unsigned,
        // and only that byte is kept.
        for (int i = 2; i < 13; i++) {
            chksum += packet[i];
        }
        packet[13] = (byte) (chksum & 0xFF);

        mDeviceController.write("revogi_pre_post_update", new Object[] {packet });
    }

    private void readFirmware() {
        try {
            InputStream fwStream = getApplicationContext().getResources().openRawResource(resId);
            mFirmware = new byte[fwStream.available()];
            // The packet count is taken from the buffer size before reading: 1005 bytes give 50
            // full packets plus one.
            nbPackets = mFirmware.length / 20;
            if (mFirmware.length % 20 != 0)
                nbPackets++;
            fwStream.read(mFirmware);
            fwStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Example: an image of bytes 0x10 and 0xF0 gives 1 + 16 + 240 = 257, stored as 0x0101.
        int chkSum = 1;
        for (Byte b : mFirmware) {
            chkSum += (b & 0xFF);
        }
        checkSum = chkSum & 0xFFFF;
    }

    private String printValue(byte[] value) {
        String data = "";
        for (byte b : value) {
            // %x writes each byte in hex without padding, so values below 16 print as a single
            // digit.
            data += String.format("%x", b) + " ";
        }
        Log.e(RevogiService.this, " - Getting command : %s", data);
        return data;
    }

    private void stopUpdate() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int chkSum = checkSum;
        byte[] packet;
        // Bytes 5 and 6 carry checkSum, high byte then low; byte 7 is the low 8 bits of 1 plus
        // bytes 2 to 6.
        packet = new byte[] {
                (byte) 0x0F, 0x06, (byte) 0xFF, 0x00, 0x02, (byte) ((chkSum >> 8) & 0xFF), (byte) (chkSum & 0xFF), (byte) (0x0), (byte) 0xFF, (byte) 0xFF
        };
        chkSum = 1;
        for (int i = 2; i < 7; i++) {
            chkSum += packet[i];
        }
        packet[7] = (byte) (chkSum & 0xFF);
        notify(PROGRESS_IN_PROGRESS, 100);
        // Set before the write, so the write callback for this command returns early and the next
        // onChange reply is treated as completion.
        updateEnded = true;
        printValue(packet);
        mDeviceController.write("revogi_pre_post_update", new Object[] {packet });
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }
}
