/*
 * Lists a sensor's history fetched from the cloud and shows its current state, driven by
 * HistoryActivity. loadHistory builds deviceID by prefixing the uuid and calls
 * displayHistoryItems. That asks the Gateware manager for the "list" history, turns each array
 * entry into an ActionHistory with a date and a state label, and passes the result to the
 * RecyclerView adapter on the UI thread. displayCurrentState reads the host activity's
 * currentDevice, sets deviceID and sensorDescriptor, and on the main looper asks the device's
 * BluefiController for its sensor state. The historyLoading flag makes a load that starts while
 * another is running return without doing anything; it is cleared when a load ends and on each
 * pause and resume.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.ActionHistory;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment
{
    public static int LAYOUT_ID = R.layout.fragment_history;
    /**
     * Arguments key read in onCreateView; when the fragment comes from a layout there are no
     * arguments, and deviceID is set later by loadHistory or displayCurrentState.
     */
    public static String DEVICE_UUID_PARAM = "deviceUUID";

    /**
     * Filled by ButterKnife in onCreateView and set back to null by the generated unbinder.
     */
    @BindView(R.id.current_state) public TextView currentStateTextView;
    @BindView(R.id.items_list) public RecyclerView mRecyclerView;
    @BindView(R.id.refresh_layout) public SwipeRefreshLayout refreshLayout;
    @BindView(R.id.loading_icon) public ProgressBar loadingIcon;
    @BindView(R.id.empty_list_layout) public LinearLayout emptyListLayout;

    public Adapter mAdapter;
    /**
     * Working list filled by the history callback; it is cleared at the start of each load and
     * copied into the adapter on the UI thread.
     */
    public ArrayList<ActionHistory> historyItems = new ArrayList<>();

    /**
     * The uuid with a fixed prefix, in the form the Gateware loadHistory call takes.
     */
    public String deviceID;
    /**
     * Turns a boolean state into a display label. If it is still null when history arrives, the
     * shape of the first entry picks the sensor type.
     */
    public Sensor sensorDescriptor;

    // /!\ WARNING /!\
    // This flag must be false onResume() and onPause() calls
    public boolean historyLoading = false;

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView dateView;
        public TextView valueView;

        public ViewHolder(View itemView)
        {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.action_history_date);
            valueView = (TextView) itemView.findViewById(R.id.action_history_value);
        }
    }

    /**
     * Keeps its own copy of the entries, separate from historyItems, so the list shown only
     * changes on the UI thread.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder>
    {
        public ArrayList<ActionHistory> mItems;
        public LayoutInflater mInflater;

        public Adapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<ActionHistory>();
        }

        public void add(ActionHistory item)
        {
            mItems.add(item);
            // Every single add fires a full refresh of the list.
            notifyDataSetChanged();
        }

        public void clear()
        {
            mItems.clear();
            notifyDataSetChanged();
        }

        public ActionHistory getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public int getItemCount()
        {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            final ActionHistory history = mItems.get(position);

            // A null entry leaves the holder's views showing whatever they held before.
            if (history == null)
            {
                return;
            }

            String date = DateUtils.dayNameAndMonthHourFormat.format(history.getDate());
            holder.dateView.setText(date);
            holder.valueView.setText(history.getValue());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = mInflater.inflate(R.layout.list_item_history, parent, false);
            return new ViewHolder(v);
        }
    }

    /**
     * Runs one cloud history request and shows its result. The request's callbacks fill
     * historyItems and then post the list update to the host activity's UI thread.
     */
    private void displayHistoryItems()
    {
        if (historyLoading)
        {
            return;
        }

        // Set before the request is sent, so a call made before a callback arrives returns at the
        // check above.
        historyLoading = true;
        historyItems.clear();

        // Load history from cloud
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadHistory(deviceID, "list", new GWListener()
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                try
                {
                    // The response must carry an "array_response" array; without it the
                    // JSONException skips every entry.
                    JSONArray dataArray = json.getJSONArray("array_response");

                    for (int i=0; i<dataArray.length(); i++)
                    {
                        JSONObject dataObj = dataArray.getJSONObject(i);

                        // Date
                        String dateStr = dataObj.optString("date");
                        // Dates must match DateUtils.dayTimeTimeZoneFormat. A ParseException ends
                        // the loop at that entry, and the entries before it are still shown.
                        Date date = DateUtils.dayTimeTimeZoneFormat.parse(dateStr);

                        // Value
                        JSONObject stateObject = dataObj.getJSONObject("state");
                        // Only the first element of "links" is read.
                        JSONObject linksObject = stateObject.getJSONArray("links").getJSONObject(0);

                        // An entry with "openState" is true only for the exact string "Open".
                        // Otherwise the boolean "value" is used, and optBoolean gives false when
                        // it is missing.
                        boolean value = false;
                        if (linksObject.has("openState"))
                        {
                            // SmartSensor D
                            value = linksObject.optString("openState").equals("Open");
                        }
                        else
                        {
                            // SmartSensor M
                            value = linksObject.optBoolean("value");
                        }

                        // Determine if we are working with a SSns-D or SSns-M
                        if (sensorDescriptor == null)
                        {
                            // Picked from the first entry only and then reused for every later
                            // entry, and for later loads while the field stays set.
                            if (linksObject.has("openState"))
                            {
                                // SmartSensor D
                                sensorDescriptor = (Sensor)DeviceDescriptor.getDeviceDescriptor("SSns-D");
                            }
                            else
                            {
                                // SmartSensor M
                                sensorDescriptor = (Sensor)DeviceDescriptor.getDeviceDescriptor("SSns-M");
                            }
                        }

                        String label = sensorDescriptor.getLabelForState(value);

                        // New item
                        ActionHistory item = new ActionHistory(date, label);
                        historyItems.add(item);
                    }
                }
                catch (JSONException e)
                {
                    // Either failure stops parsing at the bad entry, but the UI update below still
                    // runs with the items gathered so far.
                    e.printStackTrace();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // getActivity() is null once the fragment is detached; then only the flag is reset
                // and no view is touched.
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Hide spinner
                            loadingIcon.setVisibility(View.GONE);

                            // Refresh list
                            mAdapter.clear();
                            // Copies the finished list into the adapter; each add already
                            // refreshes the view.
                            for (ActionHistory item : historyItems)
                            {
                                mAdapter.add(item);
                            }
                            mAdapter.notifyDataSetChanged();

                            // Zero items shows the empty-list layout; for example, an empty
                            // "array_response" hides the spinner and shows it.
                            if (mAdapter.getItemCount() > 0)
                            {
                                emptyListLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                emptyListLayout.setVisibility(View.VISIBLE);
                            }

                            // Cleared only after the list is shown, so no new load can clear
                            // historyItems while it is being copied.
                            historyLoading = false;
                        }
                    });
                }
                else
                {
                    historyLoading = false;
                }
            }

            @Override
            public void onError(int errorCode, final String errorMsg)
            {
                Log.e(getClass().getName(), "loadAndDisplayItems() onError() : historyLoading = " + historyLoading);

                // On error the flag is cleared at once, before the toast is posted.
                historyLoading = false;

                // Runs on UI thread to display an error message
                final Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The list already shown is left as it was; only the message and the
                            // hidden spinner change.
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();

                            // Hide spinner
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    private void updateCurrentState(String value)
    {
        currentStateTextView.setText(value);
    }

    public void clearCurrentState()
    {
        currentStateTextView.setText("");
    }

    /**
     * Requires a HistoryActivity host, because it casts getActivity() to read currentDevice.
     */
    public void displayCurrentState()
    {
        final Device device = ((HistoryActivity)getActivity()).currentDevice;

        if (device == null)
        {
            Log.e(HistoryFragment.class.getName(), "displayCurrentState() currentDevice is null => Cannot display current state");
            return;
        }

        // Also sets the id and the descriptor that later history loads use.
        deviceID = "L4HSensor_" + device.uuid;
        sensorDescriptor = (Sensor)device.getDeviceDescriptor();

        // update UI in UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the main thread. The controller is found by using the Device object as
                // the map key, so a device from a broadcast or the Intent must match the key that
                // DeviceManager holds.
                BluefiController controller = (BluefiController)DeviceManager.getInstance().getScannedDeviceToControllerMap().get(device);

                if (controller != null)
                {
                    Boolean returnedState = controller.getSensorState();

                    // An unknown state empties the text instead of keeping an older label.
                    if (returnedState != null)
                    {
                        String value = ((Sensor)device.getDeviceDescriptor()).getLabelForState(returnedState);
                        updateCurrentState(value);
                    }
                    else
                    {
                        clearCurrentState();
                    }
                }
                else
                {
                    // With no controller, the state text keeps its previous value; the miss is
                    // only logged and reported to Crashlytics.
                    android.util.Log.e(getClass().getName(), "displayCurrentState() controller is null for device " + deviceID);
                    Crashlytics.log(android.util.Log.ERROR, getClass().getName() + "displayCurrentState()", "controller is null for device " + deviceID);
                    Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_CONTROLLER_NULL"));
                }
            }
        });
    }

    /**
     * Resets deviceID from the uuid before loading, so it overrides any value set from arguments.
     */
    public void loadHistory(String deviceUUID)
    {
        deviceID = "L4HSensor_" + deviceUUID;
        displayHistoryItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayoutManager mLayoutManager;

        View rootView = inflater.inflate(LAYOUT_ID, container,
                false);
        ButterKnife.bind(this, rootView);

        Bundle args = getArguments();
        if (args != null)
        {
            // A missing DEVICE_UUID_PARAM still yields the prefix followed by "null".
            deviceID = "L4HSensor_" + args.getString(DEVICE_UUID_PARAM);
        }

        mAdapter = new Adapter(getActivity());

        // This manager only supplies the divider orientation; it is replaced by a one-column
        // GridLayoutManager a few lines below.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), mLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);

        // The swipe-to-refresh gesture is turned off; loads come only from loadHistory.
        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Also stops a load cut short by the pause from blocking later loads.
        historyLoading = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        historyLoading = false;
    }
}
