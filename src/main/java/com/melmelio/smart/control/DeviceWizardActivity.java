/*
 * Runs a paged setup wizard that takes one newly found device from connecting, through picture,
 * name and room choices and network provisioning, to a final page, and saves it as a row in the
 * devices table. onCreate builds the page list from the device kind and the intent extras, fills
 * mValues with the row's defaults and picks the controller; the pages and the Next and Previous
 * handlers then edit mValues through the public accessors. For non-Wi-Fi mesh and switch devices,
 * the group, address and network are written after the room page, and the row is inserted when the
 * device confirms or a 5-second timer fires. Other kinds insert it when the congratulations page
 * is shown or, for the Bluefi kind, when provisioning completes and the link drops. setupIndicator
 * reruns on every page change and connection event to set button labels and enablement, and the
 * final Next press decides on a firmware update prompt and the follow-up screen.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.ConnexionStateFragment;
import com.melmelio.smart.control.installwizard.DIO1PairingFragment;
import com.melmelio.smart.control.installwizard.DiO1DeviceAddFragment;
import com.melmelio.smart.control.installwizard.DiscoverMeshLightFragment;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;
import com.melmelio.smart.control.installwizard.ImageFragment;
import com.melmelio.smart.control.installwizard.ModelNameFragment;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.smart.control.installwizard.WelcomeFragment;
import com.melmelio.smart.control.installwizard.WifiPasswordFragment;
import com.melmelio.smart.control.installwizard.WifiProvisioningFragment;
import com.melmelio.smart.control.installwizard.WifiSelectionFragment;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity is the single receiver for pager page changes, the two navigation buttons, the
 * photo dialog's choices and the L4H cloud checker's result, so all of these callbacks are methods
 * of this class.
 */
public class DeviceWizardActivity extends ToolbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, ChangePhotoDialogFragment.ChangePhotoListener, L4HConnectionListener {
    /**
     * Intent extra keys read in onCreate; the device extra must be present because mDevice is
     * dereferenced straight away, while the others are optional and default to null or false.
     */
    public final static String EXTRA_DEVICE = "device";
    public static String EXTRA_REMOTE_DEVICE = "remote_device";
    public static String EXTRA_CONTROLLER_MODEL_NAME = "controller_model_name";
    public final static String EXTRA_WELCOME = "welcome";
    public final static String EXTRA_REPROVISIONING = "reprovisioning";
    /**
     * Handed back from onRegisterScanner; it holds no entries.
     */
    public static final String[] SCANNERS = {};
    /**
     * Read by setContentView(); as a mutable static, any change applies to every instance created
     * afterwards.
     */
    public static int LAYOUT_ID = R.layout.activity_device_wizard;
    /**
     * Request codes matched in onActivityResult to tell a camera capture from a gallery pick.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 2;

    public FrameLayout wizardCoverLayout;
    public FrameLayout navigationButtonsLayout;
    /**
     * Taken from DeviceManager in onCreate; handlers cast it to a concrete controller type chosen
     * by mDevice's kind, so the device and controller must stay in step.
     */
    public DeviceController mController;
    /**
     * Column values for this device's row in the devices table, filled with defaults in onCreate
     * and changed by pages and handlers until one of the insert paths writes it.
     */
    public ContentValues mValues;
    public Device mDevice;
    /**
     * Set by a page through setRoomType and stored as the type of a new rooms row when the chosen
     * room name is free.
     */
    public int mRoomType;
    /**
     * Optional remote whose controller group a mesh device joins in setMeshGroup and onRead.
     */
    public Device mRemote;
    /**
     * When present it picks the cover image and makes Next on the welcome page open
     * SwitchScannerActivity instead of connecting.
     */
    public String mControllerModelName;
    /**
     * Adds WelcomeFragment as page 0 and holds back the automatic connect in onResume until Next
     * is pressed on that page.
     */
    public boolean mWelcome;
    public boolean isReprovisioning;
    /**
     * Chooses the follow-up screen for PIR and RCU devices after the final Next press; reset to
     * false in onCreate and changed through setLightAdded.
     */
    public boolean mLightAdded;
    /**
     * Group address chosen in setMeshGroup and later handed to GroupUtils when the mesh network
     * write is acknowledged.
     */
    public int mGroupId;
    /**
     * Content URI of the file the camera writes into, kept so onActivityResult can read it back.
     */
    public Uri mUri;
    public ImageView mCover;
    public CustomViewPager mPager;
    public PagerCircleStrip mIndicator;
    public Button mPrevious;
    public Button mNext;
    public WifiSelectionFragment wifiSelectionFragment;
    public WifiPasswordFragment passwordFragment;
    /**
     * False after leaving the Wi-Fi selection page and true after leaving the password page; read
     * through pwdEntered().
     */
    public boolean mPwdEnteredFlag;
    /**
     * Non-null only while a mesh or switch device's configuration is awaiting confirmation; the
     * listener and forceSucceed null it so the pending wait is closed by whichever comes first.
     */
    public Timer mTimer;
    /**
     * Set on every activity result so onResume skips reconnecting after the camera or picker
     * returns; only onCreate clears it.
     */
    public boolean isBackFromExternalActivity;
    /**
     * Keeps setupIndicator, which runs many times, from inserting the row more than once on the
     * congratulations page.
     */
    private boolean mDeviceInserted;

    /**
     * Pages kept as fields so the activity can call into them directly; they are only created for
     * the matching device kinds and stay null otherwise.
     */
    public DIO1PairingFragment dio1ProvisioningFragment;
    public WifiProvisioningFragment provisioningFragment;
    /**
     * Ordered page list; a page's index here is its pager position.
     */
    public Adapter mAdapter;
    public DatabaseHelper databaseHelper;
    public SharedPreferences preferences;

    /**
     * Registered in onResume and unregistered in onDestroy or on back; it refreshes buttons, ends
     * the wizard when the link drops at a point where it must stay up, and writes the row when the
     * device confirms its configuration.
     */
    public final SimpleDeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(final DeviceController controller) {

            // Refreshes the buttons so Next on the connection page reflects the new connected
            // state.
            setupIndicator();

            // On API 21 and up a Bluefi device gets an MTU of 256 one second after connecting, run
            // on a Timer thread; the Wi-Fi list is then loaded from onMtuChanged, while on older
            // versions it is loaded here directly when reprovisioning.
            if (controller.getDevice().isBluefiDevice()) {
                if (Build.VERSION.SDK_INT >= 21) {
                    TimerTask scanTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            ((BluefiController) controller).setMtu(256);
                        }
                    };

                    Timer timer = new Timer();
                    timer.schedule(scanTimerTask, 1000);

                } else if (isReprovisioning) {
                    wifiSelectionFragment.loadWifiAvailable();
                }
            }
        }

        @Override
        public void onDisconnected(final DeviceController controller, int... status) {


            // Decides whether the drop counts as an interruption: non-Bluefi mesh devices unless
            // on the final page, RCU devices unless on the light discovery or final page, Bluefi
            // devices unless on the provisioning page, and every other kind always. For example, a
            // Bluefi device dropping on the password page ends the wizard.
            Fragment fragment = mAdapter.getItem(mPager.getCurrentItem());
            if ((DeviceUtils.isMeshDevice(controller.getDevice()) && !controller.getDevice().isBluefiDevice() && !(fragment instanceof CongratulationsFragment))
                    || (DeviceUtils.isRCUDevice(controller.getDevice())
                            && !(fragment instanceof DiscoverMeshLightFragment) && !(fragment instanceof CongratulationsFragment))
                    || (controller.getDevice().isBluefiDevice() && !(fragment instanceof WifiProvisioningFragment))
                    || (!DeviceUtils.isMeshDevice(controller.getDevice()) && !DeviceUtils.isRCUDevice(controller.getDevice()) && !controller.getDevice().isBluefiDevice())) {

                Log.e(getClass().getName(), "onDisconnected() connection interrupted");

                // A first status value of -11 selects the factory_reset message instead of the
                // generic interruption one.
                if(status != null && status.length > 0 && status[0] == -11) {
                    Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                }

                finish();
            }

            // provisioningFragment is created in onCreate for every Bluefi device, so it can be
            // dereferenced here.
            if (controller.getDevice().isBluefiDevice()) {

                ((BluefiController) controller).sendResetInfoToGateware();

                // Drop before provisioning finished without a reported error: controller state is
                // reset and the user is told, but the row is not written.
                if (!((BluefiController) controller).isWifiProvisioningComplete()
                        && !provisioningFragment.hasErrorOccured()) {

                    com.melmelio.smart.control.common.Log.e(getClass().getName(), "onDisconnected() hasWifiControllableDevice = true && isWifiProvisioningComplete = false && hasErrorOccured = false");

                    ((BluefiController) controller).resetState();
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                } else if (((BluefiController) controller).isWifiProvisioningComplete()
                        && !provisioningFragment.hasErrorOccured()) {
                    // Provisioning finished cleanly, so the Wi-Fi setup flag is cleared and the
                    // row is inserted now.
                    DeviceManager.getInstance().setWifiDeviceSetupRunning(false);
                    databaseHelper.insert("devices", mValues);
                    databaseHelper.close();

                }
            } else {
                // For other kinds the buttons are refreshed so Next on the connection page is
                // disabled again.
                setupIndicator();
            }
        }

        @Override
        public void onMtuChanged(int mtu, int status) {

           // The MTU result values are not checked; only reprovisioning, whose page list starts at
           // Wi-Fi selection, loads the network list here.
           if (isReprovisioning) {
                wifiSelectionFragment.loadWifiAvailable();
                setupIndicator();
            }
        }

        @Override
        public void onRead(DeviceController controller, String key, Object... params) {
            // A true first parameter for mesh_network acknowledges the write made in
            // setMeshNetwork; the row is inserted and group membership is set up by device kind.
            if ("mesh_network".equals(key)) {
                if ((Boolean) params[0]) {

                    DeviceScanner.getInstance().restartBLEScan();

                    databaseHelper.insert("devices", mValues);
                    databaseHelper.close();

                    // RCU and PIR devices get a controller group at mGroupId; for the PIR the
                    // static flag on DiscoverMeshLightFragment is set, not this activity's
                    // mLightAdded.
                    if (DeviceUtils.isRCUDevice(mDevice)) {
                        GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                    } else if (DeviceUtils.isEGLOPIR(mDevice)) {
                        GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                        DiscoverMeshLightFragment.mLightAdded = true;
                    } else if (DeviceUtils.isMeshDevice(mDevice) && mRemote != null) {
                        GroupUtils.addDeviceInControllerGroup(getApplicationContext(), mDevice, mRemote.uuid);
                    }

                    // The page only advances while the fallback timer is still pending; if
                    // forceSucceed already ran it nulled mTimer and advanced itself.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;

                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                        DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
                    }
                }
            }
        }

        @Override
        public void onWrite(final DeviceController controller, String key, final Object... params) {
            // Only switch-controller writes of switch_command with a non-empty byte array are
            // examined.
            if (controller instanceof AwoxSmartSwitchController && key.equals("switch_command") && params != null && params[0] != null) {
                byte[] value = (byte[]) params[0];
                if (value.length > 0) {
                    // A switch_command write whose first byte is 13 is treated as completion. The
                    // fallback timer is cancelled, the switch state is saved and the row is
                    // inserted, and the page advances 500 ms later.
                    if (value[0] == 13) {
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }

                        ((AwoxSmartSwitchController) mController).saveCurrent();
                        databaseHelper.insert("devices", mValues);
                        databaseHelper.close();

                        if (mDevice.modelName.equals("SCH-D")) {
                            isMeshGroupSupported(mDevice);
                        }
                        // new Handler() binds to the calling thread's Looper, so this needs
                        // onWrite to be delivered on a thread that has one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                                DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
                            }
                        }, 500);
                    }
                }
            }
        }
    };

    /**
     * Runs on the UI thread when the 5-second timer fires without a confirmation; a null mTimer
     * means the confirmation already handled it. The timer has already fired, so it is only
     * nulled, and the row is inserted and the page advanced as on success.
     */
    private void forceSucceed() {
        if (mTimer == null) {
            return;
        }
        mTimer = null;
        databaseHelper.insert("devices", mValues);
        databaseHelper.close();
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    }

    /**
     * Rebuilds a Device from each devices row using uuid, friendlyName, modelName and
     * hardwareVersion, and keeps those with an update available, mapped to their displayName. An
     * IOException while checking one device just leaves that device out; the cursor is closed
     * after the loop.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> devices = new HashMap<>();
        Cursor cursor = databaseHelper.queryForAll("devices", null, null);
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("friendlyName")), cursor.getString(cursor.getColumnIndex("modelName")));
            device.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            try {
                if (com.melmelio.smart.control.util.DeviceUtils.isUpdateAvailable(device)) {
                    devices.put(device, cursor.getString(cursor.getColumnIndex("displayName")));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return devices;
    }

    /**
     * Order matters here: the controller is chosen before pages are added, the adapter exists
     * before the DiO-1 add screen puts its page in, and the pager is only given the adapter after
     * every page is added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBackFromExternalActivity = false;

        isDeviceWizard = true;

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//draw content behind the status bar
        }


        // The device extra is required; the remote and controller model name stay null when
        // absent.
        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra(EXTRA_DEVICE);

        if (intent.hasExtra(EXTRA_REMOTE_DEVICE)) {
            mRemote = intent.getParcelableExtra(EXTRA_REMOTE_DEVICE);
        }
        if (intent.hasExtra(EXTRA_CONTROLLER_MODEL_NAME)) {
            mControllerModelName = intent.getStringExtra(EXTRA_CONTROLLER_MODEL_NAME);
        }

        // Reuses the controller that is already connected when it belongs to this device, so an
        // existing link is not replaced; otherwise DeviceManager supplies one for mDevice.
        if (DeviceManager.getInstance().getConnectedController() != null
                && DeviceManager.getInstance().getConnectedController().getDevice().equals(mDevice)) {
            mController = DeviceManager.getInstance().getConnectedController();
        } else {
            mController = DeviceManager.getInstance().getController(mDevice, true);
        }

        // Paired with setProvisioningRunning(false) in onDestroy.
        mController.setProvisioningRunning(true);

        mWelcome = intent.getBooleanExtra(EXTRA_WELCOME, false);
        isReprovisioning = intent.getBooleanExtra(EXTRA_REPROVISIONING, false);

        mLightAdded = false;

        wizardCoverLayout = (FrameLayout) findViewById(R.id.wizard_cover_layout);
        navigationButtonsLayout = (FrameLayout) findViewById(R.id.navigation_buttons_layout);
        mCover = (ImageView) findViewById(R.id.wizard_cover);
        mPager = (CustomViewPager) findViewById(R.id.pager);
        if (mPager != null){
            mPager.setSwipeEnabled(false);
        }
        mIndicator = (PagerCircleStrip) findViewById(R.id.indicator);
        mPrevious = (Button) findViewById(R.id.previous);
        mNext = (Button) findViewById(R.id.next);
        mAdapter = new Adapter(getSupportFragmentManager());

        // For a mock DiO-1 device the add-product page goes in first; because no page exists yet,
        // it is always index 0, which previousButtonCallback relies on.
        if (mDevice.isMockDiO1Device()) {
            setupDIO1DeviceAddScreen();
        } else {
            mToolbar.setVisibility(View.GONE);
        }
        if (mWelcome) {
            mAdapter.add(new WelcomeFragment());
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Example page list with no welcome page for a non-Wi-Fi switch: connection, image, name,
        // room, light discovery, congratulations. A Bluefi device instead gets selection, password
        // and provisioning after the room page, and when reprovisioning the first four pages are
        // dropped.
        if (!isReprovisioning) {
            mAdapter.add(new ConnexionStateFragment());
            mAdapter.add(new ImageFragment());
            mAdapter.add(new DisplayNameFragment());
            mAdapter.add(new RoomFragment());
            // Devices advertising this friendly name get an extra model-name page and the model
            // name SML-w7 in the row.
            if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
                mAdapter.add(new ModelNameFragment());
            }
            
            if (DeviceUtils.isSwitch(mDevice)) {
                mAdapter.add(new DiscoverMeshLightFragment());
            }
        }

        if (mDevice.isBluefiDevice()) {

            // Stays set until the row is written on the final page or in onDisconnected.
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);

            wifiSelectionFragment = new WifiSelectionFragment();
            mAdapter.add(wifiSelectionFragment);
            passwordFragment = new WifiPasswordFragment();
            mAdapter.add(passwordFragment);
            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);
            // The password page is given the provisioning page to work with.
            passwordFragment.setProvisioningFragment(provisioningFragment);

        } else if (mDevice.isWifiESPDevice()) {

            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);

            // When the L4H cloud link is down, the scanner is told the cloud is needed and a
            // checker starts at once on a new Timer; its outcome arrives in onConnectedToL4H or
            // onL4HConnectionError.
            if (!DeviceScanner.getInstance().getGatewareScanner().isL4HConnected()) {
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                Timer toolsCheckerTimer = new Timer();
                L4HConnectionChecker scanTimerTask = new L4HConnectionChecker(getResources().getString(R.string.cloud_account_type), toolsCheckerTimer, this);
                scanTimerTask.schedule(toolsCheckerTimer, 0);
            }
            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);
        } else if (mDevice.isDIO1Device() && !mDevice.isDIOWifiBridge()) {
            dio1ProvisioningFragment = new DIO1PairingFragment();
            mAdapter.add(dio1ProvisioningFragment);
        }

        // The congratulations page is always last.
        mAdapter.add(new CongratulationsFragment());

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        mValues = new ContentValues();
        mValues.put("uuid", mDevice.uuid);
        // friendlyName and displayName start out equal; the name page or setupDIO1Product can
        // change displayName later.
        mValues.put("friendlyName", com.melmelio.smart.control.util.DeviceUtils.getFriendlyName(mDevice));

        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mValues.put("modelName", "SML-w7");
        } else {
            mValues.put("modelName", mDevice.modelName);
        }

        mValues.put("displayName", com.melmelio.smart.control.util.DeviceUtils.getFriendlyName(mDevice));
        mValues.put("room", getString(R.string.default_room));
        mValues.putNull("image");
        mValues.put("syncable", DeviceUtils.isSyncable(mDevice));
        // ESP Wi-Fi devices report their firmware on the Device itself; other kinds go through
        // DeviceUtils.
        if (mDevice.isWifiESPDevice()) {
            mValues.put("version", mDevice.firmwareVersion);
        } else {
            mValues.put("version", DeviceUtils.getFirmwareVersion(mDevice));
        }

        if (mDevice.hardwareAddress != null) {
            // Stored lowercased here; setDeviceMACAddress and the Wi-Fi branch of the room step
            // later store the address as given.
            mValues.put("macAddress", mDevice.hardwareAddress.toLowerCase());
        }

        // Without a controller model name the cover comes from the device; otherwise four model
        // names map to covers and any other name gives resource id 0.
        if (mControllerModelName == null) {
            mCover.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(mDevice));
        } else {
            mCover.setImageResource(mControllerModelName.equals("RCUm") ? R.drawable.cover_smart_rcu :
                    mControllerModelName.equals("SCH-D") ? R.drawable.cover_schneider_dimmer :
                            mControllerModelName.equals("SMS-M") ? R.drawable.cover_smart_pebble :
                                    mControllerModelName.equals("EPIRm") ? R.drawable.cover_schneider_dimmer : 0);
        }

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mIndicator.setupWithViewPager(mPager);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        // Sets the first page's button states; the result starts as cancelled so any exit not
        // through the success paths reports cancellation.
        setupIndicator();
        setResult(RESULT_CANCELED);
    }

    /**
     * Hides the cover and navigation buttons and shows the toolbar with a back arrow that runs
     * onBackPressed. It is called from onCreate and when stepping back to page 0, and the count
     * check keeps it from adding the page twice.
     */
    private void setupDIO1DeviceAddScreen() {
        // Update views
        wizardCoverLayout.setVisibility(View.GONE);
        navigationButtonsLayout.setVisibility(View.GONE);

        // Add only DiO-1 Device Add Fragment
        if (mAdapter.getCount() == 0) {
            mAdapter.add(new DiO1DeviceAddFragment());
        }

        // Show toolbar
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.add_dio1_product));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the scanner menu before letting the base class add its own items.
        getMenuInflater().inflate(R.menu.activity_scanner_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Registers the listener and connects unless the activity is returning from the camera or
     * picker, or the device is a mock DiO-1 device. The connect is posted so it runs after
     * onResume returns, and is held back while the welcome page is shown; an already connected
     * Bluefi device replays onConnected so its MTU and Wi-Fi steps still run.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isBackFromExternalActivity) {
            return;
        }

        if (mDevice.isMockDiO1Device()) {
            return;
        }
        if (mDevice.isBluefiDevice()) {
            ((BluefiController) mController).resetState();
        }
        mController.registerDeviceListener(mListener);
        if (!mController.isConnected() && !mWelcome) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mController.connect();
                }
            });
        } else if (mDevice.isBluefiDevice() && mController.isConnected()) {
            mListener.onConnected(mController);
        }
    }

    /**
     * Cancels any pending fallback timer so forceSucceed cannot run after destruction. DiO-1 and
     * switch devices are left connected, while other kinds are disconnected before the listener is
     * removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPager.removeOnPageChangeListener(this);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (!mDevice.isDIO1Device() && !DeviceUtils.isSwitch(mDevice) && mController.isConnected()) {
            mController.disconnect();
        }
        mController.unregisterDeviceListener(mListener);
        
        mController.setProvisioningRunning(false);
    }


    /**
     * Back is ignored on the light discovery and congratulations pages; elsewhere the activity
     * finishes, and the device is disconnected unless it is DiO-1, with the listener removed.
     */
    @Override
    public void onBackPressed() {

        if (mAdapter.getItem(mPager.getCurrentItem()) instanceof DiscoverMeshLightFragment || mAdapter.getItem(mPager.getCurrentItem()) instanceof CongratulationsFragment) {
            return;
        } else {
            super.onBackPressed();
            if (!mDevice.isDIO1Device() && mController.isConnected()) {
                mController.disconnect();
            }
            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevious) {
            previousButtonCallback();
        } else if (v == mNext) {
            nextButtonCallback();
        }
    }

    /**
     * Acts on the current page: the final page ends the wizard, the welcome and room pages start
     * work and may advance, and any other page advances first and then runs its step.
     */
    public void nextButtonCallback() {
        // When Next carries the quit label the wizard ends as cancelled without running any page
        // step.
        if (mNext.getText().equals(getResources().getString(R.string.quit))) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final int currentItem = mPager.getCurrentItem();
        final Fragment item = mAdapter.getItem(currentItem);
        if (item instanceof CongratulationsFragment) {
            boolean force = false;
            // Firmware is split on dots and forces an update below 1.3; for example 1.2.5 gives
            // major 1 and minor 2 and is forced, while 1.3 and 2.0 are not. Only mesh devices
            // added without a remote are checked.
            if (DeviceUtils.isMeshDevice(mDevice) && mRemote == null) {
                String version = DeviceUtils.getFirmwareVersion(mDevice);
                if (version != null) {
                    String[] e = version.split("\\.");
                    force = Integer.parseInt(e[0]) < 1 || (Integer.parseInt(e[0]) == 1 && Integer.parseInt(e[1]) < 3);
                }
            }

            if (force) {

                // The forced dialog cannot be dismissed; OK opens the update screen with every
                // updatable stored device and reports success.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.wizard_major_update))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                                intent.putExtra("DEVICES", getUpdatableDevices());
                                intent.putExtra("FORCE_UPDATE_VERIFICATION", true);
                                startActivity(intent);
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).setCancelable(false).show();
            } else {
                // An IOException during the check counts as no update available.
                boolean available = false;
                try {
                    available = com.melmelio.smart.control.util.DeviceUtils.isUpdateAvailable(mDevice);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (available) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.firmware_update_available_message, com.melmelio.smart.control.util.DeviceUtils.getCommercialName(mDevice)))
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                                    intent.putExtra("DEVICES", getUpdatableDevices());
                                    intent.putExtra("FORCE_UPDATE_VERIFICATION", false);
                                    startActivity(intent);
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }).setCancelable(false).show();

                } else {
                    // The result and finish come first; the follow-up screens below still start
                    // because the activity is only finishing.
                    setResult(RESULT_OK);
                    finish();

                    if (DeviceUtils.isMeshDevice(mDevice)) {
                        // A mesh device is removed from DeviceManager once it is saved.
                        DeviceManager.getInstance().remove(mDevice, true);
                    }

                    // PIR: with a light added, only its control screen opens; otherwise the group
                    // settings of its controller group open as well, and a missing group is only
                    // reported to Crashlytics.
                    if (DeviceUtils.isEGLOPIR(mDevice)) {
                        if (mLightAdded) {
                        /*
                        * Configuration Wizard for PIR
                        */
                            Intent picInterface = new Intent(this, DevicePIRControlActivity.class);
                            picInterface.putExtra("device", mDevice);
                            startActivity(picInterface);
                        } else {
                        /*
                        * Configuration Wizard for PIR, then the settings of its controller group
                        */
                            Intent picInterface = new Intent(this, DevicePIRControlActivity.class);
                            picInterface.putExtra("device", mDevice);
                            startActivity(picInterface);
                            Intent groupSettingsInterface = new Intent(this, GroupSettingsActivity.class);
                            GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                            if (groupItem != null) {
                                groupSettingsInterface.putExtra("group_item", groupItem);
                                startActivity(groupSettingsInterface);
                            } else {
                                Crashlytics.log(Log.ERROR, "DeviceWizardActivity.nextButtonCallback()", "PIR install : Null groupItem : mDevice = " + mDevice);
                                Crashlytics.logException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
                            }

                        }

                    } else if (mController instanceof AwoxSmartSwitchController) {
                        // Switch controllers continue into the switch settings screen.
                        Intent intentSwitch = new Intent(this, SwitchSettingsActivity.class);
                        intentSwitch.putExtra("device", mDevice);
                        startActivity(intentSwitch);
                    } else if (DeviceUtils.isRCUDevice(mDevice)) {
                        // RCU: the link is closed, then the main screen opens on the devices list
                        // when a light was added, or on the groups list plus the controller
                        // group's settings when none was.
                        mController.disconnect();

                        if (mLightAdded) {
                            Intent intent = new Intent(this, SmartControlActivity.class);
                            intent.putExtra("fragment", DevicesFragment.class.getName());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(this, SmartControlActivity.class);
                            intent.putExtra("fragment", GroupsFragment.class.getName());
                            startActivity(intent);
                            Intent groupSettingsActivityIntent = new Intent(this, GroupSettingsActivity.class);
                            GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                            if (groupItem != null) {
                                groupSettingsActivityIntent.putExtra("group_item", groupItem);
                                startActivity(groupSettingsActivityIntent);
                            } else {
                                Crashlytics.log(Log.ERROR, "DeviceWizardActivity.nextButtonCallback()", "Null groupItem : mDevice = " + mDevice);
                                Crashlytics.logException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
                            }
                        }

                    } else if (mDevice.isBluefiDevice()) {
                        ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                    }
                }
            }
        } else if (item instanceof WelcomeFragment) {

            // With a controller model name the switch scanner opens and the pager stays put;
            // otherwise the connect held back by onResume is posted and the pager advances.
            if (mControllerModelName != null) {
                startActivity(new Intent(this, SwitchScannerActivity.class));
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mController.connect();
                    }
                });

                mPager.setCurrentItem(currentItem + 1, true);
            }

        } else if (item instanceof RoomFragment) {
            // An empty or null room stops here with a dialog and the page does not change.
            String room = mValues.getAsString("room");
            if (room == null || room.equals("")) {

                com.melmelio.smart.control.common.Log.e(DeviceWizardActivity.class.getName(), "nextButtonCallback() roomName cannot be null ");

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.display_name_required))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).show();

                return;
            }

            // A new room name gets a rooms row with a fresh UUID, a free group id as its address
            // and mRoomType as its type; an existing name reuses that room's UUID.
            if (RoomUtils.isFreeRoomName(this, room)) {
                ContentValues values = new ContentValues();
                String uuid = UUID.randomUUID().toString();
                values.put("uuid", uuid);
                mValues.put("roomUuid", uuid);
                values.put("displayName", room);
                values.putNull("image");
                values.put("address", GroupUtils.getFreeGroupId(this));
                values.put("type", mRoomType);
                databaseHelper.insert("rooms", values);
            } else {
                mValues.put("roomUuid", RoomUtils.getRoomUuid(this, room));
            }

            if (DeviceUtils.isSwitch(mDevice) || DeviceUtils.isMeshDevice(mDevice)) {

                // Non-Wi-Fi mesh and switch devices wait for confirmation: a progress message
                // shows and a 5-second timer calls forceSucceed on the UI thread. The group,
                // address and network are then written in that order, and the page only advances
                // from the listener or the timer.
                if (!mDevice.isWifiDevice()) {

                    notify(DeviceWizardActivity.this, "PROGRESS_MESSAGE");

                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    forceSucceed();
                                }
                            });
                        }
                    }, 5000);

                    setMeshGroup();
                    setMeshAddress();
                    setMeshNetwork();
                } else if (DeviceUtils.isMeshDevice(mDevice)) {
                    setMeshAddress();
                }

                if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isMeshDevice(mDevice)) {
                    String version = DeviceUtils.getHardwareVersion(mDevice);
                    mValues.put("hardwareVersion", version);
                }

                // Bluefi devices get a fixed hardware version and advance at once, since
                // provisioning happens on the later pages.
                if (mDevice.isBluefiDevice()) {
                    mValues.put("hardwareVersion", "1.0");
                    mPager.setCurrentItem(currentItem + 1, true);
                }



            } else {

                // Devices that are neither switches nor mesh get a fixed hardware version when
                // Wi-Fi or DiO-1, and Wi-Fi devices store their MAC as given; the page then
                // advances.
                if (mDevice.isWifiDevice() || mDevice.isDIO1Device()) {
                    mValues.put("hardwareVersion", "1.0");
                }
                if (mDevice.isWifiDevice()) {
                    mValues.put("macAddress", mDevice.hardwareAddress);
                }

                mPager.setCurrentItem(currentItem + 1, true);
            }

            // Starts the provisioning step for the page just reached; for ESP devices Next stays
            // disabled until provisioning re-enables it.
            if (mDevice.isWifiESPDevice()) {
                this.mNext.setEnabled(false);
                provisioningFragment.connectToWifiNetwork();
            } else if (mDevice.isBluefiDevice()){
                wifiSelectionFragment.loadWifiAvailable();
            } else if (mDevice.isDIO1Device() && !mDevice.isDIOWifiBridge()) {
                dio1ProvisioningFragment.pairWithDIOBridge();
            }
        } else {
            // The pager advances before the page-specific step; setupIndicator re-enables Next on
            // each page change, so any disabling below must come after this call.
            mPager.setCurrentItem(currentItem + 1, true);

            if (item instanceof WifiSelectionFragment) {

                mPwdEnteredFlag = false;

                ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                passwordFragment.updateWifiNameTextView();

            } else if (item instanceof WifiPasswordFragment) {

                mPwdEnteredFlag = true;

                String pwd = passwordFragment.getPwdValue();
                // The password is saved encoded under the target SSID in the default preferences,
                // while the controller receives it unencoded.
                String pwdEncoded = StringUtils.encode(pwd);

                preferences.edit().putString(passwordFragment.getTargetWifiSSID(), pwdEncoded).apply();

                ((BluefiController) mController).setUserEnteredPasswordSSID(pwd);
                ((BluefiController) mController).setDoKeepRequestingWifiList(false);

                // Provisioning starts now only if the Wi-Fi list request has finished; otherwise
                // connectToWifiNetwork is left to be called later.
                if (((BluefiController) mController).requestingWifiListDone()) {
                    connectToWifiNetwork();
                }

                // Both buttons stay disabled while provisioning runs.
                mNext.setEnabled(false);
                mPrevious.setEnabled(false);

            } else if (item instanceof WifiProvisioningFragment) {

                ((WifiProvisioningFragment) item).cleanUpDependencies();
                mNext.setEnabled(true);


            } else if (item instanceof DIO1PairingFragment) {
                // Leaving DiO-1 pairing shows and enables Next.
                mNext.setEnabled(true);
                mNext.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean pwdEntered() {
        return this.mPwdEnteredFlag;
    }

    /**
     * Only Wi-Fi device kinds create a provisioning page, so the call is skipped for the rest.
     */
    public void connectToWifiNetwork() {
        if (this.provisioningFragment != null) {
            this.provisioningFragment.connectToWifiNetwork();
        }
    }

    /**
     * Writes group membership over the mesh controller. RCU and PIR devices get a new free group
     * id, written with 32768 subtracted; for example, if getFreeGroupId returned 32771, the device
     * would be told group 3 while mGroupId keeps 32771. Other mesh devices join their room's group
     * and, with a remote, the remote's controller group.
     */
    private void setMeshGroup() {
        if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) {
            mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
            ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{true, mGroupId - 32768});
        } else if (DeviceUtils.isMeshDevice(mDevice)) {

            // A Bluefi controller returns before the mesh-controller cast below.
            if (mController instanceof BluefiController) {
                return;
            }

            String room = mValues.getAsString("room");
            int roomId = RoomUtils.getRoomAddress(this, room);

            ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{true, roomId});

            if (mRemote != null) {
                GroupItem controllerGroup = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);

                if (controllerGroup != null) {

                    // The stored group id is offset by 32768 to get the value sent to the device,
                    // and mGroupId keeps that offset value.
                    mGroupId = controllerGroup.groupId - 32768;

                    ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{true, mGroupId});
                } else {
                    // With no controller group for the remote, the device only joins its room
                    // group and the case is reported to Crashlytics.
                    com.melmelio.smart.control.common.Log.e(DeviceWizardActivity.class.getName(), "groupItem is null for remote " + mRemote);
                    Crashlytics.log(Log.ERROR, "setMeshGroup()", "groupItem is null for remote " + mRemote);
                    //Catch Null Group item issue
                    Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
                }
            }
        } else if (mDevice.modelName.equals("SCH-D")) {


        }
    }

    private boolean isMeshGroupSupported(Device mDevice) {

        return false;
    }


    /**
     * Keeps the Device and the row's macAddress in step; the address is stored as given, without
     * lowercasing.
     */
    public void setDeviceMACAddress(String macAddress) {
        mDevice.setHardwareAddress(macAddress);
        mValues.put("macAddress", mDevice.hardwareAddress);
    }

    /**
     * Derives the mesh id from the hardware address and writes it low byte first; for example,
     * mesh id 0x1234 is sent as 0x34 then 0x12 and stored in the row as the decimal string 4660.
     */
    private void setMeshAddress() {
        if (DeviceUtils.isMeshDevice(mDevice)) {
            mDevice.meshId = MeshUtils.createMeshId(this, mDevice.hardwareAddress);
            short n = mDevice.meshId;
            mController.write("mesh_address", (byte) ((n) & 0xff), (byte) ((n >> 8) & 0xff));
            mValues.put("address", String.valueOf(mDevice.meshId));
        }
    }

    /**
     * Switch controllers get the home mesh name and password and confirm through a switch_command
     * write in onWrite. Other mesh devices have their model name reset from the product id and
     * receive name, password and LTK, confirmed through the mesh_network read in onRead.
     */
    private void setMeshNetwork() {
        Map<String, String> credentials = CredentialsUtils.getCredentialsWithInit(this);
        String meshName = credentials.get("MESH_NAME");
        String meshPwd = credentials.get("MESH_PASSWORD");
        if (mController instanceof AwoxSmartSwitchController) {
            notify(this, "PROGRESS_MESSAGE");
            ((AwoxSmartSwitchController) mController).setHomeMeshCredentials(meshName, meshPwd);
        } else {
            String meshLtk = credentials.get("MESH_LTK");

            mValues.put("modelName", Device.getModelNameFromProductId(mDevice.productId));

            mController.write("mesh_network", meshName, meshPwd, meshLtk);
        }
    }

    @Override
    public void onPageSelected(int i) {
        setupIndicator();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Opens a chooser for any openable image; if no app can handle it the request is only logged.
     */
    @Override
    public void choosePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only runs when a camera app resolves the capture intent. The picture file is created in the
     * app's pictures folder and shared through the package's file provider, whose authority must
     * match the provider declared for the app.
     */
    @Override
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photo = null;
            try {
                photo = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photo != null) {
                mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", photo);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * Puts back the device's default cover and clears the stored image.
     */
    @Override
    public void restoreDefaultPhoto() {
        mCover.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(mDevice));
        mValues.putNull("image");
    }

    /**
     * Sets isBackFromExternalActivity so the following onResume skips reconnecting. A camera
     * result uses mUri and asks the media scanner to index the file, while a gallery result uses
     * the returned data URI. The image is compressed off the UI thread; a null result keeps the
     * current cover and image value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        isBackFromExternalActivity = true;

        Uri uri = null;
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            uri = mUri;

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(mUri);
            sendBroadcast(intent);

        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            uri = data.getData();
        }
        if (uri != null) {
            new AsyncTask<Uri, Void, Uri>() {
                @Override
                public Uri doInBackground(Uri... params) {
                    return BitmapUtils.compress(DeviceWizardActivity.this, params[0]);
                }

                @Override
                public void onPostExecute(Uri u) {
                    if (u != null) {
                        mCover.setImageURI(u);
                        mValues.put("image", u.toString());
                    }
                }
            }.execute(uri);
        }
    }

    /**
     * The custom room name goes only into mValues; the rooms row is created or looked up on Next
     * from the room page.
     */
    public void updateCustomRoomName(String name) {
        mValues.put("room", name);
    }

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Sets button labels and enablement for the current page. Mesh and switch devices allow Next
     * on the connection page only once connected (Bluefi always), lock both buttons on light
     * discovery and block Previous on the final page. Other kinds end as cancelled if provisioning
     * reported an error, or otherwise insert the row once on the final page.
     */
    private void setupIndicator() {
        int currentItem = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getItem(currentItem);

        boolean meshDevice = DeviceUtils.isMeshDevice(mDevice);
        boolean mainsSwitchDevice = DeviceUtils.isSwitch(mDevice);

        // Next is re-enabled on every call, so code that disables it must do so after the page
        // change.
        mNext.setEnabled(true);

        // Page 0 of a welcome flow shows skip and continue; elsewhere Previous reads cancel on
        // page 0 and Next reads finish on the final page.
        if (currentItem == 0 && mWelcome) {
            mPrevious.setText(R.string.wizard_skip);
            mNext.setText(R.string.wizard_continue);
        } else {
            mPrevious.setText(currentItem > 0 ? R.string.previous : R.string.cancel);
            mNext.setText(fragment instanceof CongratulationsFragment ? R.string.finish : R.string.next);
        }

        if (meshDevice || mainsSwitchDevice) {
            if (fragment instanceof ConnexionStateFragment) {

                if(getDevice().isBluefiDevice()){
                    mNext.setEnabled(true);
                } else {
                    mNext.setEnabled(mController.isConnected());
                }

            } else if (mainsSwitchDevice && fragment instanceof DiscoverMeshLightFragment) {
                mPrevious.setEnabled(false);
                mNext.setEnabled(false);
            } else if (meshDevice && fragment instanceof CongratulationsFragment) {
                mPrevious.setEnabled(false);
            } else {
                mPrevious.setEnabled(true);
                mNext.setEnabled(true);
            }
        } else {
            if (fragment instanceof CongratulationsFragment) {

                if (provisioningFragment != null && provisioningFragment.hasErrorOccured()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } else {
                    mPrevious.setEnabled(false);

                    DeviceManager.getInstance().setWifiDeviceSetupRunning(false);
                    if (!mDeviceInserted) {
                        mDeviceInserted = true;
                        databaseHelper.insert("devices", mValues);
                        databaseHelper.close();
                    }
                }
            }
        }

        // The light discovery page decides its own Next state after the generic rules above have
        // run.
        if (mainsSwitchDevice && fragment instanceof DiscoverMeshLightFragment) {
            ((DiscoverMeshLightFragment)mAdapter.getItem(currentItem)).refreshNextButton();
        }

        mIndicator.invalidate();

    }

    @Override
    public String[] onRegisterScanner() {
        // Returns the empty SCANNERS list.
        return SCANNERS;
    }

    /**
     * Moves back one page; on page 0 it disconnects and ends the wizard as cancelled. For Bluefi
     * devices, leaving Wi-Fi selection cancels the setup and ends the wizard, and leaving the
     * provisioning page does the same only after an error.
     */
    public void previousButtonCallback() {
        int currentItem = mPager.getCurrentItem();
        if (currentItem > 0) {

            if (getDevice().isBluefiDevice()) {
                Fragment fragment = mAdapter.getItem(currentItem);
                if (fragment instanceof WifiSelectionFragment) {
                    ((BluefiController) mController).cancelWifiSet();

                    ((BluefiController) mController).resetState();

                    handleSetupError("Cancel provisioning");
                } else if (fragment instanceof WifiProvisioningFragment) {
                    mNext.setEnabled(true);
                    if (provisioningFragment.hasErrorOccured()) {
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                    }
                }
            }

            // Going back from page 1 to a DiO-1 add page restores that page's toolbar layout.
            if (currentItem == 1 && mAdapter.getItem(0) instanceof DiO1DeviceAddFragment) {
                setupDIO1DeviceAddScreen();
            }

            mPager.setCurrentItem(currentItem - 1, true);
        } else {
            mController.disconnect();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Logs the message and, for Bluefi devices, cancels the Wi-Fi setup and resets the controller
     * before finishing; the result stays as last set, cancelled unless a success path changed it.
     */
    public void handleSetupError(String errorMsg) {

        com.melmelio.smart.control.common.Log.e(DeviceWizardActivity.class.getName(), "handleSetupError() errorMsg = " + errorMsg);

        if (mDevice.isBluefiDevice()) {
            ((BluefiController) mController).cancelWifiSet();
            ((BluefiController) mController).resetState();
        }


        finish();
    }

    /**
     * Has no parameters, unlike the framework's getPreferences(int), and returns the default
     * shared preferences that hold the encoded Wi-Fi passwords.
     */
    public SharedPreferences getPreferences(){
        return this.preferences;
    }

    public Fragment getCurrentFragment() {
        int currentItem = mPager.getCurrentItem();
        return mAdapter.getItem(currentItem);
    }

    public ContentValues getValues() {
        return mValues;
    }

    public DeviceController getController() {
        return mController;
    }

    public Device getDevice() {
        return mDevice;
    }

    public boolean isReprovisioning() {
        return isReprovisioning;
    }

    @Override
    public void onConnectedToL4H() {

        if(provisioningFragment != null){
            provisioningFragment.setL4HCloudConnected(true);
        }

    }

    @Override
    public void onL4HConnectionError(String errorMessage) {

        if(provisioningFragment != null){
            provisioningFragment.setL4HCloudConnected(false);
        }

    }

    /**
     * Gives an empty string instead of null when no controller model name was passed.
     */
    public String getControllerModelName() {
        return mControllerModelName == null ? "" : mControllerModelName;
    }

    public void setRoomType(int roomType) {
        mRoomType = roomType;
    }

    public void setLightAdded(boolean lightAdded) {
        mLightAdded = lightAdded;
    }

    /**
     * Applies the chosen DiO-1 product's model, name and cover, restores the wizard layout and
     * then advances as if Next were pressed. Products that need a bridge take the first one from
     * DeviceManager's bridge set; an empty set ends the wizard before nextButtonCallback runs.
     */
    public void setupDIO1Product(String selectedDio1ProductName) {

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(selectedDio1ProductName);
        mDevice.setModelName(selectedDio1ProductName);
        mValues.put("modelName", mDevice.modelName);
        mValues.put("displayName", deviceDescriptor.getFriendlyName(getApplicationContext()));
        mCover.setImageResource(deviceDescriptor.getCoverResource());
        navigationButtonsLayout.setVisibility(View.VISIBLE);
        wizardCoverLayout.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.GONE);
        mNext.setVisibility(View.VISIBLE);

        if(deviceDescriptor.isBridgeRequired()) {
            Device elegeMasterBridge = null;
            if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 0) {
                com.melmelio.smart.control.common.Log.e(DeviceWizardActivity.class.getName(), "setupDIO1Product() NO DIO BRIDGE FOUND => CANNOT INSTALL DIO PRODUCT");
                finish();
            } else if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 1) {
                elegeMasterBridge = DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            } else {
                // several bridges: the first one is used
                elegeMasterBridge = DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            }

            if (elegeMasterBridge == null) {
                com.melmelio.smart.control.common.Log.e(DeviceWizardActivity.class.getName(), "BRIDGE DIO NOT FOUND => CANNOT SETUP DIO PRODUCT");
                finish();
                return;
            }

            ((DIO1Controller) mController).setMasterBridge(elegeMasterBridge);
        }

        nextButtonCallback();
    }

    /**
     * Pager adapter over fragments created up front; getItem returns the same instance each time,
     * which lets the activity test the current page with instanceof. Pages are only appended, each
     * append notifying the pager.
     */
    private static class Adapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment object) {
            mFragments.add(object);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }
    }

}
