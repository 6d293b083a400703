/*
 * Pushes a firmware image to one mesh device over its controller's "mesh_ota" write topic and
 * reports each stage to other components as broadcasts on FILTER. onStartCommand either reuses a
 * live direct connection or opens and connects a new controller under a timeout, and onConnected
 * starts the transfer after a settling delay. startUpdate loads the image and writes the first
 * packet, and each onWrite callback for that topic writes the next one, so packets go out strictly
 * one after another. mIndex is the shared cursor: each packet builder advances it, and
 * onDisconnected reads it to tell a finished transfer from an aborted one.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DevicesFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smartledrx.SmartLEDRx;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MeshOTAService extends Service implements DeviceController.DeviceListener {

    /**
     * Milliseconds that onConnected waits before starting the transfer; the connect timeout adds
     * 8000 to it, so a connection has 15000 ms to come up.
     */
    public static final long CONNECTION_DELAY = 7000;

    public static final String FILTER = MeshOTAService.class.getName();
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";

    /**
     * STATE values sent by notify; only the in-progress state also carries a 0 to 100 percentage
     * in PROGRESS.
     */
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_ABORTED = -3;
    public static final int PROGRESS_IN_PROGRESS = -4;
    public static final int PROGRESS_COMPLETED = -5;

    public TelinkMeshController mDeviceController;
    public Device mDevice;
    public byte[] mFirmware;
    public int mResId;

    /**
     * Index of the next packet to build: 0 up to length/16 address firmware chunks, and the value
     * after that is the closing check packet.
     */
    public int mIndex;
    /**
     * Set once the check packet has been built, which stops onWrite from writing more packets.
     */
    public boolean mLastPacketSent = false;

    public int mProgress = -1;
    public CountDownTimer mCountDownTimer;

    /**
     * Only the first extra value, if any, is sent as PROGRESS; mDevice must already be set, which
     * onStartCommand does before its first call.
     */
    public void notify(int state, int... params) {
        Intent intent = new Intent(FILTER);
        intent.putExtra("DEVICE_ADDRESS", mDevice.hardwareAddress);
        intent.putExtra("STATE", state);
        if (params.length > 0)
            intent.putExtra("PROGRESS", params[0]);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Device device = intent.getParcelableExtra(EXTRA_DEVICE);
        mResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
        mDevice = device;
        // The shared controller is used only to check its state; every path except a live direct
        // connection replaces it with a new controller from openController.
        mDeviceController = (TelinkMeshController) DeviceManager.getInstance().getController(device, false);

        if (!mDeviceController.isConnected()) {
            notify(PROGRESS_CONNECTING);

            mDeviceController = (TelinkMeshController) device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();

            // If onConnected does not cancel this 15000 ms timer first, its end is handled as a
            // disconnect, which broadcasts an abort because no firmware is loaded yet.
            mCountDownTimer = new CountDownTimer(CONNECTION_DELAY + 8000, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();

        } else if (mDeviceController.isDirectConnection()){
            mDeviceController.registerDeviceListener(this);
            startUpdate();
        } else {

            notify(PROGRESS_CONNECTING);

            mDeviceController = (TelinkMeshController) device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();

            mCountDownTimer = new CountDownTimer(CONNECTION_DELAY + 8000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();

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
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        // Waits CONNECTION_DELAY on the main thread, then starts only if the controller is still
        // connected; otherwise nothing is sent from here.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
        Log.e(MeshOTAService.class.getName(), "onDisconnected() device = " + mDevice);
        // A first parameter of -11 shows the factory_reset message before the abort check.
        if (params != null && params.length > 0 && params[0] == -11)
            Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
        // The transfer counts as finished only when mIndex equals length/16 + 2. For example, 1000
        // bytes give chunks 0 to 61, a partial packet 62 and a check packet 63, which leaves
        // mIndex at 64. Any other value, or no firmware, broadcasts an abort.
        if (mFirmware == null || mIndex != (mFirmware.length / 16) + 2)
            notify(PROGRESS_ABORTED);
    }

    @Override
    public void onChange(DeviceController controller, String topic, Object... params) {
    }

    @Override
    public void onRead(DeviceController controller, String topic, Object... params) {
    }

    @Override
    public void onWrite(DeviceController controller, String topic, Object... params) {
        if (topic.equals("mesh_ota")) {
            byte[] param = (byte[]) params[0];
            // The counter is read little-endian from the first two bytes of params[0], the same
            // layout these packets use for their index.
            final int counter = (param[1] & 0xff) * 256 + (param[0] & 0xff);
            // The percentage is taken over length/16 + 1; with 1000 bytes the divisor is 63, so
            // counter 31 gives 3100/63 = 49.
            mProgress = (counter * 100) / ((mFirmware.length / 16) + 1);
            notify(PROGRESS_IN_PROGRESS, mProgress);

            // Each write confirmation sends the next packet, which chains the transfer until the
            // check packet has gone out.
            if (!mLastPacketSent) {
                controller.write("mesh_ota", getNextPacket());
            }
            // Completion is declared when the confirmed index equals length/16 (62 for 1000
            // bytes); the listener is removed so that later callbacks are ignored.
            if (counter == mFirmware.length / 16) {
                mDeviceController.unregisterDeviceListener(this);
                notify(PROGRESS_COMPLETED);
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * mIndex is reset so each run starts at packet 0. A resource id of -1 means the image is
     * looked up from device data; any other value is read as a raw resource.
     */
    public void startUpdate() {
        notify(PROGRESS_STARTING);
        mIndex = 0;

        // Load/Read firmware
        if (mResId == -1) {
            if (!loadFirmware()) {
                Log.e(this, "Firmware not loaded for hardware " + mDevice);

                // When no image is found, the app's devices screen is opened and the method
                // returns without writing a packet; NEW_TASK is needed to start an activity from a
                // service context.
                Intent intent = new Intent(MeshOTAService.this, SmartControlActivity.class);
                intent.putExtra("fragment", DevicesFragment.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        } else {
            readFirmware();
        }
        mDeviceController.write("mesh_ota", getNextPacket());
    }

    private boolean loadFirmware() {
        try {
            // The update stream is looked up by product id, current firmware version and hardware
            // version. Each version is taken from the device first, with the database lookup by
            // uuid as the fallback.
            int	productId = ByteUtils.bytesToInt(mDevice.productId[0], mDevice.productId[1]);
            String oldFirmwareVersion = DeviceUtils.getFirmwareVersion(mDevice);
            if (oldFirmwareVersion == null)
                oldFirmwareVersion = DevicesDbHelper.getFirmwareVersionOfDevice(mDevice.uuid);
            String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
            if (hardwareVersion == null) {
                hardwareVersion = DevicesDbHelper.getHardwareVersionOfDevice(mDevice.uuid);
                // Derive the hardware version of RCU devices from their firmware version
                if (DeviceUtils.isRCUDevice(mDevice) && oldFirmwareVersion != null) {
                    // The first three dot-separated tokens are joined as digits: "1.1.2" gives 112
                    // and maps to "1.0", and "1.2.3" gives 123 and maps to "2.0". Any other number
                    // keeps the database value.
                    String[] tokens = oldFirmwareVersion.split("\\.");
                    int firmwareVersionNumber = Integer.parseInt(tokens[0] + tokens[1] + tokens[2]);
                    if (firmwareVersionNumber <= 112)
                        hardwareVersion = "1.0";
                    else if (firmwareVersionNumber == 123)
                        hardwareVersion = "2.0";
                }
            }

            InputStream fwStream = SmartLEDRx.getFwUpdate(getAssets(), productId, oldFirmwareVersion, hardwareVersion);

            // A missing stream is logged to Crashlytics with the lookup keys and returned as a
            // failure.
            if (fwStream == null) {
                Crashlytics.log(android.util.Log.ERROR, "MeshOTAService.loadFirmware()", "Firmware update not found for productId = " + productId + " hardwareVersion = " + hardwareVersion + " firmwareVersion = " + oldFirmwareVersion);
                Exception e = new NullPointerException("AWOX_CAUGHT_EXCEPTION_FIRMWARE_UPDATE_NULL");
                Crashlytics.logException(e);
                return false;
            }
            // The buffer is sized by available() and filled with a single read.
            mFirmware = new byte[fwStream.available()];
            fwStream.read(mFirmware);
            fwStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void readFirmware() {
        try {
            // On IOException, mFirmware keeps whatever value it had before.
            InputStream fwStream = getApplicationContext().getResources().openRawResource(mResId);
            mFirmware = new byte[fwStream.available()];
            fwStream.read(mFirmware);
            fwStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] getNextPacket() {
        byte[] packet;
        // The check packet is chosen once every chunk is covered. That is either after the partial
        // packet (mIndex = length/16 + 1) or, when the length is a multiple of 16, at mIndex =
        // length/16. For example, 1024 bytes send chunks 0 to 63, then the check packet at 64,
        // with no partial packet.
        if (mIndex == (mFirmware.length / 16) + 1 || mFirmware.length == (mIndex * 16)) {
            packet = createCheckUpgradePacket();
            mLastPacketSent = true;
        } else if(mIndex == (mFirmware.length / 16))
            packet = createLastUpgradePacket();
        else
            packet = createNextUpgradePacket(mIndex);
        return packet;
    }

    /**
     * Copies 16 bytes starting at index*16, so it is valid only for an index below length/16.
     */
    private byte[] getFirmwareDataFromIndex(int index) {
        byte[] fwData = new byte[16];
        System.arraycopy(mFirmware, index * 16, fwData, 0, fwData.length);
        return fwData;
    }

    private byte[] createNextUpgradePacket(int index) {
        byte[] fwData = getFirmwareDataFromIndex(index);

        // Bytes 0 and 1 hold the index little-endian and bytes 2 to 17 hold the chunk; crc16 is
        // computed over all 20 bytes and written in by fillCrc.
        byte[] packet = new byte[20];

        packet[0] = (byte) (index % 256);
        packet[1] = (byte) (index / 256);

        System.arraycopy(fwData, 0, packet, 2, fwData.length);

        final int crc16 = ByteUtils.crc16(packet);
        ByteUtils.fillCrc(packet, crc16);
        // Every builder advances mIndex, so each call to getNextPacket moves the cursor on.
        mIndex++;
        return packet;
    }

    private byte[] createLastUpgradePacket() {
        byte[] packet = new byte[20];
        // The buffer is pre-filled with 0xff so bytes past the remainder stay 0xff; with 1000
        // bytes, the 8 bytes from offset 992 go into positions 2 to 9.
        Arrays.fill(packet, (byte) 0xff);
        packet[0] = (byte) (mIndex % 256);
        packet[1] = (byte) (mIndex / 256);

        System.arraycopy(mFirmware, mFirmware.length - mFirmware.length % 16, packet, 2, mFirmware.length % 16);

        final int crc16 = ByteUtils.crc16(packet);
        ByteUtils.fillCrc(packet, crc16);
        mIndex++;
        return packet;
    }

    private byte[] createCheckUpgradePacket() {
        // Four bytes only: the index little-endian in bytes 0 and 1, 0xff elsewhere, then the crc
        // over all four bytes written in by fillCrc.
        byte[] packet = new byte[4];
        Arrays.fill(packet, (byte) 0xff);

        packet[0] = (byte) (mIndex % 256);
        packet[1] = (byte) (mIndex / 256);

        final int crc16 = ByteUtils.crc16(packet);
        ByteUtils.fillCrc(packet, crc16);
        mIndex++;
        return packet;
    }
}
