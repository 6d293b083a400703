/*
 * Shows the control screen for one device or a group. onCreate resolves the item, opens one
 * DeviceController per member device and builds the tab list from the union of their properties
 * before the pager adapter reads it. While resumed, the activity listens on every controller and
 * starts a connection for any controller not already connected or connecting. onPause stops
 * listening and disconnects unless setDisconnectOnPause(false) was called. Every controller
 * callback is forwarded to each DeviceControlFragment registered through onAttach and dropped
 * through onDetach.
 */
package com.melmelio.smart.control;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.lights.AlarmsLegacyFragment;
import com.melmelio.smart.control.lights.AnimationsFragment;
import com.melmelio.smart.control.lights.AtmospheresFragment;
import com.melmelio.smart.control.lights.DiffuserFragment;
import com.melmelio.smart.control.lights.DiscoFragment;
import com.melmelio.smart.control.lights.PaletteFragment;
import com.melmelio.smart.control.lights.ScheduleLightFragment;
import com.melmelio.smart.control.lights.SchedulePlugFragment;
import com.melmelio.smart.control.plidge.PlidgeMainFragment;
import com.melmelio.smart.control.plugs.CalendarLegacyFragment;
import com.melmelio.smart.control.plugs.ConsumptionCurrentFragment;
import com.melmelio.smart.control.plugs.ConsumptionHistoryFragment;
import com.melmelio.smart.control.plugs.ConsumptionLegacyFragment;
import com.melmelio.smart.control.widget.CustomViewPager;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Controls a device or a group (extra "item", or "device_uuid"/"device_name" from a notification):
 * opens the controllers of its devices, connects them while shown and passes their callbacks to
 * the attached DeviceControlFragments. Its tabs are the screens the properties of its devices
 * call for.
 */
public class DeviceControlActivity extends DeviceListenerActivity {

    public Item mItem;
    public int mMeshAddress;
    /**
     * Read once from the intent, defaulting to false, and exposed through isHideDiscoMode.
     */
    public boolean mHideDiscoMode;
    /**
     * When false, onPause still unregisters the listener but leaves each controller's link open.
     */
    public boolean mDisconnectOnPause = true;
    /**
     * One controller per device of the item, in group order, filled only in onCreate.
     */
    public ArrayList<DeviceController> mControllers = new ArrayList<>();
    /**
     * Fragments that receive the controller callbacks; each dispatch loops over a copy of this
     * list.
     */
    public ArrayList<DeviceControlFragment> mFragments = new ArrayList<>();
    /**
     * Parallel to mTabTitles: the fragment class at index i has the string resource title at index
     * i, and addTab grows both together.
     */
    public ArrayList<Class<? extends Fragment>> mTabs = new ArrayList<>();
    public ArrayList<Integer> mTabTitles = new ArrayList<>();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_device_control);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{BLE_SCANNER};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no parcelled Item is passed, a DeviceItem is built from the uuid and name extras
        // instead.
        mItem = getIntent().getParcelableExtra(Constants.EXTRA_ITEM);
        if (mItem == null) {
            mItem = new DeviceItem(findDevice(getIntent().getStringExtra("device_uuid"), getIntent().getStringExtra("device_name")));
        }
        mHideDiscoMode = getIntent().getBooleanExtra(Constants.EXTRA_HIDE_DISCO_MODE, false);
        if (mItem instanceof GroupItem) {
            // A group takes its mesh address from the intent, falling back to 0 if the extra is
            // missing; a single device uses its own meshId.
            mMeshAddress = getIntent().getIntExtra(Constants.EXTRA_MESH_ADDRESS, 0);
            for (DeviceItem deviceItem : ((GroupItem) mItem).deviceItems) {
                mControllers.add(DeviceManager.getInstance().getController(deviceItem.device, false));
            }
        } else {
            mMeshAddress = ((DeviceItem) mItem).device.meshId;
            mControllers.add(DeviceManager.getInstance().getController(((DeviceItem) mItem).device, false));
        }
        setTitle(getItemDisplayName());
        // Must run before the adapter is set, because getCount, getItem and getPageTitle all read
        // mTabs and mTabTitles.
        setTabs();
        CustomViewPager pager = (CustomViewPager) findViewById(R.id.view_pager);
        // A limit equal to the tab count keeps every page created rather than only the neighbours
        // of the visible one; ViewPager raises a limit below 1 to 1.
        pager.setOffscreenPageLimit(mTabs.size());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page is a fresh instance of the tab class, created by class name with no
                // arguments bundle.
                return Fragment.instantiate(DeviceControlActivity.this, mTabs.get(position).getName());
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Title resource ids are resolved here, at the same index as the tab class.
                return getString(mTabTitles.get(position));
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }

    /**
     * A plug gets its consumption, history and schedule or calendar tabs, a plug bridge the Plidge
     * screen; otherwise one tab per screen that a property of the item's devices calls for.
     */
    public void setTabs() {
        // A set merges duplicates, so a property reported by several group members counts once.
        Set<String> properties = new HashSet<>();
        for (DeviceController controller : mControllers) {
            properties.addAll(controller.getDevice().getProperties());
        }
        // Groups give null here, so the plug and bridge layouts apply only to a single device.
        Device device = mItem instanceof DeviceItem ? ((DeviceItem) mItem).device : null;
        // Plug layout: consumption and history always, the plug schedule when plug_mesh_schedule
        // is reported, and the calendar only for isPlug models; the early return skips every light
        // tab.
        if (device != null && (DeviceUtils.isPlug(device.modelName) || DeviceUtils.isPlugMesh(device.modelName))) {
            addTab(true, ConsumptionCurrentFragment.class, R.string.consumption);
            addTab(true, ConsumptionHistoryFragment.class, R.string.history);
            addTab(properties.contains("plug_mesh_schedule"), SchedulePlugFragment.class, R.string.schedule);
            addTab(DeviceUtils.isPlug(device.modelName), CalendarLegacyFragment.class, R.string.calendar);
            return;
        }
        // Bridge layout: a single consumption tab and nothing else.
        if (device != null && device.isBluefiBridgeDevice()) {
            addTab(true, PlidgeMainFragment.class, R.string.tab_consumption);
            return;
        }
        // Light tabs appear in this fixed order. For example, devices reporting color and
        // timer_on_delay get Palette, Atmospheres and Alarms, and nothing else.
        addTab(properties.contains("white_brightness") || properties.contains("color"), PaletteFragment.class, R.string.palette);
        addTab(properties.contains("color"), AtmospheresFragment.class, R.string.tab_atmospheres);
        addTab(properties.contains("color_sequence_preset") || properties.contains("color_sequence_colors"), AnimationsFragment.class, R.string.tab_animations);
        addTab(properties.contains("set_disco_mode"), DiscoFragment.class, R.string.tab_disco);
        addTab(properties.contains("fan_speed"), DiffuserFragment.class, R.string.tab_diffuser);
        addTab(properties.contains("timer_on_delay"), AlarmsLegacyFragment.class, R.string.tab_alarms);
        addTab(properties.contains("plug_mesh_schedule"), SchedulePlugFragment.class, R.string.schedule);
        // The light schedule is left out when plug_mesh_schedule is present, so only one schedule
        // tab is added.
        addTab(properties.contains("nightlight") && !properties.contains("plug_mesh_schedule"), ScheduleLightFragment.class, R.string.schedule);
        addTab(properties.contains("plug_schedule"), CalendarLegacyFragment.class, R.string.calendar);
        addTab(properties.contains("power_consumption"), ConsumptionLegacyFragment.class, R.string.tab_consumption);
        addTab(properties.contains("plidge_power_consumption"), PlidgeMainFragment.class, R.string.tab_consumption);
    }

    /**
     * shown false adds nothing; otherwise the class and title are appended together, keeping the
     * two lists aligned.
     */
    private void addTab(boolean shown, Class<? extends Fragment> tab, int title) {
        if (shown) {
            mTabs.add(tab);
            mTabTitles.add(title);
        }
    }

    /**
     * The device stored under this uuid (a plain device named name when it is not stored).
     */
    public Device findDevice(String uuid, String name) {
        // Selects rows whose uuid column matches the given uuid through a LIKE pattern.
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        Cursor cursor = mHelper.query("devices", new String[]{"friendlyName", "modelName"}, builder.getSelection(), builder.getSelectionArgs(), null);
        // Columns 0 and 1 follow the projection order, friendlyName then modelName, taken from the
        // first matching row. Without a row, the name argument is used and modelName stays null.
        Device device = cursor.moveToFirst() ? new Device(uuid, cursor.getString(0), cursor.getString(1)) : new Device(uuid, name, null);
        // The cursor is closed on both paths before returning.
        cursor.close();
        return device;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before connect means any callback raised by the connect call already reaches
        // this activity.
        for (DeviceController controller : mControllers) {
            controller.registerDeviceListener(this);
            // Controllers already connected or mid-connection are left alone, so resuming never
            // issues a second connect.
            if (!controller.isConnected() && !controller.isConnecting()) {
                controller.connect();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (DeviceController controller : mControllers) {
            // Listening stops on every pause. The disconnect is skipped when mDisconnectOnPause is
            // false, and the next onResume finds the controller still connected and leaves it as
            // is.
            controller.unregisterDeviceListener(this);
            if (mDisconnectOnPause) {
                controller.disconnect();
            }
        }
    }

    public ArrayList<DeviceController> getControllers() {
        return mControllers;
    }

    public Item getItem() {
        return mItem;
    }

    public String getItemDisplayName() {
        // Any item that is not a GroupItem is cast to DeviceItem.
        return mItem instanceof GroupItem ? ((GroupItem) mItem).displayName : ((DeviceItem) mItem).displayName;
    }

    public boolean isHideDiscoMode() {
        return mHideDiscoMode;
    }

    public void setDisconnectOnPause(boolean disconnectOnPause) {
        mDisconnectOnPause = disconnectOnPause;
    }

    /**
     * Adds the fragment to the list every controller callback is forwarded to; adding it twice
     * would deliver each callback to it twice.
     */
    public void onAttach(DeviceControlFragment fragment) {
        mFragments.add(fragment);
    }

    /**
     * ArrayList.remove drops only the first equal entry.
     */
    public void onDetach(DeviceControlFragment fragment) {
        mFragments.remove(fragment);
    }

    /**
     * The Bluefi device among the item's devices, which carries the mesh over Wi-Fi, or null.
     */
    public DeviceController getBluefiBridgeDeviceController() {
        // Returns the first BluefiController in mControllers order.
        for (DeviceController controller : mControllers) {
            if (controller instanceof BluefiController) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Precondition: the item includes a Bluefi device. The update is addressed to mMeshAddress,
     * which is the group's address or the single device's meshId.
     */
    public void handleMeshPropertyUpdateViaBluefiDevice(String property, Object... values) {
        ((BluefiController) getBluefiBridgeDeviceController()).handleMeshPropertyUpdateViaBluefiDevice(mMeshAddress, property, values);
    }

    /**
     * Shows a warning naming itemName; its one button only dismisses the dialog.
     */
    public void displayEnergyOverloadWarning(String itemName) {
        new AlertDialog.Builder(this).setTitle(R.string.warning)
                .setMessage(getString(R.string.energy_overload_warning, itemName))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Iterating a copy means a fragment that attaches or detaches while handling the callback
        // does not disturb the loop; the other callbacks below follow the same pattern.
        for (DeviceControlFragment fragment : new ArrayList<>(mFragments)) {
            fragment.onConnected(controller);
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
        for (DeviceControlFragment fragment : new ArrayList<>(mFragments)) {
            // The status varargs array is handed on unchanged and may be empty.
            fragment.onDisconnected(controller, status);
        }
    }

    @Override
    public void onChange(DeviceController controller, String name, Object... values) {
        for (DeviceControlFragment fragment : new ArrayList<>(mFragments)) {
            // The property name and its values are passed through as received, and each fragment
            // decides whether the change concerns it.
            fragment.onChange(controller, name, values);
        }
    }

    @Override
    public void onRead(DeviceController controller, String name, Object... values) {
        for (DeviceControlFragment fragment : new ArrayList<>(mFragments)) {
            fragment.onRead(controller, name, values);
        }
    }

    @Override
    public void onWrite(DeviceController controller, String name, Object... values) {
        for (DeviceControlFragment fragment : new ArrayList<>(mFragments)) {
            fragment.onWrite(controller, name, values);
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
        // MTU changes carry no controller, so fragments are not told which device's link changed.
        for (DeviceControlFragment fragment : new ArrayList<>(mFragments)) {
            fragment.onMtuChanged(mtu, status);
        }
    }
}
