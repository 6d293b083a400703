/*
 * Runs the main screen: a navigation drawer whose four list items swap fragments into the
 * container, with a header for the account profile and a footer for the firmware-update count,
 * settings, help, news and version. onCreate builds the drawer, picks the first fragment from an
 * optional intent extra, resolves the account and may start an update check. Request codes link
 * launched screens to onActivityResult: 1 is the account screen, 4 is the update pop-up, 2 and 3
 * are handled there too. onResume registers receivers and refreshes badges, and onPause and
 * onDestroy unregister them. The shared database helper mHelper backs every device query here.
 */
package com.melmelio.smart.control;

import app.feature.CommonHelper;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.appwidget.AppWidgetService;
import com.melmelio.smart.control.cloud.AccountActivity;
import com.melmelio.smart.control.cloud.WearableJobIntentService;
import com.melmelio.smart.control.util.GravatarUtils;
import com.melmelio.smart.control.widget.NavigationDrawer;
import com.crashlytics.android.Crashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.tenmiles.helpstack.HSHelpStack;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class SmartControlActivity extends ToolbarActivity implements ListView.OnItemClickListener, View.OnClickListener {

    /**
     * Layout that setContentView() below passes to the framework.
     */
    public static int                              LAYOUT_ID = R.layout.activity_smart_control;
    /**
     * Returned by onRegisterScanner(); the one entry asks for the BLE scanner.
     */
    public final static String[]                   SCANNERS  = new String[]{"BLE_SCANNER"};
    public DrawerLayout mDrawerLayout;
    public ListView                                mDrawerList;
    public DrawerAdapter                           mDrawerAdapter;
    public NetworkImageView                        mProfilePhoto;
    public TextView mDisplayName;
    public TextView mAccountName;
    public NavigationDrawer                        mNavigationDrawer;
    /**
     * True for two seconds after a first back press; a second press inside that window leaves the
     * screen.
     */
    public boolean mOnBackPressed;
    public NewsHandler newsHandler;
    public View footerView;
    public ImageView  cloudIconStatus;

    /**
     * Registered in onResume and unregistered in onPause for the DATA_CHANGED action; it acts only
     * while the application reports being in the foreground, queuing wearable work and refreshing
     * the header name.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( ((SmartControlApplication) getApplicationContext()).isAppInForeground()) {
                WearableJobIntentService.enqueueWork(context);
                updateUserName();
            }
        }
    };
    /**
     * Created and registered on the application context on the first onResume only, so it stays
     * registered across pauses until onDestroy unregisters it.
     */
    public NetworkChangeReceiver mNetworkChangeReceiver = null;

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    /**
     * Posted to a main-thread Handler, so it runs after the current callback (such as onCreate)
     * returns. The pop-up is limited to one per three days from the stored date, unless the caller
     * forces it or a mesh device reports firmware below 1.3.
     */
    private void checkUpdate(final boolean forceCheckUpdate) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences("UPDATE_POP_UP", 0);
                boolean performCheck = true;
                // With no stored date, performCheck stays true and the three-day limit does not
                // apply.
                if(prefs.contains("UPDATE_POP_UP_DATE")) {
                    long date = prefs.getLong("UPDATE_POP_UP_DATE", 0);
                    Calendar next = GregorianCalendar.getInstance();
                    next.setTimeInMillis(date);
                    // Example: a stored date of Monday 10:00 gives next = Thursday 10:00; on
                    // Wednesday performCheck is false, and from Thursday 10:00 on it is true.
                    next.add(Calendar.DAY_OF_MONTH, 3);
                    Calendar now = GregorianCalendar.getInstance();
                    performCheck = (now.getTimeInMillis() >= next.getTimeInMillis());
                }
                // Maps each device with an available update to its display name; the same map is
                // what gets sent to the pop-up.
                HashMap<Device, String> devices = getUpdatableDevices();
                // Force the pop-up if a mesh device runs a firmware older than 1.3
                for(Device device : devices.keySet()) {
                    if(!DeviceUtils.isMeshDevice(device)) {
                        continue;
                    }
                    String firmwareVersion = null;
                    // Reads the stored firmware version of this device by uuid; a device with no
                    // row or a null version is skipped.
                    SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
                    Cursor query = mHelper.query("devices", new String[] { "version" }, builder.getSelection(), builder.getSelectionArgs(), null);
                    if(query.moveToFirst()) {
                        firmwareVersion = query.getString(query.getColumnIndex("version"));
                    }
                    query.close();
                    if(firmwareVersion == null) {
                        continue;
                    }

                    String lstFirmwareVersion = firmwareVersion;
                    // The dot is escaped because split takes a regex. Example: "1.2.5" gives
                    // ["1","2","5"]. "1" or "1." gives one element, because trailing empty strings
                    // are dropped.
                    String[] versionStr = lstFirmwareVersion.split("\\.");
                    // A version with no minor part or an empty major part (for example ".3") is
                    // only logged with the device details plus a recorded exception; nothing is
                    // thrown, and this device cannot force the pop-up.
                    if ((versionStr.length < 2) || (versionStr[0].equals(""))) {

                        String msg = "";
                        if (versionStr.length > 0)
                            msg = CommonHelper.startBuilder(" versionStr[0] = ").append(versionStr[0]).toString();
                        if (versionStr.length > 1)
                            msg = CommonHelper.concatToBuilder(msg, " versionStr[1] = ").append(versionStr[1]).toString();
                        Crashlytics.log(android.util.Log.ERROR, "SmartControlActivity.checkUpdate()", CommonHelper.concatToBuilder(msg, " device.friendlyName = ").append(device.friendlyName)
                                .append(" device.uuid = ").append(device.uuid).append(" device.MODEL_NAME = ").append(device.modelName).toString());
                        Crashlytics.logException(new NumberFormatException("ACME_CAUGHT_EXCEPTION_FIRMWARE_VERSION_UNIDENTIFIED"));
                    }
                    else {
                        // An empty middle part, as in "1..2" giving ["1","","2"], is read as minor
                        // 0.
                        if (versionStr[1].equals("")) {
                            versionStr[1] = "0";
                        }
                        try {
                            // Example: "0.9" (major below 1) and "1.2" (major 1, minor below 3)
                            // force the check, while "1.3" and "2.0" do not. The loop breaks
                            // because one such device is enough.
                            if ((Integer.parseInt(versionStr[0]) < 1) || (Integer.parseInt(versionStr[0]) == 1 && Integer.parseInt(versionStr[1]) < 3)) {
                                performCheck = true;
                                break;
                            }
                        } catch (NumberFormatException nfe) {
                            Crashlytics.logException(nfe);
                        }
                    }
                }
                // A forced check always opens the pop-up, even with an empty map. An unforced one
                // needs both the time or firmware condition and at least one updatable device.
                if((performCheck || forceCheckUpdate) && (!devices.isEmpty() || forceCheckUpdate)) {
                    Intent updateIntent = new Intent(SmartControlActivity.this, UpdatePopUpActivity.class);
                    // The HashMap travels as a serializable extra; the result for request 4
                    // refreshes the footer badge in onActivityResult.
                    updateIntent.putExtra("DEVICES", devices);
                    updateIntent.putExtra("FORCE_UPDATE_VERIFICATION", forceCheckUpdate);
                    startActivityForResult(updateIntent, 4);
                }
            }
        });
    }

    /**
     * Walks every row of the devices table and builds a BluefiDevice when the model's descriptor
     * says so, else a plain Device. Only devices that the update check accepts are kept, keyed to
     * their display name. An IOException from that check drops just that device, and the cursor is
     * closed after the loop.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> devices = new HashMap<>();
        Cursor device = mHelper.queryForAll("devices", null, null);
        while(device.moveToNext()) {
            String modelName = device.getString(device.getColumnIndex("modelName"));
            DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            String deviceName = device.getString(device.getColumnIndex("friendlyName"));
            String uuid = device.getString(device.getColumnIndex("uuid"));
            Device newDevice = descriptor != null && descriptor.isBluefiDevice ? new BluefiDevice(uuid, deviceName, modelName) : new Device(uuid, deviceName, modelName);
            newDevice.hardwareVersion = device.getString(device.getColumnIndex("hardwareVersion"));
            try {
                if(com.melmelio.smart.control.util.DeviceUtils.isUpdateAvailable(newDevice)) {
                    String displayName = device.getString(device.getColumnIndex("displayName"));
                    devices.put(newDevice, displayName);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        device.close();
        return devices;
    }
    /**
     * position counts list rows, header included, so the header count is subtracted to get the
     * adapter index. Example: with one header, row 2 is adapter item 1, the groups entry. The
     * fragment is built from the item's class name and replaces whatever the container holds.
     */
    private void selectItem(int position) {
        DrawerItem item = mDrawerAdapter.getItem(position - mDrawerList.getHeaderViewsCount());
        if (item != null) {
            Fragment fragment = Fragment.instantiate(this, item.fname);
            getSupportFragmentManager().beginTransaction().setAllowOptimization(false)
                    .replace(R.id.container, fragment).commit();
            setTitle(item.title);
            getToolbar().setTitleTextColor(Color.WHITE);
            mDrawerList.setItemChecked(position, true);
        }
    }

    /**
     * Shows the profile only when a ParseUser exists and a "com.melmelio" account has the same email.
     * Every other case, including demo mode, falls through to setupAccount(null).
     */
    private void setupAccount() {
        // Posted so it runs after onCreate has finished. The account whose name equals the user's
        // email shows the profile at once. A background fetch then redraws it only if the email,
        // first name or last name changed, and the return keeps the null branch below from
        // overwriting the profile.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!BuildConfig.DEMO_MODE) {
                    ParseUser user = ParseUser.getCurrentUser();
                    Account[] accounts = AccountManager.getInstance(SmartControlActivity.this).getAccountsByType("com.melmelio");
                    if (user != null) {
                        // Must have Account & ParseUser
                        String email = user.getEmail();
                        for (Account e : accounts) {
                            if (e.name.equals(email)) {
                                setupAccount(user);
                                //  Refresh ParseUser
                                final ParseUser finalUser = user;
                                user.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                    @Override
                                    public void done(ParseUser user, ParseException e) {
                                        if (user != null) {
                                            // Compare old profile info with new one
                                            String oldmail = finalUser.getEmail();
                                            String oldfname = finalUser.getString("firstName");
                                            String oldlname = finalUser.getString("lastName");
                                            // finalUser holds the user as it was before the fetch,
                                            // so these comparisons tell whether the refreshed copy
                                            // differs.
                                            if (!TextUtils.equals(oldmail, user.getEmail()) || !TextUtils.equals(oldfname, user.getString("firstName")) || !TextUtils.equals(oldlname, user.getString("lastName"))) {
                                                setupAccount(user);
                                            }
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                setupAccount(null);
            }
        });
    }

    /**
     * With a user, shows email, first and last name, and a Gravatar photo sized from a dimension
     * resource, then requests a sync. With null, shows placeholders, clears the photo URL, and
     * resets updated_at to 0 with dirty and deleted false on every device and group row.
     */
    private void setupAccount(ParseUser user) {
        if (user != null) {
            String email = user.getEmail();
            String name = CommonHelper.concatThreeStrings(
                    user.getString("firstName"),
                    " ", user.getString("lastName"));
            String photoUrl = GravatarUtils.getProfilePhoto(email,
                    getResources().getDimensionPixelSize(R.dimen.profile_photo_size));
            mAccountName.setText(email);
            mDisplayName.setText(name);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            mProfilePhoto.setImageUrl(photoUrl, VolleyManager.getInstance(this).getImageLoader());
            SyncAdapter.requestSync(this, false, null);
        } else {
            mAccountName.setText(R.string.placeholder_account_name);
            mDisplayName.setText(R.string.placeholder_display_name);
            mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
            mProfilePhoto.setImageUrl(null, null);
            DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
            ContentValues devicesValues = new ContentValues();
            devicesValues.put("updated_at", 0);
            devicesValues.put("dirty", false);
            devicesValues.put("deleted", false);
            helper.update("devices", devicesValues, null, null, true);
            ContentValues groupsValues = new ContentValues();
            groupsValues.put("updated_at", 0);
            groupsValues.put("dirty", false);
            groupsValues.put("deleted", false);
            helper.update("groups", groupsValues, null, null, true);
            helper.close();
        }
    }

    private void setupNavigationDrawer() {
        // The cover view is reached through the header's root view, so mDisplayName must already
        // be assigned.
        final View cover = mDisplayName.getRootView().findViewById(R.id.cover);
        mNavigationDrawer.setCallback(new NavigationDrawer.Callback() {
            @Override
            public void fitSystemWindows(Rect insets) {
                // The top inset pads only the cover, and the side and bottom insets pad the drawer
                // itself.
                cover.setPadding(0, insets.top, 0, 0);
                mNavigationDrawer.setPadding(insets.left, 0, insets.right, insets.bottom);
            }
        });
    }

    /**
     * Opens the account screen (request 1) only if both an account and a ParseUser exist.
     * Otherwise the platform add-account flow for type "com.melmelio" with token type "oauth2" is
     * started from this activity.
     */
    private void startAccountActivity() {
        AccountManager accountManager = AccountManager.getInstance(this);
        Account accounts[] = accountManager.getAccountsByType("com.melmelio");
        // An account without a signed-in user, or a user without an account, goes to the
        // add-account flow instead of the account screen.
        if (accounts.length != 0  && ParseUser.getCurrentUser() != null) {
            Intent account = new Intent(this, AccountActivity.class);
            startActivityForResult(account, 1);
        } else {
            accountManager.getAccountManager().addAccount("com.melmelio", "oauth2", null, null, this, null, null);
        }
    }

    /**
     * Refreshes only the header texts from the current user, without the account-match check or
     * photo that setupAccount does; nothing changes when no user is signed in.
     */
    private void updateUserName() {
        if (ParseUser.getCurrentUser() != null) {
            String displayName =
                    String.format(Locale.getDefault(), "%s %s",
                            ParseUser.getCurrentUser().getString("firstName"),
                            ParseUser.getCurrentUser().getString("lastName"));
            mDisplayName.setText(displayName);
            String email = ParseUser.getCurrentUser().getEmail();
            mAccountName.setText(email);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An "ACTION" extra from the account screen triggers a full reset: device manager,
        // database, mesh preferences, the room_migration flag and the update pop-up preferences
        // (so the three-day limit restarts). The app then starts again at the splash screen.
        if (requestCode == 1) {
            if (data != null && data.hasExtra("ACTION")) {
                DeviceManager.getInstance().reset();
                DatabaseHelper.getInstance(getApplicationContext()).clear();
                getApplicationContext().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
                getApplicationContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE).edit().remove("room_migration").apply();
                getApplicationContext().getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE).edit().clear().apply();
                finish();
                startActivity(new Intent(getApplicationContext(), SplashScreenActivity.class));
            }
        } else if (requestCode == 2) {
            // Request 2 closes this screen only when the launched activity returns RESULT_OK.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if(requestCode == 3) {
            // Request 3 runs the unforced update check again.
            checkUpdate(false);
        } else if(requestCode == 4) {
            // After the update pop-up, recounts updatable devices for the footer badge and hides
            // the badge when the count is zero.
            HashMap<Device, String> outDatedDevices = getUpdatableDevices();
            ((TextView) footerView.findViewById(R.id.drawer_update_nb)).setText(String.valueOf(outDatedDevices.size()));
            footerView.findViewById(R.id.drawer_update_nb).setVisibility(outDatedDevices.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; the update entry forces the check so the pop-up
        // opens even with no pending updates.
        switch (v.getId()) {
            case R.id.drawer_update:
                checkUpdate(true);
                break;
            case R.id.cover:
                startAccountActivity();
                break;
            case R.id.drawer_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.drawer_help:
                HSHelpStack.getInstance(getApplicationContext()).showHelp(this);
                break;
            case R.id.drawer_news:
                startActivity(new Intent(this, NewsReaderActivity.class));
                break;
            default:
                break;
        }

        // The drawer closes after every click here, unknown ids included.
        this.mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise a first press only shows a toast and arms
        // mOnBackPressed, and a second press within 2000 ms performs the normal back action.
        if (this.mDrawerLayout.isDrawerOpen(Gravity.START)) {
            this.mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if (this.mOnBackPressed) {
                super.onBackPressed();
            } else {
                this.mOnBackPressed = true;
                Toast.makeText(this, R.string.popup_on_back_pressed, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mOnBackPressed = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views below are looked up right after super.onCreate, so the layout must already be
        // set by then or these lookups return null.
        super.onCreate(savedInstanceState);

        // The widget service is stopped whenever this screen is created.
        stopService(new Intent(this, AppWidgetService.class));

        entryPointNeeded = true;
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawer = (NavigationDrawer) findViewById(R.id.navigation_drawer);
        this.mDrawerList = (ListView) findViewById(R.id.drawer_list);
        this.mDrawerAdapter = new DrawerAdapter(this);

        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        this.mDrawerLayout.addDrawerListener(new DrawerToggle());

        // The order of these four adds fixes the offsets 0 to 3 used when the intent names a
        // fragment below.
        this.mDrawerAdapter.add(new DrawerItem(R.string.drawer_devices, R.drawable.ic_drawer_devices, DevicesFragment.class.getName()));
        this.mDrawerAdapter.add(new DrawerItem(R.string.drawer_groups, R.drawable.ic_drawer_groups, GroupsFragment.class.getName()));
        this.mDrawerAdapter.add(new DrawerItem(R.string.drawer_sensors, R.drawable.ic_sensor, SensorsFragment.class.getName()));
        this.mDrawerAdapter.add(new DrawerItem(R.string.drawer_controllers, R.drawable.ic_drawer_switches, SwitchesFragment.class.getName()));

        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.drawer_list_header, this.mDrawerList, false);
        this.mProfilePhoto = (NetworkImageView) headerView.findViewById(R.id.profile_photo);
        this.mDisplayName = (TextView) headerView.findViewById(R.id.account_name);
        this.mAccountName = (TextView) headerView.findViewById(R.id.account_email);
        cloudIconStatus = (ImageView) headerView.findViewById(R.id.cloud_status);

        // In demo mode the cover does not open the account flow and the email line is hidden.
        if (!BuildConfig.DEMO_MODE) {
            View cover = headerView.findViewById(R.id.cover);
            cover.setOnClickListener(this);
        } else {
            this.mAccountName.setVisibility(View.GONE);
        }
        this.footerView = inflater.inflate(R.layout.drawer_list_footer, mDrawerList, false);
        // Posted so the first badge count runs after onCreate returns; onResume computes it again.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                HashMap<Device, String> outDatedDevices = getUpdatableDevices();
                ((TextView) footerView.findViewById(R.id.drawer_update_nb)).setText(String.valueOf(outDatedDevices.size()));
                footerView.findViewById(R.id.drawer_update_nb).setVisibility(outDatedDevices.size() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        this.footerView.findViewById(R.id.drawer_update).setOnClickListener(this);
        this.footerView.findViewById(R.id.drawer_settings).setOnClickListener(this);
        this.footerView.findViewById(R.id.drawer_help).setOnClickListener(this);


        newsHandler = ((SmartControlApplication)getApplicationContext()).getNewsHandler();

        TextView version = (TextView) this.footerView.findViewById(R.id.drawer_version);
        version.setText(getString(R.string.version_long, "6.3.1", "83249", "prodlumina"));
        // Returning true consumes the long press, so the short-click listener set below does not
        // fire as well.
        version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(SmartControlActivity.this)
                        .setTitle(R.string.version)
                        .setMessage(getString(R.string.version_long, "6.3.1", "83249", "prodlumina"))
                        .show();
                return true;
            }
        });
        // A short click on the version line opens the debug IP dialog.
        version.setOnClickListener(new DebugIpClickListener(this));

        // Header and footer are added as non-selectable rows before setAdapter, which older
        // platform versions require.
        this.mDrawerList.addHeaderView(headerView, null, false);
        this.mDrawerList.addFooterView(footerView, null, false);
        this.mDrawerList.setAdapter(this.mDrawerAdapter);
        this.mDrawerList.setOnItemClickListener(this);

        setupNavigationDrawer();
        // The automatic check runs only on a fresh start and never in demo mode, so a recreation
        // with saved state does not show the pop-up again.
        if (!BuildConfig.DEMO_MODE && savedInstanceState == null) {
            checkUpdate(false);
        }
        Intent intent = getIntent();
        // Defaults to the first item after the header. Each name is used as a regex, where a dot
        // matches any character; an exact class name still matches. Example: the groups class name
        // gives header count + 1, and an unknown name keeps the devices fragment.
        int position = mDrawerList.getHeaderViewsCount();
        if (intent.hasExtra("fragment")) {
            String fragment = intent.getStringExtra("fragment");
            if (fragment.matches(DevicesFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount();
            } else if (fragment.matches(GroupsFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount() + 1;
            } else if (fragment.matches(SensorsFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount() + 2;
            } else if (fragment.matches(SwitchesFragment.class.getName())) {
                position = mDrawerList.getHeaderViewsCount() + 3;
            }
        }
        selectItem(position);
        setupAccount();

        // Configures the rating prompt rules; the prompt itself is shown from onResume through the
        // snackbar manager.
        AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(30)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                    }
                })
                .monitor();
    }

    @Override
    public void onDestroy() {
        // Only the network receiver is unregistered here, matching its one-time registration on
        // the application context; the data-changed receiver is handled in onPause.
        super.onDestroy();
        // Unregister BroadcastReceiver
        if (null != mNetworkChangeReceiver) {
            getApplicationContext().unregisterReceiver(mNetworkChangeReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
        this.mDrawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(this.mReceiver);
        } catch (IllegalArgumentException ex) {

        }
    }

    @Override
    public void onResume() {
        // Registers the data-changed receiver on every resume to balance onPause, and creates the
        // network receiver only while the field is null.
        super.onResume();
        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        registerReceiver(this.mReceiver, filter);
        updateUserName();
        if(null == mNetworkChangeReceiver) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            getApplicationContext().registerReceiver(mNetworkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        TextView text = (TextView) footerView.findViewById(R.id.drawer_update_nb);
        // Queries the devices table on the main thread to refresh the badge, since updates may
        // have changed while the screen was away.
        int outDatedDevices = getUpdatableDevices().size();
        text.setText(String.valueOf(outDatedDevices));
        text.setVisibility(outDatedDevices == 0 ? View.GONE : View.VISIBLE);

        TextView news = (TextView)footerView.findViewById(R.id.drawer_news);
        TextView newsCount = (TextView)footerView.findViewById(R.id.drawer_news_count_badge);

        // The news entry appears only when news exists for the device language, and the badge
        // shows "1" while that item is unread.
        NewsLocalized localizedNews = newsHandler.getNews(Locale.getDefault().getLanguage());
        if(null != localizedNews) {
            news.setOnClickListener(this);
            news.setVisibility(View.VISIBLE);

            if (localizedNews.isUnread()) {
                newsCount.setText("1");
                newsCount.setVisibility(View.VISIBLE);
            } else {
                newsCount.setVisibility(View.GONE);
            }
        } else {
            news.setVisibility(View.GONE);
            newsCount.setVisibility(View.GONE);
        }

        // The rate prompt needs at least 3 recorded successful actions in the default preferences
        // and also the library's own go-ahead.
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("successful_action_count_key", 0) >= 3) {
            if(AppRate.with(getApplicationContext()).shouldShowRateDialog() ) {
                mSnackbarManager.checkRateApp(true);
            }
        }
    }


    /**
     * Rows reuse convertView when given one. The row layout's root is cast to TextView, so that
     * layout must be a TextView, with the item's icon drawn at its start.
     */
    private class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        public LayoutInflater mLayoutInflater;

        public DrawerAdapter(Context context) {
            super(context, R.layout.drawer_list_item);
            this.mLayoutInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = this.mLayoutInflater.inflate(R.layout.drawer_list_item, parent, false);
            }

            DrawerItem item = getItem(position);
            if (item != null) {
                TextView tv = (TextView) convertView;

                tv.setText(item.title);
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            }
            return (convertView);
        }
    }

    /**
     * Holds a title string resource, an icon drawable resource and the fragment class name that
     * selectItem instantiates.
     */
    private class DrawerItem {
        public int title;
        public int icon;
        public String fname;

        public DrawerItem(int title, int icon, String fname) {
            this.title = title;
            this.icon = icon;
            this.fname = fname;
        }
    }

    /**
     * Keeps the toolbar in step with the drawer and refreshes the cloud status icon each time the
     * drawer opens.
     */
    private class DrawerToggle extends ToolbarDrawerToggle {
        public DrawerToggle() {
            super(SmartControlActivity.this.mToolbar, SmartControlActivity.this.mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_description);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // The icon is hidden when the scanner reports that no cloud is needed.
            if (!DeviceScanner.getInstance().getGatewareScanner().isCloudNeeded()) {
                cloudIconStatus.setVisibility(View.GONE);
                return;
            }
            cloudIconStatus.setVisibility(View.VISIBLE);
            boolean l4hConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HConnected();
            boolean l4hCloudConnected = DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected();

            // The local connection is tested first, so when both links are down the
            // local-not-connected icon wins. Example: local true and cloud false reaches the last
            // branch.
            if (l4hConnected && l4hCloudConnected) {
                cloudIconStatus.setImageResource(R.drawable.ic_cloud);
            } else if (!l4hConnected) {
                cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_mqtt_not_connected);
            } else if (!l4hCloudConnected) {
                cloudIconStatus.setImageResource(R.drawable.ic_cloud_l4h_cloud_not_connected);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            // collapse the action view if any
            if (mToolbar.hasExpandedActionView()) {
                mToolbar.collapseActionView();
            }
        }
    }
}
