/*
 * Lists nearby switches reported by the BLE scanner that are not yet in the local devices table,
 * and passes the one the user picks to DeviceWizardActivity. Scan results come in through onScan,
 * which looks up each device by uuid and adds new switches to the adapter. A local broadcast takes
 * a matching device off the list again. A one-shot timer started in onCreate opens the help dialog
 * after three seconds unless a switch has been added by then. For SMS-M pebbles with older
 * firmware, a click first leads to an update: directly if the switch is already in DFU mode, or
 * otherwise by connecting, writing command 3 and starting the OTA screen from onWrite. Scanner and
 * receiver registration follows the onResume/onPause pair.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAActivity;

/**
 * Acts as scan listener, list click handler and controller listener at once, so all callbacks
 * share the fields below.
 */
public class SwitchScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener, DeviceController.DeviceListener, AdapterView.OnItemLongClickListener {

    /**
     * Passed to CountDownTimer as milliseconds, so the popup check runs once, three seconds after
     * onCreate.
     */
    public static final int mTimeout = 3000; // Time to show no syl toggle found popup
    public static final int LAYOUT_ID = R.layout.activity_switch_scanner;
    /**
     * Returned by onRegisterScanner, so the scanner is asked for this scanner name only.
     */
    public static final String[] SCANNERS = new String[]{"BLE_SCANNER"};
    public DatabaseHelper mHelper;
    public Adapter mAdapter;
    public DeviceScanner mScanner;

    // Check if there is a syl toggle
    public CountDownTimer mCountDownTimer;
    /**
     * Starts true and is cleared by onScan when the first switch is added; the timer's onFinish
     * reads it.
     */
    public boolean mEmptyScan;
    /**
     * One help dialog shared by the timer, the Help menu item and onScan (which dismisses it);
     * nulled in onDestroy.
     */
    public AlertDialog mAlertDialog;
    /**
     * Set only on the connect path of the update popup, so onDestroy can remove this activity's
     * listener from it.
     */
    private DeviceController mController;

    private static class Adapter extends ArrayAdapter<Device> {

        public LayoutInflater mInflater;

        /**
         * Resource 0 is passed because getView inflates its own row layout.
         */
        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Device device = getItem(position);

            holder.icon.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getIcon(device));
            holder.text1.setText(com.melmelio.smart.control.util.DeviceUtils.getFriendlyName(device));
            holder.text2.setText(com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));

            return convertView;
        }

        private static class ViewHolder {

            public ImageView icon;
            public TextView text1;
            public TextView text2;

            public ViewHolder(View view) {
                icon = view.findViewById(R.id.icon);
                text1 = view.findViewById(R.id.friendly_name);
                text2 = view.findViewById(R.id.model_name);
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
     * activity is in front.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");

            if (mAdapter != null) {
                // Linear search that relies on Device.equals and stops at the first match.
                for (int i = 0; i < mAdapter.getCount(); ++i) {
                    Device item = mAdapter.getItem(i);

                    if (item.equals(device)) {
                        // Remove the device from the list unless it is linked by scan

                        if (!device.getLinkedByScan()) {
                            mAdapter.remove(item);
                        }

                        // Breaking right after a possible remove keeps the index loop from reading
                        // past the shortened list.
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 0x01 is the one onItemClick uses to launch the wizard. On OK this
            // activity finishes with the result set before the launch; on any other result the
            // stored result is overwritten with RESULT_CANCELED and the list stays open.
            case 0x01:
                if (resultCode == RESULT_OK) {
                    finish();
                } else {
                    setResult(RESULT_CANCELED);
                }
            break;
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Device is connected, send command 3; the reply is handled in onWrite()
        controller.write("switch_command", 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Adapter, scanner, helper and dialog are created before the timer starts, because
        // onFinish uses mAlertDialog.
        mAdapter = new Adapter(this);
        mScanner = DeviceScanner.getInstance();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.help)
                .setView(View.inflate(this, R.layout.dialog_switch_help, null))
                .create();

        mEmptyScan = true;
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Nothing to do on tick
            }

            @Override
            public void onFinish() {
                // The dialog is skipped once a switch was found, or when the activity is already
                // closing.
                if (mEmptyScan && !isFinishing()) {
                    mAlertDialog.show();
                }
            }

        }.start();

        ListView list = findViewById(android.R.id.list);
        // The empty view is shown in place of the list while the adapter has no rows.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_switch_scanner, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHelper.close();
        // Cancelling the timer keeps onFinish from running after the activity is destroyed.
        mCountDownTimer.cancel();

        if (mController != null) {
            // Removing the listener stops controller callbacks from reaching this destroyed
            // activity.
            mController.unregisterDeviceListener(this);
            mController = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
        // onWrite removes this listener before it disconnects, so this path handles connections
        // that end before the command 3 reply; it clears the progress message and reports the
        // interruption.
        controller.unregisterDeviceListener(this);
        notify(this, "SUCCEED_MESSAGE");
        Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        final Device device = mAdapter.getItem(position);

        // Only an SMS-M smart pebble can get the update popup; every other device goes straight to
        // the wizard.
        boolean showUpdatePopup = false;

        if (DeviceUtils.isSmartPebble(device)) {
            String version = DeviceUtils.getFirmwareVersion(device);

            if (device.modelName.equals("SMS-M")) {
                if (version != null) {
                    // The dot is escaped because split takes a regular expression.
                    String tab[] = version.split("\\.");
                    // Popup is skipped when the major is above 1, or is 1 with a minor of at least 4.
                    // For example, "2.0" and "1.4" skip it and "1.3" and "0.9" show it. A null version
                    // always shows it.
                    if ((Integer.parseInt(tab[0]) > 1) || (Integer.parseInt(tab[0]) == 1 && Integer.parseInt(tab[1]) >= 4)) {
                        showUpdatePopup = false;
                    } else {
                        showUpdatePopup = true;
                    }
                } else {
                    showUpdatePopup = true;
                }
            }
        }

        if (showUpdatePopup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.firmware_update)
                    .setMessage(R.string.constrain_pebble_update)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A switch already in DFU mode skips the connection and opens the OTA
                            // screen at once; if no FirmwareInfo is found, the click does nothing.
                            if (DeviceUtils.isSwitchInDfu(device)) {
                                FirmwareInfo firmwareInfo = FirmwareInfo.get(SwitchScannerActivity.this, device);
                                if (firmwareInfo != null) {
                                    // Compute the dfu address
                                    byte[] device_address = HardwareUtils.getAddress(device.hardwareAddress);
                                    device_address[device_address.length - 1] = (byte) (device_address[device_address.length - 1] + 1);
                                    device.hardwareAddress = HardwareUtils.getAddress(device_address);

                                    Intent otaActivity = GenericOTAActivity.getNordicUpdate(SwitchScannerActivity.this, device, firmwareInfo, firmwareInfo.resId);
                                    startActivity(otaActivity);
                                }
                            } else {
                                // Otherwise a progress message is shown and the listener is
                                // registered before connect(), so onConnected and onWrite reach
                                // this activity.
                                SwitchScannerActivity.this.notify(SwitchScannerActivity.this, "PROGRESS_MESSAGE");

                                DeviceController controller = DeviceManager.getInstance().getController(device, true);
                                controller.registerDeviceListener(SwitchScannerActivity.this);
                                mController = controller;
                                controller.connect();
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The result is set before the launch: RESULT_OK for RCU devices and RESULT_CANCELED
            // for others. onActivityResult either finishes with it or overrides it.
            setResult(DeviceUtils.isRCUDevice(device) ? RESULT_OK : RESULT_CANCELED);

            Intent intent = new Intent(this, DeviceWizardActivity.class);
            intent.putExtra("device", device);
            startActivityForResult(intent, 0x01);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        // Shows the hardware address, plus the friendly name for mesh devices. Returning true
        // consumes the long press so onItemClick does not also fire.
        Device device = mAdapter.getItem(position);

        if (device != null) {
            StringBuilder str = new StringBuilder();
            str.append(device.hardwareAddress);
            if (DeviceUtils.isMeshDevice(device)) {
                str.append("\n").append(device.friendlyName);
            }
            Toast.makeText(getApplicationContext(), str.toString(), Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.help:
                // Opens the same dialog instance the timer uses.
                mAlertDialog.show();
            break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // Clears the progress message before pausing. Scan results and local broadcasts stop
        // arriving until the next onResume.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        mScanner.unregisterOnScanListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt from new scan results on every resume; the popup timer is not
        // restarted.
        mAdapter.clear();
        mScanner.registerOnScanListener(this);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // The filter action is the class name of the application context object.
        manager.registerReceiver(mReceiverLocal, new IntentFilter(SingletonApplication.INSTANCE.getApplicationContext().getClass().getName()));
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // An empty projection is enough because only the row count is read.
        String[] projection = new String[0];
        String address = device.uuid;

        // For SMS-M, the manufacturer data carries a Bluetooth address. When it differs from
        // hardwareAddress, the uuid built from it replaces device.uuid for the database lookup.
        if (device.modelName.equals("SMS-M")) {
            // Use the address given by the advertising packet
            AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) -1);
            if (packet != null) {
                String bdAddress = ManufacturerSpecificData.getHardwareAddress(packet.data, null);
                if (!bdAddress.equals(device.hardwareAddress)) {
                    address = HardwareUtils.getUuid(bdAddress);
                }
            }
        }

        // The pattern has no wildcards, so it matches the whole uuid only.
        SelectionBuilder selection = new SelectionBuilder().where("uuid LIKE ?", address);

        Cursor cursor = mHelper.query("devices", projection, selection.getSelection(), selection.getSelectionArgs(), null);

        // A device is added only if it is not stored, not already listed (getPosition uses equals)
        // and is a switch, so repeated scans of the same device add nothing.
        if (cursor.getCount() == 0 && mAdapter.getPosition(device) == -1 && DeviceUtils.isSwitch(device)) {
            mAdapter.add(device);

            // Finding a switch closes the help dialog if it is showing.
            if (!isFinishing() && mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }

            mEmptyScan = false;
        }

        // There is no early return, so the cursor is closed for every scan result.
        cursor.close();
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onChange(DeviceController controller, String uuid, Object... args) {
    }

    @Override
    public void onRead(DeviceController controller, String uuid, Object... args) {
    }

    @Override
    public void onWrite(DeviceController controller, String uuid, Object... args) {
        // Only a reply to the switch_command write on an AwoxSmartSwitchController whose first
        // argument is present is handled; everything else is ignored.
        if ((controller instanceof AwoxSmartSwitchController) &&
            uuid.equals("switch_command") &&
            (args != null) && (args[0] != null)) {
            byte[] cmd = (byte[]) args[0];

            // A first byte of 0x03 matches the command written in onConnected; an empty array is
            // rejected before indexing.
            if (cmd.length > 0 && cmd[0] == 0x03) {
                // Reply to command 3: start the firmware update
                controller.unregisterDeviceListener(this);
                Device device = controller.getDevice();
                FirmwareInfo firmwareInfo = FirmwareInfo.get(this, device);
                if (firmwareInfo != null) {
                    // Compute the dfu address
                    byte[] device_address = HardwareUtils.getAddress(((AwoxSmartSwitchController) controller).getBluetoothDevice().getAddress());
                    device_address[device_address.length - 1] = (byte) (device_address[device_address.length - 1] + 1);
                    device.hardwareAddress = HardwareUtils.getAddress(device_address);

                    // Disconnects before the OTA screen starts, then clears the progress message
                    // shown on the click.
                    controller.disconnect();

                    notify(this, "SUCCEED_MESSAGE");

                    Intent otaActivity = GenericOTAActivity.getNordicUpdate(this, device, firmwareInfo, firmwareInfo.resId);
                    startActivity(otaActivity);
                }
            }
        }
    }
}
