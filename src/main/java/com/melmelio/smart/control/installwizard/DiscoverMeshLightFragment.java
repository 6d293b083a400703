/*
 * Lists nearby lights found by the BLE scanner that are not yet stored locally and that advertise
 * the name tied to the controller being set up, and lets the user pick one. onViewCreated builds
 * the list, adapter, scanner and database helper. onResume clears the list, registers for scan
 * results and restarts the scan, and onPause unregisters. Each onScan result is checked against
 * the devices table, the current list and the controller's advertised name before it is added.
 * Tapping a row starts DeviceWizardActivity with the chosen light and the controller. A static
 * flag shared by all instances switches the empty-list text once a light has been added.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

public class DiscoverMeshLightFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener {
    /**
     * Cached in onCreate; onItemClick uses it as the Intent context and as the source of the
     * controller device.
     */
    public DeviceWizardActivity mDeviceWizardActivity;
    /**
     * Process-wide scanner from getInstance; this fragment listens only between onResume and
     * onPause.
     */
    public DeviceScanner mScanner;
    public Adapter mAdapter;
    public TextView mEmptyTextView;
    public TextView mNextStepView;
    /**
     * Shared helper from getInstance, closed in onDestroy.
     */
    public DatabaseHelper mHelper;
    /**
     * Taken from the activity's layout; it may be null, which refreshNextButton checks.
     */
    public Button mNext;

    public static int LAYOUT_ID = R.layout.activity_device_mesh_discovery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            // The null check covers a fragment destroyed before onViewCreated assigned the helper.
            mHelper.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Device device = mAdapter.getItem(position);


        // Starts DeviceWizardActivity again rather than switching fragments in the current one.
        Intent intent = new Intent(mDeviceWizardActivity, DeviceWizardActivity.class);
        // The chosen light travels under the key "device".
        intent.putExtra("device", device);

        // The controller is passed along so the next wizard step still has the device the light is
        // tied to.
        intent.putExtra(DeviceWizardActivity.EXTRA_REMOTE_DEVICE, mDeviceWizardActivity.getDevice());

        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scan callbacks while hidden; onResume re-registers, so onScan only runs while this
        // fragment is resumed.
        mScanner.unregisterOnScanListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is emptied on every resume, so rows come back only as the scan reports them
        // again.
        mAdapter.clear();
        mEmptyTextView.setGravity(Gravity.CENTER);
        mNextStepView.setGravity(Gravity.CENTER);
        mScanner.registerOnScanListener(this);
        // mLightAdded is static; onViewCreated resets it, so the "no more" text and the activity
        // update happen only if setLightAdded(true) ran in between.
        if (mLightAdded) {
            mEmptyTextView.setText(R.string.wizard_no_more_discovered_mesh_bulb);
            ((DeviceWizardActivity)getActivity()).setLightAdded(mLightAdded);
        } else {
            mEmptyTextView.setText(R.string.wizard_no_discovered_mesh_bulb);
        }
        mNextStepView.setText(R.string.wizard_next_step);
        // The shared next button is touched only when this fragment is the wizard's current page.
        if (mDeviceWizardActivity.getCurrentFragment() instanceof DiscoverMeshLightFragment) {
            refreshNextButton();
        }
        // Restarted after the listener is registered, so results of the new scan reach onScan.
        mScanner.restartBLEScan();
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        SelectionBuilder builder;
        builder = new SelectionBuilder();
        builder.where("uuid LIKE ?", device.uuid);
        // An empty projection is passed because only the row count of the result is read.
        Cursor cursor = mHelper.query("devices", new String[0],
                builder.getSelection(), builder.getSelectionArgs(), null);
        // Three conditions: no stored row with this uuid, not already in the list (getPosition
        // compares with equals) and not a switch. For example, a light already saved is skipped
        // even if it advertises the right name.
        if (cursor.getCount() == 0 && mAdapter.getPosition(device) == -1 && !DeviceUtils.isSwitch(device)) {
            // Only list unknown lights advertising the name tied to the current controller
            Device remoteDevice = mDeviceWizardActivity.getDevice();
            // Lights are added only when the controller itself is a switch; otherwise every scan
            // result is ignored.
            if (DeviceUtils.isSwitch(remoteDevice)) {
                String controllerHexFriendlyName = DeviceUtils.getAdvertiseNameForController(remoteDevice);
                // The advertised name must equal the controller's derived name exactly, and a scan
                // record must be present.
                if (device.friendlyName.equals(controllerHexFriendlyName) && device.scanRecord != null) {
                    mAdapter.add(device.clone());
                    if (mDeviceWizardActivity.getCurrentFragment() instanceof DiscoverMeshLightFragment) {
                        refreshNextButton();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // Closed on every path, including when the device is skipped.
        cursor.close();
    }

    /**
     * Scan start and finish need no handling here; only individual results matter.
     */
    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is filled with the commercial name of the controller device.
        Device device = ((DeviceWizardActivity) getActivity()).getDevice();
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.wizard_rcu_import_lights,
                com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device)));
        // Created here rather than in onCreate; onResume runs after this and depends on the
        // adapter, scanner and views being set.
        mAdapter = new Adapter(mDeviceWizardActivity);
        mScanner = DeviceScanner.getInstance();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty);
        mNextStepView = (TextView) view.findViewById(R.id.next_step);
        // The empty view replaces the list whenever the adapter has no items.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Debug builds only: a long press shows the hardware address, plus the friendly name for
        // mesh devices, or "null".
        if (BuildConfig.DEBUG_MODE) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Device device = mAdapter.getItem(position);
                    Toast.makeText(mDeviceWizardActivity, device != null ? device.hardwareAddress
                                    + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName : "") : "null",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
        // Reset every time the view is built.
        mLightAdded = false;
    }

    /**
     * Static, so it is shared by every instance and outlives a single fragment.
     */
    public static boolean mLightAdded;

    public static void setLightAdded(boolean mLightAdded) {
        DiscoverMeshLightFragment.mLightAdded = mLightAdded;
    }

    /**
     * Rule as coded: the button is disabled when the adapter has items and enabled when it is
     * empty or null; for example, once one light is listed, next is disabled.
     */
    public void refreshNextButton() {
        if (mNext != null) {
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mNext.setEnabled(false);
            } else {
                mNext.setEnabled(true);
            }
        } else {
            // A missing button is logged instead of thrown.
            Log.e(DiscoverMeshLightFragment.class.getName(), "refreshNextButton() mNext button is null");
        }
    }

    /**
     * Passes resource 0 to ArrayAdapter because getView inflates its own row layout.
     */
    private static class Adapter extends ArrayAdapter<Device> {

        public LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated and given a ViewHolder in their tag; recycled rows reuse that
            // holder, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Device device = getItem(position);
            // Uses the app's DeviceUtils for icon and names, not the core DeviceUtils imported at
            // the top of the file.
            viewHolder.icon.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getIcon(device));
            viewHolder.friendlyNameTV.setText(com.melmelio.smart.control.util.DeviceUtils.getFriendlyName(device));
            viewHolder.modelNameTV.setText(com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));
            return convertView;
        }

        @Override
        public void add(Device device) {
            // Plain pass-through to ArrayAdapter.add.
            super.add(device);
        }

        private static class ViewHolder {
            public ImageView icon;
            public TextView modelNameTV;
            public TextView friendlyNameTV;

            public ViewHolder(View v) {
                icon = (ImageView) v.findViewById(R.id.icon);
                friendlyNameTV = (TextView) v.findViewById(R.id.friendly_name);
                modelNameTV = (TextView) v.findViewById(R.id.model_name);
            }
        }
    }
}
