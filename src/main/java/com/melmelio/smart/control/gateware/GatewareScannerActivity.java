/*
 * Shows the bridges found by the gateware scanner that are not stored yet, and opens the bridge
 * wizard for the one the user taps. Rows come from the scanner's converted device list on each
 * resume and from onScan as results arrive. Both paths go through addInAdapter, which keeps only
 * legacy bridge devices that are absent from the database and whose model name is not the excluded
 * one. An adapter observer, registered in onResume and removed in onPause, hides the empty view on
 * inserts and shows it again once removals leave the list empty.
 */
package com.melmelio.smart.control.gateware;

import app.feature.CommonHelper;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;

public class GatewareScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, View.OnClickListener,
        View.OnLongClickListener {

    public static final String[] SCANNERS = new String[]{"GATEWARE_SCANNER"};

    /**
     * Shared scanner instance, taken when the activity object is created.
     */
    public DeviceScanner mDeviceScanner = DeviceScanner.getInstance();
    public DeviceScannerAdapter mAdapter;
    public RecyclerView mRecyclerView;
    public LinearLayout mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Toolbar
         */
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        // Shown from the start; the observer hides it on the first insert.
        mEmptyView.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every card gets the same margin on all four sides; the dimension is read again
                // for each item offset.
                int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the load so the inserts the load makes reach the observer and hide the
        // empty view.
        mAdapter.registerAdapterDataObserver(mObserver);
        loadExistingGatewareDevice();
    }

    @Override
    public void onPause() {
        super.onPause();

        mAdapter.unregisterAdapterDataObserver(mObserver);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_gateware_scanner);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onClick(View view) {
        // finish() only marks this screen to close; the rest of the method still runs, and the
        // wizard gets the tapped device without press_link.
        finish();

        DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
        Device device = holder.device;
        Intent activityIntent = new Intent(this, BridgeWizardActivity.class);
        activityIntent.putExtra("device", device);
        startActivity(activityIntent);
    }

    @Override
    public boolean onLongClick(View view) {
        // Debug builds show the hardware address, with the friendly name on a second line for mesh
        // devices, and consume the press; other builds leave it unconsumed.
        if (BuildConfig.DEBUG_MODE) {
            DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
            Device device = holder.device;
            String label = device.hardwareAddress;
            if (DeviceUtils.isMeshDevice(device)) {
                label += CommonHelper.startBuilder("\n")
                        .append(device.friendlyName)
                        .toString();
            }
            Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    private void loadExistingGatewareDevice() {
        for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
            addInAdapter(device);
        }
    }

    private void addInAdapter(Device device) {
        // The database is checked before the excluded model name, which is compared by exact,
        // case-sensitive equals.
        if (DeviceUtils.isLegacyBridgeDevice(device)
                && DevicesDbHelper.isDeviceExist(mHelper, device) == false
                && device.modelName.equals("LightifyBridge") == false
                ) {
            mAdapter.add(device);
        }
    }

    public RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Visibility changes are posted with runOnUiThread, so they run on the UI thread
            // whatever thread changed the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Only a removal that leaves zero rows brings the empty view back.
            if (mAdapter.getItemCount() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    public void onScan(DeviceScanner deviceScanner, Device device) {
        Log.e(this, device.friendlyName);
        // Live results pass through the same filter as the rows loaded on resume.
        addInAdapter(device);
    }

    @Override
    public void onScanStarted(DeviceScanner deviceScanner) {

    }

    @Override
    public void onScanFinished(DeviceScanner deviceScanner) {

    }
}
