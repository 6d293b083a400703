/*
 * Shows the Wi-Fi networks that a BluefiController reports for a device being installed, lets the
 * user pick one, and starts or resumes provisioning. onCreate begins an asynchronous fetch of the
 * phone's last known location, and onActivityCreated preselects the phone's current SSID in the
 * controller. loadWifiAvailable then starts provisioning the first time and only re-requests the
 * network list afterwards, because the first list update sets provisioningStarted. Controller
 * callbacks fill a list sorted by SSID, enable the host activity's Next button and show step
 * labels or errors. The chosen SSID is kept in the controller, not in the fragment.
 */
package com.melmelio.smart.control.installwizard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.WifiNetwork;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Each listener callback that touches views first posts its work to the UI thread with
 * runOnUiThread.
 */
public class WifiSelectionFragment extends Fragment implements WifiProvisioningListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static int LAYOUT_ID = R.layout.wizard_wifi_list;
    @BindView(R.id.wifis) public RecyclerView mRecyclerViewWifis;
    @BindView(R.id.loading_wifis_progress_bar) public ProgressBar mProgressBar;
    @BindView(R.id.step_label_text_view) public TextView stepLabelTextView;

    public BluefiController bluefiController;
    public DeviceWizardActivity mDeviceWizardActivity;
    public Button mNext;
    public Adapter mWifisAdapter;
    /**
     * Holds the phone's connected SSID with its first and last characters removed, and is used as
     * the initial selection.
     */
    public String currentWiFiSSID;
    /**
     * Becomes true on the first Wi-Fi list update and stays true, so later loadWifiAvailable calls
     * only ask for a fresh list.
     */
    public boolean provisioningStarted = false;

    public GoogleApiClient mGoogleApiClient;
    public Location mLocation;

    /**
     * These stay null when location permission is missing or no last location exists, and are
     * passed to provisioning as they are.
     */
    public Double latitude, longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity)getActivity();

        // Building the GoogleApi client
        mGoogleApiClient = new GoogleApiClient.Builder(mDeviceWizardActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                }).build();

        // The connection is asynchronous, so latitude and longitude may still be null if
        // provisioning starts before onConnected runs.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Nothing in this class requests the permission; without it the method returns and the
        // coordinates stay null.
        if (ContextCompat.checkSelfPermission(
                mDeviceWizardActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        // A single last-known fix is read; no location updates are requested here, so
        // onLocationChanged gets nothing from this code.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            latitude = mLocation.getLatitude();
            longitude = mLocation.getLongitude();
        } else {
            Log.e(WifiSelectionFragment.class.getName(), "LocationServices location not found");
        }
    }
    @Override
    public void onConnectionSuspended(int i) {

    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Next lives in the host activity and stays disabled until a row is selected or the
        // access-point scan stops.
        mNext = (Button)mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setEnabled(false);
        stepLabelTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the connect call in onCreate.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the activity's controller is not a
        // BluefiController.
        bluefiController = (BluefiController) ((DeviceWizardActivity)getActivity()).getController();

        mWifisAdapter = new Adapter(this.getActivity());
        mRecyclerViewWifis.setHasFixedSize(true);
        mRecyclerViewWifis.setNestedScrollingEnabled(false);
        mRecyclerViewWifis.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewWifis.setAdapter(mWifisAdapter);

        final WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Any SSID of two or more characters loses its first and last characters whether or not
        // they are quotes, so "<unknown ssid>" becomes "unknown ssid"; shorter strings are left as
        // they are.
        currentWiFiSSID = wifiInfo.getSSID(); // Strip the enclosing double quotes
        if (1<currentWiFiSSID.length()) {
            currentWiFiSSID = currentWiFiSSID.substring(1,currentWiFiSSID.length()-1);
        }
        // Preselecting here lets onBindViewHolder highlight the matching row and enable Next when
        // that network appears.
        bluefiController.setSelectedWifiNetworkSSID(currentWiFiSSID);
    }

/*
 * WifiProvisioningListener interface implementation
 */

    @Override
    public void discoveryStarted() {}
    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS reason, String extraInfo) {}

    @Override
    public void onWifiListUpdated() {
        provisioningStarted = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                // All networks are re-added on every update; duplicates collapse by SSID in the
                // sorted list, and networks missing from a later map are never removed.
                final ConcurrentHashMap<String, WifiNetwork> wifiAccessPointMap = bluefiController.getWifiAccessPointMap();
                if (wifiAccessPointMap != null) {
                    for (WifiNetwork network : wifiAccessPointMap.values()) {
                        mWifisAdapter.addOrUpdate(network);
                    }
                }
            }
        });
    }

    @Override
    public void onWifiNetworkInfosRequested() {}
    @Override
    public void onStopScanningWifiAPS() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNext.setEnabled(true);
                // When a password was already entered, the wizard goes straight on to connect
                // without waiting for Next.
                if (mDeviceWizardActivity.pwdEntered())
                    mDeviceWizardActivity.connectToWifiNetwork();
            }
        });
    }

    @Override
    public void onConnectionToWifiNetwork(String SSID, String password) {}

    @Override
    public void initRescueMode(String message, String title) {}

    @Override
    public void onDeviceReachable() {}

    @Override
    public void onCurrentStepUpdate(final int stepNumber) {
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The step number maps to a string resource id; a step missing from the map
                    // makes get return null and intValue throw.
                    int idStepLabel = ESPTouchFinder.getProvisioningStepLabelMap().get(stepNumber).intValue();
                    String stepLabelString = getString(idStepLabel);
                    stepLabelTextView.setText(stepLabelString);
                }
            });
        }
    }

    @Override
    public void onWifiProvisioningError(String errorMsg) {
        final String errorMessage = errorMsg;
        Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the error in several places at once: it disables Next, hides the
                    // spinner, turns the step label the error color, hands the message to the
                    // activity and shows a toast.
                    android.util.Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMessage);
                    mNext.setEnabled(false);
                    mProgressBar.setVisibility(View.GONE);
                    stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                    stepLabelTextView.setText(errorMessage);
                    mDeviceWizardActivity.handleSetupError(errorMessage);
                    Toast.makeText(mDeviceWizardActivity, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public CheckBox checkBox;
        public TextView textDevices;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            this.textDevices = (TextView) itemView.findViewById(R.id.text_devices);
        }
    }

    /**
     * Tracks the selection through oldItemView, the highlighted row, and mPosition; the selected
     * SSID itself is stored in the controller.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        public LayoutInflater mInflater;
        public SortedList<WifiNetwork> mItems;
        public int mPosition;
        public View oldItemView;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // The callbacks forward SortedList changes to RecyclerView notifications, and
            // String.compareTo orders SSIDs case-sensitively, so "Zeta" sorts before "alpha"; 10
            // is the initial capacity.
            mItems = new SortedList<>(WifiNetwork.class, new SortedList.Callback<WifiNetwork>() {
                @Override
                public int compare(WifiNetwork a, WifiNetwork b) {
                    return a.getSSID().compareTo(b.getSSID());
                }
                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }
                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }
                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }
                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }
                // Both identity and content compare only the SSID, so re-adding a network with the
                // same SSID replaces the stored item without an onChanged notification.
                @Override
                public boolean areContentsTheSame(WifiNetwork oldItem, WifiNetwork newItem) {
                    return oldItem.getSSID().equals(newItem.getSSID());
                }
                @Override
                public boolean areItemsTheSame(WifiNetwork item1, WifiNetwork item2) {
                    return item1.getSSID().equals(item2.getSSID());
                }
            }, 10);

            // -1 means no row has been clicked yet.
            mPosition = -1;
        }

        public void add(WifiNetwork profileBox) {
            mItems.add(profileBox);
            notifyDataSetChanged();
        }

        /**
         * SortedList.add replaces an item whose SSID compares equal instead of inserting a second
         * row, and the full notify then redraws every row.
         */
        public void addOrUpdate(WifiNetwork wifiNetwork) {
            mItems.add(wifiNetwork);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public WifiNetwork getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void setPosition(int i) {
            mPosition = i;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Non-recyclable holders keep one row's highlight and click listener from being reused
            // for another network.
            holder.setIsRecyclable(false);
            final WifiNetwork item = mItems.get(position);
            // Called for each bind, so the row matching the selected SSID is highlighted again and
            // oldItemView points at it.
            if (bluefiController.getSelectedWifiNetworkSSID() != null && bluefiController.getSelectedWifiNetworkSSID().equals(item.SSID)) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.accent));
                oldItemView = holder.itemView;
                mNext.setEnabled(true);
            }

            // Builds a drawable name such as "wifi_lock_3": "wifi", then "_lock" for secured
            // networks, then a bar suffix from "_0" to "_4".
            String imageSrc = "wifi";
            if (!item.isOpen()) {
                imageSrc = imageSrc + "_lock";
            }

            // Map RSSI (dBm) to a 0..100 signal level
            int progress = (item.getRSSI() + 100) * 2;
            // Worked values: -55 dBm gives (45)*2 = 90, so "_4"; -75 gives 50, so "_2"; -100 or
            // lower clamps to 0 and -50 or higher clamps to 100.
            if (0 > progress) {
                progress = 0;
            } else if (100 < progress) {
                progress = 100;
            }
            if (progress >= 80) {
                imageSrc = imageSrc + "_4";
            } else if (progress >= 60) {
                imageSrc = imageSrc + "_3";
            } else if (progress >= 40) {
                imageSrc = imageSrc + "_2";
            } else if (progress >= 20) {
                imageSrc = imageSrc + "_1";
            } else {
                imageSrc = imageSrc + "_0";
            }
            // getIdentifier returns 0 when no drawable has that name.
            int idResource = getContext().getResources().getIdentifier(imageSrc, "drawable", getContext().getPackageName());
            holder.imageView.setImageResource(idResource);
            holder.textView.setText(item.SSID);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the previous highlight before marking the clicked row, so at most one
                    // row carries the accent color.
                    if (null != oldItemView) {
                        oldItemView.setBackgroundColor(getOuterFragment().getResources().getColor(R.color.window_background));
                    }
                    bluefiController.setSelectedWifiNetworkSSID(item.SSID);
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.accent));
                    oldItemView = holder.itemView;
                    mPosition = holder.getAdapterPosition();
                    mNext.setEnabled(true);
                }
            });

            holder.checkBox.setVisibility(View.GONE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View convertView = mInflater.inflate(R.layout.list_item_wifi, parent, false);
            return new ViewHolder(convertView);
        }

        final WifiSelectionFragment getOuterFragment() {
            return WifiSelectionFragment.this;
        }
    }

    /**
     * Reads the mesh password, name and long-term key from preferences (null when absent), plus
     * room, email and server URL from the wizard values. It converts the room to an address and
     * passes everything, including possibly null coordinates, to startBLEProvisioning with this
     * fragment as listener.
     */
    private void startProvisioning() {
        final SharedPreferences prefs = mDeviceWizardActivity.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        final String password = prefs.getString("mesh_password", null);
        final String name = prefs.getString("mesh_name", null);
        final String ltk = prefs.getString("long_term_key", null);
        final String cloudHostUri = mDeviceWizardActivity.getResources().getString(R.string.cloud_account_type);

        final ContentValues values = mDeviceWizardActivity.getValues();
        final String room = values.getAsString("room");
        final int roomRes = RoomUtils.getRoomAddress(mDeviceWizardActivity, room);
        final String installerEmail = (String) values.get("address");
        final String cloudServerUrl = (String)values.get("version");
        bluefiController.startBLEProvisioning(
                this, bluefiController.getDevice(),
                password, name, ltk, cloudHostUri, String.valueOf(roomRes),
                installerEmail, latitude, longitude, cloudServerUrl);
    }

    /**
     * Picks one of three paths: if a list already arrived, it re-requests networks and keeps
     * requesting; for reprovisioning, it starts BLE reprovisioning with the coordinates; otherwise
     * it starts full provisioning.
     */
    public void loadWifiAvailable() {
        // With no rows yet there is nothing to select, so Next is disabled until a list arrives.
        if (mWifisAdapter.getItemCount() == 0) {
            mNext.setEnabled(false);
        }
        if (provisioningStarted) {
            bluefiController.setDoKeepRequestingWifiList(true);
            bluefiController.requestWifiList();
        } else if (mDeviceWizardActivity.isReprovisioning()) {
            bluefiController.startBLEReprovisioning(this, bluefiController.getDevice(), latitude, longitude);
        } else {
            startProvisioning();
        }
    }
}
