/*
 * Shows and edits the settings of one device passed in the launching intent. onCreate copies the
 * device's stored row into the mValues buffer, fills the header form and shows or hides sections
 * by device kind. save() and the photo callbacks edit that buffer, and save() writes it back to
 * the "devices" table. Connection events reach the screen through the listener callbacks
 * (onConnected, onDisconnected, onRead, onChange, onWrite) and, for mesh and Bluefi devices,
 * through a local broadcast; these re-enable or hide controls. Deletion branches by kind: cloud
 * unprovisioning for Wi-Fi devices, a "mesh_network" write finished in onWrite for connected mesh
 * devices, and for RCU-type devices a group rewrite loop run by startGroupCountDownTimer, setGroup
 * and onRead.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.L4HUnprovisioningListener;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own text watcher for the display name, click listener for the header controls, photo
 * dialog callback, switch listener, and receiver of cloud unprovisioning and cloud connection
 * results used by delete().
 */
public class DeviceSettingsActivity extends DeviceListenerActivity implements TextWatcher,
                                                                              View.OnClickListener,
                                                                              ChangePhotoDialogFragment.ChangePhotoListener,
                                                                              CompoundButton.OnCheckedChangeListener,
                                                                              L4HUnprovisioningListener,
                                                                              L4HConnectionListener {

    /**
     * Returned by onRegisterScanner; the one entry is BLE_SCANNER.
     */
    public static final String[] SCANNERS = {
        "BLE_SCANNER"
    };

    public static final int LAYOUT_ID = R.layout.activity_device_settings;

    public static final String EXTRA_DEVICE = "device";

    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 2;
    public static final int REQUEST_CODE_OTA = 3;

    /**
     * Parcelable device from the launching intent, read in onCreate. mReceiverLocal replaces it
     * with a clone when a broadcast reports a change in validity.
     */
    public Device mDevice;
    /**
     * Stays null for non-Wi-Fi-ESP, non-DIO1 devices that are not valid, and is cleared again when
     * the broadcast reports the device invalid. Several handlers test it for null before use.
     */
    public DeviceController mDeviceController;

    /**
     * Working copy of the device's database row, filled in onCreate. Edits from save(), the photo
     * callbacks and restoreDefaultPhoto land here, and save() writes the whole set back with one
     * update.
     */
    public ContentValues mValues;
    /**
     * Set just before the OTA activity is launched, so onPause keeps the controller connected
     * while the upgrade runs.
     */
    public boolean mFirmwareUpgradeStarted;
    /**
     * Set when the OTA activity returns RESULT_OK. onResume then skips reconnecting non-gateware
     * devices, unless they are Bluefi devices.
     */
    public boolean mFirmwareUpgradeSuccess;

    /**
     * Output location handed to the camera in takePhoto. It is kept here because the captured
     * image is written to this URI rather than returned in the result intent.
     */
    public Uri mUri;

    public TextInputLayout mDisplayName;
    public TextInputLayout mRoom;

    public LinearLayout mLinearLayout;
    public LinearLayout mLinearLayoutUpgrade;
    public LinearLayout mSettings;
    public LinearLayout mResetPlug;
    /**
     * Taken from the row's "version" column, or else from FirmwareInfo when the column is null.
     */
    public String mFirmwareVersion;

    @BindView(R.id.fab_power_state)
    public FloatingActionButton mPowerState;

    public ImageView mCover;

    public TextView mUpdateAvailable;
    public CheckedTextView mLedState;
    public SwitchCompat mModel;
    /**
     * Property names captured once in onCreate. It is not refreshed when mReceiverLocal swaps
     * mDevice, so updatePowerStateVisibility keeps using the first snapshot.
     */
    public ArrayList<String> properties;
    public TextView debugDeviceIdTextView;

    /**
     * Mesh members of the deleted device's controller group, gathered in delete(). setGroup works
     * on index 0, and onRead removes an entry once that member answers "mesh_groups".
     */
    public List<Device> mDevices;
    /**
     * Created by startGroupCountDownTimer. It ends the screen after mTimeout if the group rewrites
     * have not finished, and setGroup cancels it once mDevices is empty.
     */
    public CountDownTimer mCountDownTimer;
    /**
     * Set when the reprovisioning wizard is launched, so onPause does not disconnect the
     * controller the wizard depends on.
     */
    public boolean reprovisioningStarted = false;

    /**
     * Group rewrite limit: 5000 ms when mesh is enabled, 30000 ms otherwise. As a static
     * initializer it is evaluated once, at class load, so a later change in mesh mode does not
     * change it.
     */
    public static final int mTimeout = DeviceManager.getInstance().isMeshEnabled() ? 5000 : 30000;
    public LinearLayout rulesLayout;
    /**
     * Read and written in this class only through getUnprovisionTryCount and
     * setUnprovisionTryCount.
     */
    public int unprovisionTryCount = 0;
    public ImageView batteryIcon;
    public LinearLayout cloudSettingsLayout;
    public Button changeWifiAPS;

    /**
     * Reports which scanners this screen needs; the list holds the single BLE scanner name.
     */
    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_device_settings);
    }

    /**
     * MTU changes need no handling on this screen.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Recycler adapter with one item, the prebuilt settings header. onCreateViewHolder wraps the
     * same view object every time, which works because getItemCount returns 1, so no second holder
     * ever needs its own view.
     */
    private static class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public View mView;

        public ViewAdapter(View view) {
            mView = view;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around
            // mView.
            return new RecyclerView.ViewHolder(mView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /**
     * Resolves the device and its controller, builds the header, loads the stored row and sets up
     * each section. It ends with RESULT_CANCELED, so leaving by back navigation reports no change;
     * only save() switches the result to RESULT_OK.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        entryPointNeeded = true;

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Bluefi devices are disconnected here on toolbar back, before onPause runs.
                if (mDevice.isBluefiDevice()) {
                    if (mDeviceController != null) {
                        mDeviceController.disconnect();
                    }
                }
                DeviceSettingsActivity.this.finish();
            }
        });

        mDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);

        // Wi-Fi ESP and DIO1 devices get a controller whatever their validity. Other devices get
        // one only when mDevice.isValid(); otherwise the field is null and the controls that need
        // a link stay hidden.
        if (!(mDevice.isWifiESPDevice() || mDevice.isDIO1Device())) {
            if (mDevice.isValid()) {
                mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
            } else {
                mDeviceController = null;
            }
        } else {
            mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
        }
        mDevices = new ArrayList<>();
        mValues = new ContentValues();
        properties = mDevice.getProperties();

        ImageButton button = (ImageButton) findViewById(R.id.cover_button);
        RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
        // Inflated with the recycler as parent but not attached, so its layout params come from
        // the recycler while ViewAdapter does the attaching.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_device_settings_header, recyclerView, false);

        mCover = (ImageView) findViewById(R.id.cover);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);

        mDisplayName = (TextInputLayout) view.findViewById(R.id.display_name);
        mRoom = (TextInputLayout) view.findViewById(R.id.room);

        TextView version = (TextView) view.findViewById(R.id.version);

        mLinearLayoutUpgrade = (LinearLayout) view.findViewById(R.id.linear_layout_upgrade);
        mUpdateAvailable = (TextView) view.findViewById(R.id.update_available);

        mModel = (SwitchCompat) view.findViewById(R.id.model);
        mSettings = (LinearLayout) view.findViewById(R.id.settings);
        mLedState = (CheckedTextView) view.findViewById(R.id.led_state);
        mResetPlug = (LinearLayout) view.findViewById(R.id.linear_layout_reset);

        // The battery icon and debug id view are looked up on the activity layout, not on the
        // inflated header.
        batteryIcon = (ImageView) findViewById(R.id.battery);
        debugDeviceIdTextView = (TextView) findViewById(R.id.debug_device_id);

        recyclerView.setAdapter(new ViewAdapter(view));

        cloudSettingsLayout = (LinearLayout) view.findViewById(R.id.cloud_settings_layout);
        // Cloud settings, rules and battery sections apply to Wi-Fi devices only. All other kinds
        // get the cloud section hidden.
        if (mDevice.isWifiDevice()) {
            cloudSettingsLayout.setVisibility(View.VISIBLE);
            changeWifiAPS = (Button) view.findViewById(R.id.change_wifi_aps);
            changeWifiAPS.setOnClickListener(this);

            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));

            rulesLayout = (LinearLayout) view.findViewById(R.id.rules_layout);

            // Rules are shown only when the device has a descriptor that says rules are supported.
            // The fragment then loads them by uuid and L4H device type.
            if (mDevice.getDeviceDescriptor() != null && mDevice.getDeviceDescriptor().isRulesSupported()) {
                rulesLayout.setVisibility(View.VISIBLE);

                RulesFragment rulesFragment = (RulesFragment) getFragmentManager().findFragmentById(R.id.rules_fragment);
                rulesFragment.loadRules(mDevice.uuid, mDevice.getDeviceDescriptor().getL4HDeviceType());
            } else {
                rulesLayout.setVisibility(View.GONE);
            }
            if (mDevice.isBatteryOnDevice()) {

                // Maps percent to four drawable levels in steps of 25. For example 10 gives level
                // 0, 25 gives level 1, 60 gives level 2, and 75 or more gives level 3.
                int batteryLevel = mDevice.getBatteryLevel();
                batteryIcon.setVisibility(View.VISIBLE);
                if (batteryLevel < 25) {
                    batteryIcon.getDrawable().setLevel(0);
                } else if (batteryLevel < 50) {
                    batteryIcon.getDrawable().setLevel(1);
                } else if (batteryLevel < 75) {
                    batteryIcon.getDrawable().setLevel(2);
                } else {
                    batteryIcon.getDrawable().setLevel(3);
                }
            }
        } else {
            cloudSettingsLayout.setVisibility(View.GONE);
        }

        String[] projection = { "uuid", "friendlyName", "modelName", "displayName", "room", "image", "syncable", "version", "macAddress", "roomUuid" };
        String uuid = mDevice.uuid;
        // For "SMS-M" devices with a scan record, the lookup uuid comes from the hardware address
        // in the manufacturer-specific data (type 0xFF) when that address differs from
        // mDevice.hardwareAddress. save() still updates by mDevice.uuid.
        if (mDevice.modelName.equals("SMS-M") && mDevice.scanRecord != null) {
            AdvertisingPacket scanRecord = AdvertisingPacket.from(mDevice.scanRecord, (byte) 0xFF);
            if (scanRecord != null) {
                String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(scanRecord.data, null);
                if (!hardwareAddress.equals(mDevice.hardwareAddress)) {
                    uuid = HardwareUtils.getUuid(hardwareAddress);
                }
            }
        }
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        Cursor cursor = mHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);
        // Only the first matching row is copied. With no match mValues stays empty, and the name
        // and room fields are given null text.
        if (cursor.moveToFirst()) {
            mValues.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
            mValues.put("friendlyName", cursor.getString(cursor.getColumnIndex("friendlyName")));
            mValues.put("modelName", cursor.getString(cursor.getColumnIndex("modelName")));
            mValues.put("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            mValues.put("room", cursor.getString(cursor.getColumnIndex("room")));
            mValues.put("image", cursor.getString(cursor.getColumnIndex("image")));
            // The integer column is stored as a boolean: any non-zero value becomes true.
            mValues.put("syncable", cursor.getInt(cursor.getColumnIndex("syncable")) != 0);
            mValues.put("version", cursor.getString(cursor.getColumnIndex("version")));
            mValues.put("macAddress", cursor.getString(cursor.getColumnIndex("macAddress")));
            mFirmwareVersion = cursor.getString(cursor.getColumnIndex("version"));
            mValues.put("roomUuid", cursor.getString(cursor.getColumnIndex("roomUuid")));
        }
        // Falls back to the firmware package's version when the database has none.
        if (mFirmwareVersion == null && FirmwareInfo.get(this, mDevice) != null) {
            mFirmwareVersion = FirmwareInfo.get(this, mDevice).version;
        }
        mFirmwareUpgradeSuccess = false;
        cursor.close();

        // A stored image URI takes priority; without one the cover comes from the device's default
        // cover resource.
        if (mValues.getAsString("image") != null) {
            mCover.setImageURI(Uri.parse(mValues.getAsString("image")));
        } else {
            mCover.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(mDevice));
        }

        button.setOnClickListener(this);

        mPowerState.setOnClickListener(this);
        // The power button is shown only when the device declares "power_state" and a link is
        // available; see updatePowerStateVisibility.
        updatePowerStateVisibility(properties.contains("power_state"));

        String displayName = mValues.getAsString("displayName");
        mDisplayName.getEditText().setText(displayName);
        // Places the cursor after the loaded name. The watcher is added after setText, so loading
        // does not clear an error.
        mDisplayName.getEditText().setSelection(mDisplayName.getEditText().length());
        mDisplayName.getEditText().addTextChangedListener(this);

        mRoom.getEditText().setText(mValues.getAsString("room"));
        mRoom.getEditText().setSelection(mRoom.getEditText().length());
        // With no key listener the room cannot be typed. It changes only by picking from the
        // AutoCompleteEditText suggestions, which come from getRoomSuggestions.
        mRoom.getEditText().setKeyListener(null);
        ((AutoCompleteEditText) mRoom.getEditText()).setTouchEnable(true);
        ((AutoCompleteEditText) mRoom.getEditText()).setSuggestions(getRoomSuggestions());

        mRoom.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Picking a room for a mesh device that is not reachable over BLE shows a notice.
                // The OK button does nothing, and the new room still stays in the field.
                if (DeviceUtils.isMeshDevice(mDevice) && !mDevice.isBLEValid()) {
                    new AlertDialog.Builder(DeviceSettingsActivity.this)
                            .setMessage(getString(R.string.device_settings_room_change))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        // Used as the shown version when the upgrade section is hidden for this device kind.
        String info = getString(R.string.version_short, "1.0.0");

        // Mesh, RCU, plug, EGLOPIR and Wi-Fi devices show their stored firmware version and may
        // show the upgrade row. Every other kind shows "1.0.0" with the row hidden.
        if (!DeviceUtils.isMeshDevice(mDevice) && !DeviceUtils.isRCUDevice(mDevice) && !DeviceUtils.isPlug(mDevice.modelName) && !DeviceUtils.isEGLOPIR(mDevice) && !mDevice.isWifiDevice()) {
            mLinearLayoutUpgrade.setVisibility(View.GONE);
        } else {
            info = getString(R.string.version_short, mFirmwareVersion);

            if (DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice)) {
                // The hardware version from DeviceUtils wins over the field on the device. For
                // example, a hardware version of 3 makes the info end in " (HW 3)".
                String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);

                if (!TextUtils.isEmpty(hardwareVersion)) {
                    info += String.format(" (HW %s)", hardwareVersion);
                } else if (!TextUtils.isEmpty(mDevice.hardwareVersion)) {
                    info += String.format(" (HW %s)", mDevice.hardwareVersion);
                }
            }
            // isUpdateAvailable can throw IOException; the upgrade row is hidden in that case, as
            // it is when no update exists.
            try {
                if (com.melmelio.smart.control.util.DeviceUtils.isUpdateAvailable(mDevice)) {
                    // An update with no connected controller gets orange out-of-range text and no
                    // click handler. With a connection, the row becomes clickable and onClick
                    // launches the OTA flow. onConnected and onDisconnected switch between these
                    // two states later.
                    if (mDeviceController == null || !mDeviceController.isConnected()) {
                        mUpdateAvailable.setText(R.string.firmware_update_available_out_of_range);
                        mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
                    } else {
                        mUpdateAvailable.setText(R.string.firmware_update_available_click);
                        mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.warning));

                        mLinearLayoutUpgrade.setOnClickListener(this);
                    }

                } else {
                    mLinearLayoutUpgrade.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mLinearLayoutUpgrade.setVisibility(View.GONE);
            }
        }
        // Version line: the model name, a bullet (U+2022), then the version info built above.
        version.setText(mDevice.modelName + " \u2022 " + info);

        mModel.setOnCheckedChangeListener(this);
        // The colour/white switch appears only for devices whose friendly name is
        // "SimpleBLEPeripheral". It starts checked for model "SML-c9", and save() maps it back to
        // "SML-c9" or "SML-w7".
        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mModel.setChecked(mDevice.modelName.equals("SML-c9"));
        } else {
            mModel.setVisibility(View.GONE);
        }

        // The plug settings section requires "plug_led". Inside it, the factory reset row also
        // needs "revogi_factory_reset".
        if (!properties.contains("plug_led")) {
            mSettings.setVisibility(View.GONE);
        } else {
            mLedState.setOnClickListener(this);
            if (mDevice.getProperties().contains("revogi_factory_reset")) {
                mResetPlug.setOnClickListener(this);
            } else {
                mResetPlug.setVisibility(View.GONE);
            }
            // Bluefi plugs never show the reset row. They show the section and read the LED state
            // only while Wi-Fi connected. Other plugs show the section only with a connected
            // controller, and onConnected reopens it later.
            if (mDeviceController != null && mDeviceController.getDevice().isBluefiDevice()) {
                mResetPlug.setVisibility(View.GONE);
                if (((BluefiController) mDeviceController).isWifiConnected()) {
                    mSettings.setVisibility(View.VISIBLE);
                    mDeviceController.read("plug_led");
                }
            } else {
                mSettings.setVisibility(mDeviceController != null && mDeviceController.isConnected() ? View.VISIBLE : View.GONE);
            }
        }

        // getAsBoolean returns null when no row was loaded, so the not-syncable notice stays
        // visible unless the row says syncable.
        if (Boolean.TRUE.equals(mValues.getAsBoolean("syncable"))) {
            view.findViewById(R.id.device_not_syncable).setVisibility(View.GONE);
        }

        setResult(RESULT_CANCELED);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes the database helper. onActivityResult also closes it after a successful OTA.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mHelper.close();

        // Removes the display name watcher that onCreate registered.
        mDisplayName.getEditText().removeTextChangedListener(this);
    }

    /**
     * Registered in onResume only for mesh and Bluefi devices. It reacts only when the broadcast's
     * DEVICE extra equals mDevice.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Device device = intent.getParcelableExtra("DEVICE");

            if ((DeviceUtils.isMeshDevice(mDevice) || mDevice.isBluefiDevice()) && mDevice.equals(device)) {

                // For Bluefi devices the controller is fetched again, and the Wi-Fi button colour
                // follows whether the device is advertising over BLE: warning when advertising,
                // orange when not.
                if (mDevice.isBluefiDevice()) {
                    mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
                    BluefiController bluefiController = (BluefiController) mDeviceController;
                    if (bluefiController.isBLEAdvertised()) {
                        changeWifiAPS.setTextColor(ContextCompat.getColor(DeviceSettingsActivity.this, R.color.warning));
                    } else {
                        changeWifiAPS.setTextColor(ContextCompat.getColor(DeviceSettingsActivity.this, R.color.orangeDark));
                    }
                }


                // Only a change in validity matters. Becoming valid fetches a controller (the
                // boolean argument is true for RCU devices), registers this listener and replays
                // onConnected. Becoming invalid clears the controller and calls onDisconnected
                // with null, which hides the controls but skips the toast because the controller
                // is null.
                if (mDevice.isValid() != device.isValid()) {
                    mDevice = device.clone();
                    if (mDevice.isValid()) {
                        mDeviceController = DeviceManager.getInstance().getController(mDevice, DeviceUtils.isRCUDevice(mDevice));
                        mDeviceController.registerDeviceListener(DeviceSettingsActivity.this);

                        onConnected(mDeviceController);
                    } else {
                        mDeviceController = null;
                        onDisconnected(mDeviceController);
                    }

                    updatePowerStateVisibility(properties.contains("power_state"));
                }
            }
        }
    };

    /**
     * Attaches to the controller each time the screen becomes visible; onPause detaches it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (DeviceUtils.isMeshDevice(mDevice) || mDevice.isBluefiDevice()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
        }

        // Wi-Fi ESP devices only register the listener and colour the Wi-Fi button; no connect is
        // attempted here.
        if (mDeviceController != null && mDevice.isWifiESPDevice()) {
            mDeviceController.registerDeviceListener(this);
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));

        } else if (mDeviceController != null &&
                (!mFirmwareUpgradeSuccess && !DeviceUtils.isGatewareDevice(mDevice) || mDevice.isBluefiDevice())) {
            if (!mDeviceController.isConnected()) {

                // A disconnected Bluefi device is not connected here. Its button colour follows
                // BLE advertising, and the power button takes the controller's cached state.
                if (mDevice.isBluefiDevice()) {
                    mDeviceController.registerDeviceListener(this);
                    BluefiController bluefiController = (BluefiController) mDeviceController;
                    if (bluefiController.isBLEAdvertised()) {
                        changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
                    } else {
                        changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
                    }
                    setPowerState(bluefiController.getPowerState());
                } else {
                    mDeviceController.registerDeviceListener(this);
                    mDeviceController.connect();
                }
            } else {
                // An already connected controller gets onConnected replayed, so the upgrade row,
                // power button and plug section open again after resuming.
                mDeviceController.registerDeviceListener(this);
                onConnected(mDeviceController);
            }
        }
    }

    /**
     * Undoes the receiver and listener registrations from onResume.
     */
    @Override
    public void onPause() {
        if (DeviceUtils.isMeshDevice(mDevice) || mDevice.isBluefiDevice()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        }

        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);

            // The link is dropped unless an OTA or reprovisioning flow has started, or the device
            // is a mesh device while mesh is enabled. Those cases keep the controller connected
            // for the next screen or the mesh.
            if (!mFirmwareUpgradeStarted && !reprovisioningStarted && (!DeviceUtils.isMeshDevice(mDevice) || !DeviceManager.getInstance().isMeshEnabled())) {
                mDeviceController.disconnect();
            }
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                save();

                return true;
            case R.id.menu_delete:
                delete();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On API 23 and above, a missing permission is requested and the view is left unchanged. A
     * permission already held, or an older API, toggles the view at once.
     */
    private void requestPermissions(String permission, int requestCode, CheckedTextView view) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
            } else {
                view.toggle();
            }
        } else {
            view.toggle();
        }
    }

    /**
     * Validates, stores the form and device-side settings, then finishes with RESULT_OK. An empty
     * display name sets a field error and returns without saving.
     */
    private void save() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Moving focus to the container takes it off the edit fields once the keyboard is hidden.
        mLinearLayout.requestFocus();

        boolean error = false;
        if (mDisplayName.getEditText().getText().toString().isEmpty()) {
            mDisplayName.setError(getString(R.string.display_name_required));
            error = true;
        }
        if (error) {
            return;
        }

        String uuid = null;
        String[] projection = { "uuid" };
        // Resolves the chosen room name to its uuid with LIKE. The loop keeps the last matching
        // row; with no match uuid stays null and roomUuid is left unchanged.
        SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", mRoom.getEditText().getText().toString());
        Cursor cursor = mHelper.query("rooms", projection, builder.getSelection(), builder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        }
        cursor.close();

        boolean groupChanged = false;
        // A new room uuid is always recorded, but it marks a group change only for mesh devices,
        // whose mesh group table must then be rewritten.
        if (uuid != null && !uuid.equals(mValues.getAsString("roomUuid"))) {
            groupChanged = DeviceUtils.isMeshDevice(mDevice);
            mValues.put("roomUuid", uuid);
        }

        mValues.put("displayName", mDisplayName.getEditText().getText().toString());
        mValues.put("room", mRoom.getEditText().getText().toString());

        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            boolean isChecked = mModel.isChecked();
            mDevice.modelName = isChecked ? "SML-c9" : "SML-w7";
            mValues.put("modelName", mDevice.modelName);
        }

        // Only properties the controller's device declares are written. The LED value is the local
        // checkbox state that onClick toggled.
        if (mDeviceController != null) {
            if (mDeviceController.getDevice().getProperties().contains("friendly_name")) {
                mDeviceController.write("friendly_name", mValues.getAsString("displayName"));
            }
            if (mDeviceController.getDevice().getProperties().contains("plug_led")) {
                mDeviceController.write("plug_led", mLedState.isChecked());
                // Pauses the calling thread for 500 ms after the LED write, before the row update
                // and finish.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // The update matches mDevice.uuid, not the uuid that onCreate may have derived for "SMS-M"
        // devices.
        builder = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
        mHelper.update("devices", mValues, builder.getSelection(), builder.getSelectionArgs());

        // Records a pending mesh operation for this uuid and pushes the device's mesh groups
        // through its mesh controller. If no mesh controller is found, it only logs.
        if (groupChanged) {
            DelayedMeshOperationManager.addOperation(getApplicationContext(), mDevice.uuid);
            TelinkMeshController meshController = DeviceManager.getInstance().getMeshController(mDevice);
            if (meshController != null) {
                meshController.writeInternal(mDevice.meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(this, mDevice)});
            } else {
                Log.e(DeviceSettingsActivity.class.getName(), "Cannot upload set mesh group if controller not found for " + mDevice);
            }
        }

        setResult(RESULT_OK);

        finish();
    }

    /**
     * Confirms deletion with a dialog, then removes the device in the way its kind requires. Wi-Fi
     * devices without internet get a notice and nothing is deleted.
     */
    private void delete() {

        if (mDevice.isWifiDevice() && !InternetUtils.isInternetAvailable(getApplicationContext())) {
            new AlertDialog.Builder(DeviceSettingsActivity.this)
                    .setMessage(getString(R.string.browse_device_need_internet_unprovision))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // Mesh, RCU and EGLOPIR devices that are not Bluefi get mesh-specific wording: the
        // connected message with "delete", or the out-of-range message with "delete anyway". Every
        // other device gets the plain delete message.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DeviceSettingsActivity.this)
            .setMessage(!mDevice.isBluefiDevice() && (DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) ? mDeviceController != null && mDeviceController.isConnected() ? R.string.dialog_delete_connected_mesh : R.string.dialog_delete_out_of_range_mesh : R.string.dialog_delete_device)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(!mDevice.isBluefiDevice() && (DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) ? mDeviceController != null && mDeviceController.isConnected() ? R.string.delete : R.string.delete_anyway : R.string.delete, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posts a progress message before the removal steps start.
                    DeviceSettingsActivity.this.notify(DeviceSettingsActivity.this, "PROGRESS_MESSAGE");

                    // RCU, EGLOPIR and "SCH-D" devices own a controller group. With mesh disabled,
                    // auto-connect is switched off so the group rewrite controls which member gets
                    // connected.
                    if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice) || mDevice.modelName.equals("SCH-D")) {
                        if (!DeviceManager.getInstance().isMeshEnabled()) {
                            DeviceManager.getInstance().disableAutoConnect();
                        }

                        GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);

                        if (groupItem != null) {
                            // For each mesh member, a pending operation is recorded. The member is
                            // then matched by uuid against scanned devices: valid ones when mesh
                            // is enabled, scanned ones when it is not. Matches replace the
                            // member's device with a clone and are queued in mDevices for
                            // setGroup.
                            for (DeviceItem deviceItem : groupItem.deviceItems) {
                                if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);
                                    for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                                        if (device.uuid.equals(deviceItem.device.uuid) &&
                                                (DeviceManager.getInstance().isMeshEnabled() && device.isValid() || !DeviceManager.getInstance().isMeshEnabled() && device.isScanned())) {
                                            deviceItem.device = device.clone();
                                            mDevices.add(DeviceManager.getInstance().getDeviceByAddress(device.hardwareAddress));
                                        }
                                    }
                                }
                            }

                            // Deletes the group's membership rows first, then the group row.
                            SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);
                            mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

                            builder = new SelectionBuilder().where("uuid LIKE ?", groupItem.uuid);
                            mHelper.delete("groups", builder.getSelection(), builder.getSelectionArgs());

                        }
                    }

                    // Wi-Fi devices leave through the cloud and return before the mesh steps. With
                    // the cloud connected, the controller unprovisions and reports to
                    // onUnprovisioningSuccess or onUnprovisioningError; without a controller the
                    // device is removed locally and finish is delayed. Without a cloud connection,
                    // the cloud is requested and an L4HConnectionChecker runs at once on a Timer,
                    // reporting to onConnectedToL4H or onL4HConnectionError.
                    if (mDevice.isWifiDevice()) {
                        if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected()) {
                            if (mDeviceController != null) {
                                ((GatewareControllerInterface) mDeviceController).unprovision(DeviceSettingsActivity.this);
                            } else {
                                DevicesDbHelper.removeDevice(mHelper, mDevice);
                                DeviceManager.getInstance().remove(mDevice, true);
                                delayFinish();

                            }
                        } else {
                            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                            Timer tm = new Timer();
                            L4HConnectionChecker checker = new L4HConnectionChecker(getResources().getString(R.string.cloud_account_type), tm, DeviceSettingsActivity.this);
                            checker.schedule(tm, 0);
                        }

                        return;
                    }

                    if (mDevice.isDIO1Device() && mDeviceController != null) {
                        ((DIO1Controller) mDeviceController).unpairFromDIOBridge();
                    }

                    // Any pending mesh operation for the deleted device is dropped.
                    if (DeviceUtils.isMeshDevice(mDevice)) {
                        DelayedMeshOperationManager.removeOperation(getApplicationContext(), mDevice.uuid);
                    }

                    // Non-mesh, non-RCU devices are removed and the screen ends. Connected
                    // non-Bluefi mesh or RCU devices are sent "mesh_network", and onWrite finishes
                    // the removal. Out-of-range RCU devices are removed, then their group members
                    // are rewritten. Out-of-range mesh devices are removed outright.
                    if (!DeviceUtils.isMeshDevice(mDevice) && !DeviceUtils.isRCUDevice(mDevice)) {
                        DevicesDbHelper.removeDevice(mHelper, mDevice);
                        DeviceManager.getInstance().remove(mDevice, true);

                        finish();
                    } else if (mDeviceController != null && !mDevice.isBluefiDevice() && mDeviceController.isConnected()) {
                        mDeviceController.write("mesh_network");
                    } else if (DeviceUtils.isRCUDevice(mDevice)) {
                        DevicesDbHelper.removeDevice(mHelper, mDevice);
                        DeviceManager.getInstance().remove(mDevice, true);

                        startGroupCountDownTimer();
                    } else {
                        DevicesDbHelper.removeDevice(mHelper, mDevice);
                        DeviceManager.getInstance().remove(mDevice, true);

                        finish();
                    }
                }

            });
        // The dialog is not shown if the activity is already finishing.
        if (!isFinishing()) {
            dialogBuilder.show();
        }
    }

    /**
     * Finishes after 3000 ms. finish() is called from the Timer's background thread, not the main
     * thread.
     */
    private void delayFinish() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                DeviceSettingsActivity.this.finish();
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 3000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_wifi_aps:
                changeWifiAPS();
                break;
            case R.id.cover_button:
                askChangePhotoDialog();

                break;
            case R.id.linear_layout_upgrade:
                // Set before the OTA intent is built, so onPause will not disconnect. Kinds with
                // no OTA route here get no intent, and the flag is reset.
                mFirmwareUpgradeStarted = true;

                FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);

                Intent intent = null;
                if (DeviceUtils.isMeshDevice(mDevice)) {
                    intent = GenericOTAActivity.getMeshUpdate(this, mDevice);
                } else if (DeviceUtils.isRCUDevice(mDevice)) {
                    intent = GenericOTAActivity.getMeshUpdate(this, mDevice, firmwareInfo);
                } else if (DeviceUtils.isPlug(mDevice.modelName)) {
                    intent = GenericOTAActivity.getPlugUpdate(this, mDevice, firmwareInfo);
                }
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_OTA);
                } else {
                    mFirmwareUpgradeStarted = false;
                }
                break;
            case R.id.fab_power_state:
                toggle();

                break;
            case R.id.linear_layout_reset:
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.dialog_factory_reset))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the factory reset once the user confirms;
                                // mDeviceController is used without a null check.
                                mDeviceController.write("revogi_factory_reset");
                            }

                        })
                        .show();

                break;
            case R.id.led_state:
                // Only flips the checkbox; save() writes the value to the device.
                mLedState.toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mModel) {
            // Relabels the model switch: color when checked, white otherwise.
            mModel.setText(isChecked ? R.string.color : R.string.white);
        }
    }

    /**
     * Changes the Wi-Fi access point. Wi-Fi ESP devices open WifiDiscoveryActivity in a new task,
     * and this screen finishes 2000 ms later from a Timer thread. Other devices are treated as
     * Bluefi and must advertise over BLE, be provisioned and have internet before the
     * reprovisioning wizard starts.
     */
    public void changeWifiAPS() {
        if (mDeviceController == null) {
            Log.e(DeviceSettingsActivity.class.getName(),"onClick() Device controller is null ... ");
            return;
        }

        if (mDevice.isWifiESPDevice()) {
            Intent intent = new Intent(getApplicationContext(),WifiDiscoveryActivity.class);
            intent.putExtra(WifiDiscoveryActivity.INTENT_PARAM_DEVICE_UUID,mDevice.getUUID());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    DeviceSettingsActivity.this.finish();
                }
            };
            Timer timer = new Timer();
            timer.schedule(timerTask, 2000);
            return;
        }

        BluefiController bluefiController = (BluefiController) mDeviceController;

        if (bluefiController.isBLEAdvertised()) {

            if (!bluefiController.isProvisioned()) {
                new AlertDialog.Builder(DeviceSettingsActivity.this)
                            .setMessage(getString(R.string.dialog_device_not_provisioned))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
            } else {
                if (InternetUtils.isInternetAvailable(DeviceSettingsActivity.this)) {
                    new AlertDialog.Builder(DeviceSettingsActivity.this)
                            .setMessage(getString(R.string.reprovisioning_warning))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set before launching the wizard so onPause keeps the Bluefi
                                    // link open.
                                    reprovisioningStarted = true;

                                    Intent intent = new Intent(DeviceSettingsActivity.this, DeviceWizardActivity.class);
                                    intent.putExtra(EXTRA_DEVICE, mDevice);
                                    intent.putExtra("welcome", false);
                                    intent.putExtra("reprovisioning", true);
                                    // No branch in onActivityResult matches request code 5, so the
                                    // wizard's result reaches only the super call.
                                    startActivityForResult(intent, 5);
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(DeviceSettingsActivity.this)
                            .setMessage(getString(R.string.browse_device_need_internet))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        } else {
            new AlertDialog.Builder(DeviceSettingsActivity.this)
                    .setMessage(getString(R.string.activate_smartphone_mode))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles the OTA result first, then the photo results. After a successful OTA the method goes
     * on past finish(), but no photo branch matches REQUEST_CODE_OTA, so imageUri ends up null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_OTA && resultCode == RESULT_OK) {
            mFirmwareUpgradeSuccess = true;

            FirmwareInfo firmwareInfo = FirmwareInfo.get(this, mDevice);

            SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
            ContentValues values = new ContentValues();
            // The version comes from the firmware package when one is known; otherwise from the
            // result's "VERSION" extra.
            if (firmwareInfo != null) {
                values.put("version", firmwareInfo.version);
            } else {
                values.put("version", data.getStringExtra("VERSION"));
            }

            String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
            if (!TextUtils.isEmpty(hardwareVersion)) {
                values.put("hardwareVersion", hardwareVersion);
            }

            mHelper.update("devices", values, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
            mHelper.close();

            finish();
        }

        Uri imageUri;
        // A camera photo is already at mUri. The media scan broadcast makes the new file visible
        // to media scanners.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            imageUri = mUri;
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(mUri);
            sendBroadcast(intent);
        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            // A picked image arrives as the result intent's data URI.
            imageUri = data.getData();
        } else {
            imageUri = null;
        }

        if (imageUri != null) {
            // Compresses the image off the main thread. The compressed URI then becomes the cover
            // and mValues' "image", which the database keeps only when save() runs; a null URI
            // changes nothing.
            new AsyncTask< Uri, Void, Uri >() {
                @Override
                public Uri doInBackground(Uri... params) {
                    return BitmapUtils.compress(DeviceSettingsActivity.this, params[0]);
                }

                @Override
                public void onPostExecute(Uri uri) {
                    if (uri != null) {
                        mCover.setImageURI(uri);
                        mValues.put("image", uri.toString());
                    }
                }
            }.execute(imageUri);
        }
    }

    /**
     * The FAB drawable's level is the on/off state: above 0 means on. The button flips the level
     * at once and writes 0 or 1, without waiting for the device.
     */
    private void toggle() {
        if (mPowerState.getDrawable().getLevel() > 0) {
            mPowerState.getDrawable().setLevel(0);

            mDeviceController.write("power_state", 0);
        } else {
            mPowerState.getDrawable().setLevel(1);

            mDeviceController.write("power_state", 1);
        }
    }

    /**
     * Any value other than 1 shows as off.
     */
    public void setPowerState(int powerState) {
        if (powerState == 1) {
            mPowerState.getDrawable().setLevel(1);
        } else {
            mPowerState.getDrawable().setLevel(0);
        }
    }

    /**
     * Hidden when there is no controller or no "power_state" property, or when the controller is
     * disconnected, unless it is a Bluefi device connected over Wi-Fi.
     */
    private void updatePowerStateVisibility(boolean containsProperty) {
        mPowerState.setVisibility(mDeviceController == null || (!containsProperty) ||
            (!mDeviceController.isConnected() && !(mDevice.isBluefiDevice() && ((BluefiController) mDeviceController).isWifiConnected())) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDisconnected(DeviceController controller, int... statuses) {
        // Precedence reads this as mesh OR (RCU with mDevices empty) OR plug. During an RCU group
        // rewrite, member disconnects leave the upgrade row alone.
        if (DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice) && mDevices.isEmpty() || DeviceUtils.isPlug(mDevice.modelName)) {
            mUpdateAvailable.setText(R.string.firmware_update_available_out_of_range);
            mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));

            mLinearLayoutUpgrade.setOnClickListener(null);
        }
        // Bluefi devices keep their power button when BLE drops, since they can still be driven
        // over Wi-Fi.
        if (mDevice.getProperties().contains("power_state") && !mDevice.isBluefiDevice()) {
            mPowerState.setVisibility(View.GONE);
        }
        if (DeviceUtils.isPlug(mDevice.modelName)) {
            mResetPlug.setOnClickListener(null);
            mSettings.setVisibility(View.GONE);
        }

        // Bluefi devices only get the Wi-Fi button recoloured. Others show the interrupted toast
        // only when the disconnected controller belongs to this device and no group rewrite is
        // pending.
        if (mDevice.isBluefiDevice()) {
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
        } else if (controller != null && controller.getDevice().equals(mDevice) && mDevices.isEmpty()) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Ignores connections of other devices, such as group members connected by setGroup.
        if (controller.getDevice().equals(mDevice)) {
            if (DeviceUtils.isMeshDevice(controller.getDevice()) || DeviceUtils.isRCUDevice(controller.getDevice()) || DeviceUtils.isPlug(controller.getDevice().modelName)) {
                mUpdateAvailable.setText(R.string.firmware_update_available_click);
                mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.warning));

                mLinearLayoutUpgrade.setOnClickListener(this);
            } else if (controller.getDevice().modelName.equals("SML-CU40") || controller.getDevice().modelName.equals("SML-SP40")) {
                controller.subscribe("power_state");
            }
            if (mDevice.getProperties().contains("power_state")) {
                mPowerState.setVisibility(View.VISIBLE);
                controller.read("power_state");
            }
            if (mDevice.isBluefiDevice()) {
                changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
            }

            // Mesh plugs read "power_consumption_mesh" instead of "plug_led". Either way the reset
            // row becomes clickable and the plug section is shown.
            if (controller.getDevice().getProperties().contains("plug_led")) {
                if (DeviceUtils.isPlugMesh(controller.getDevice().modelName)) {
                    controller.read("power_consumption_mesh");
                } else {
                    controller.read("plug_led");
                }
                mResetPlug.setOnClickListener(this);
                mSettings.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... arguments) {

        // The value is cast to Integer; setPowerState treats 1 as on.
        if ("power_state".equals(property)) {
            setPowerState((Integer) arguments[0]);
        } else if ("plug_led".equals(property)) {
            boolean plugLedState = (boolean) arguments[0];
            mLedState.setChecked(plugLedState);
        } else if ("mesh_groups".equals(property)) {
            // For an RCU deletion, a "mesh_groups" read means the current group member has
            // answered. With mesh enabled the head of mDevices is dropped. With mesh disabled that
            // member is disconnected and removed, then setGroup goes on to the next.
            if (DeviceUtils.isRCUDevice(mDevice)) {
                controller.unregisterDeviceListener(this);
                if (DeviceManager.getInstance().isMeshEnabled()) {
                    mDevices.remove(mDevices.get(0));
                } else {
                    controller.disconnect();
                    mDevices.remove(controller.getDevice());
                }

                setGroup();
            }
        }
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... arguments) {
        // Carries subscribed power changes, such as those requested in onConnected, onto the
        // button.
        if (property != null) {
            if (property.equals("power_state")) {
                setPowerState((int) arguments[0]);
            }
        }
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... arguments) {
        // Acts only on a "mesh_network" write by a mesh or RCU device whose first argument is 0.
        // The device and its row are removed 200 ms later on a Handler bound to the calling
        // thread's looper. RCU devices then rewrite their group members; mesh devices end the
        // screen.
        if (((DeviceUtils.isMeshDevice(mDevice) || DeviceUtils.isRCUDevice(mDevice)) && "mesh_network".equals(property)) && (Integer) arguments[0] == 0) {
            controller.unregisterDeviceListener(this);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    DeviceManager.getInstance().remove(mDevice, true);
                    DevicesDbHelper.removeDevice(mHelper, mDevice);

                    if (DeviceUtils.isRCUDevice(mDevice)) {
                        startGroupCountDownTimer();
                    } else {
                        finish();
                    }
                }

            }, 200);
        }
    }

    /**
     * Rewrites the mesh groups of the member at the head of mDevices, or ends the screen when the
     * list is empty. onRead removes the head once the member answers, which drives the next call.
     * The empty branch cancels mCountDownTimer, so that timer must exist before the first call;
     * startGroupCountDownTimer creates it first.
     */
    private void setGroup() {
        if (!mDevices.isEmpty()) {
            Device device = mDevices.get(0);
            if (DeviceManager.getInstance().isMeshEnabled()) {
                // This local mDevice hides the field for the rest of the block.
                Device mDevice = DeviceManager.getInstance().getDeviceByAddress(device.hardwareAddress);
                if (mDevice != null) {
                    DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);

                    controller.registerDeviceListener(this);

                    ((TelinkMeshController) controller).writeInternal(controller.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(this, controller.getDevice())});
                } else {
                    // An address lookup miss is only logged. The head stays in mDevices, and the
                    // count-down timer ends the screen.
                    Log.e(DeviceSettingsActivity.class.getName(), "setGroup() device is null for hardwareAddress " + device.hardwareAddress + " try device by UUID = " + DeviceManager.getInstance().getDeviceByUUID(device.uuid));
                }
            } else {
                // With mesh disabled the member gets its own controller, which replaces
                // mDeviceController; the boolean argument passed is true. A connected member is
                // written at once; otherwise a connect is started.
                mDeviceController = DeviceManager.getInstance().getController(DeviceManager.getInstance().getDeviceByAddress(device.hardwareAddress), true);

                mDeviceController.registerDeviceListener(this);

                if (mDeviceController.isConnected()) {
                    ((TelinkMeshController) mDeviceController).writeInternal(mDeviceController.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(this, mDeviceController.getDevice())});
                } else {
                    mDeviceController.connect();
                }

            }

            } else {
                // Restores the auto-connect that delete() turned off when mesh is disabled.
                if (!DeviceManager.getInstance().isMeshEnabled()) {
                    DeviceManager.getInstance().enableAutoConnect();
                }

                mCountDownTimer.cancel();
                finish();
            }
        }


    /**
     * Bounds the RCU group rewrite by time. The timer starts before setGroup, so setGroup can
     * cancel it. When it runs out (after 5 s with mesh enabled), a mesh-disabled setup disconnects
     * and unregisters the current controller and turns auto-connect back on, and the screen
     * finishes either way.
     */
    private void startGroupCountDownTimer() {
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }


            @Override
            public void onFinish() {
                if (!DeviceManager.getInstance().isMeshEnabled()) {
                    mDeviceController.disconnect();
                    mDeviceController.unregisterDeviceListener(DeviceSettingsActivity.this);

                    DeviceManager.getInstance().enableAutoConnect();
                }
                finish();
            }

        }.start();

        setGroup();
    }

    /**
     * Rooms sorted by name, case-insensitively, keeping only rows with a non-zero type and a
     * non-empty name.
     */
    private List<String> getRoomSuggestions() {
        List<String> suggestions = new ArrayList<>();

        String[] projection = { "displayName", "type" };
        Cursor cursor = mHelper.query("rooms", projection, null, null, "displayName COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("type")) != 0) {
                String room = cursor.getString(cursor.getColumnIndex("displayName"));
                if (!room.isEmpty()) {
                    suggestions.add(room);
                }
            }
        }
        cursor.close();

        return suggestions;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing clears the required-name error that save() sets.
        mDisplayName.setErrorEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Launches the camera only if some app handles image capture. The photo file goes in the app's
     * external pictures folder and is shared through the FileProvider authority, the package name
     * plus ".fileprovider". If the file cannot be created, nothing is launched.
     */
    @Override
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                file = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file != null) {
                mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void choosePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // A chooser over openable image content. If no activity can handle it, the exception
            // is caught and nothing is launched.
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreDefaultPhoto() {
        mCover.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(mDevice));
        // putNull makes the next save() clear the stored image column, not just leave it
        // unchanged.
        mValues.putNull("image");
    }

    /**
     * Removes the device locally once the cloud confirms, then closes after the 3000 ms delay.
     */
    @Override
    public void onUnprovisioningSuccess(String device) {
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    /**
     * Unprovisioning failures end the same way as success: the device is removed locally, and the
     * screen finishes after the delay.
     */
    @Override
    public void onUnprovisioningError(String error, String device) {
        Log.e(DeviceSettingsActivity.class.getName(),"onUnprovisioningSuccess() Unprovisioning error : " + error + " device : "+ device);
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();

    }

    public DatabaseHelper getDbHelper() {
        return mHelper;
    }

    /**
     * Reached once a cloud connection comes up during delete(). The device is removed locally and
     * the finish scheduled without waiting for the cloud. When a controller exists, its
     * unprovisioning callbacks later repeat the removal and schedule another finish.
     */
    @Override
    public void onConnectedToL4H() {
        if (mDeviceController != null) {
            ((GatewareControllerInterface) mDeviceController).unprovision(DeviceSettingsActivity.this);
        }

        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);

        delayFinish();
    }

    @Override
    public void onL4HConnectionError(String error) {
        // Only logged; the screen stays open with the progress message shown.
        Log.e(DeviceSettingsActivity.class.getName(),"onL4HConnectionError() "+error);
    }

    public int getUnprovisionTryCount() {
        return unprovisionTryCount;
    }

    public void setUnprovisionTryCount(int unprovisionTryCount) {
        this.unprovisionTryCount = unprovisionTryCount;
    }
}
