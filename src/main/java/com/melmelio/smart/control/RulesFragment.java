/*
 * Shows automation rules fetched through GatewareManager as rows, each with a name and an on/off
 * switch. loadRules stores the device filter and, when a manager is present and the cloud is
 * connected, requests the rules. The success callback refills the RuleManager singleton from the
 * JSON, then rebuilds the adapter on the UI thread with the same device filter. onCreateView fills
 * sensorImageMap from the devices table, and the success callback attaches those images to the
 * rules. Each switch click sends setEnableRule and reverts the switch if the request fails.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Rule;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.rules.RuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesFragment extends Fragment {

    @BindView(R.id.items_list)
    public RecyclerView mRecyclerView;

    @BindView(R.id.refresh_layout)
    public SwipeRefreshLayout refreshLayout;

    @BindView(R.id.loading_icon)
    public ProgressBar loadingIcon;

    @BindView(R.id.empty_list_layout)
    public LinearLayout emptyListLayout;

    public Adapter mAdapter;
    public DatabaseHelper mHelper;

    /**
     * Null means rules of all devices. It is set from the fragment arguments in onCreateView and
     * overwritten by every loadRules call.
     */
    public String deviceUUID;
    public String L4HDeviceType;
    public GatewareManager gatewareManager;
    /**
     * Maps a device uuid to its stored image. It is refilled in onCreateView and read while rules
     * are parsed, so rules parsed before the view exists get no image.
     */
    public HashMap<String, String> sensorImageMap = new HashMap<>();

    public static int LAYOUT_ID = R.layout.fragment_rules;
    public static String DEVICE_UUID_PARAM = "deviceUUID";

    /**
     * Both filter values are stored before the checks. If the manager is missing or the cloud is
     * not connected, the call only logs, nothing is requested and the loading icon stays visible.
     */
    public void loadRules(String deviceUUID, String deviceType) {

        this.deviceUUID = deviceUUID;
        this.L4HDeviceType = deviceType;

        if(gatewareManager == null){
            Log.e(RulesFragment.class.getName(), "loadRules() gatewareManager is null ");
            return;
        }

        if (gatewareManager.isL4HCloudConnected()) {
            loadAndDisplayRules();
        } else {
            Log.e(RulesFragment.class.getName(), "loadRules() User not connected to L4HCloud");
        }
    }

    private void loadAndDisplayRules() {

        StringBuilder builder = new StringBuilder();
        // Builds a single query value: for example, type "T", uuid "U1" and language "en" give
        // "deviceID=T_U1,lang=en". Null values are appended as the text "null".
        builder.append("deviceID=").append(L4HDeviceType).append("_").append(this.deviceUUID).append(",");
        builder.append("lang=").append(Locale.getDefault().getLanguage());

        String filterAsQueryParam = builder.toString();

        gatewareManager.loadRules(filterAsQueryParam, new GWListener() {
            @Override
            public void onSuccess(final JSONObject response) {

                // The singleton is cleared before parsing, so rules from an earlier load are
                // dropped. Rules parsed before a JSONException are kept.
                RuleManager.getInstance().clear();

                try {
                    final JSONArray rules = response.getJSONArray("array_response");
                    for (int i = 0; i < rules.length(); i++) {

                        JSONObject jsonRule = rules.getJSONObject(i);

                        String triggers = jsonRule.optString("triggers");

                        // Keeps the text after the first underscore, so "T_U1" gives "U1". With no
                        // underscore, indexOf returns -1, giving index 0 and the whole string.
                        String deviceUUIDFromTrigger = triggers.substring(triggers.indexOf("_") + 1);

                        // a null deviceUUID means rules of all devices are shown
                        if (RulesFragment.this.deviceUUID == null || RulesFragment.this.deviceUUID.equals(deviceUUIDFromTrigger)) {

                            String ruleID = jsonRule.optString("id");
                            // The name is an object keyed by language. The first key returned by
                            // keys() is used, whatever the device locale is.
                            JSONObject jsonObject = jsonRule.optJSONObject("name");

                            String lang = (String) jsonObject.keys().next();
                            String ruleName = jsonObject.optString(lang);
                            boolean isActive = jsonRule.optBoolean("active");

                            Rule rule = new Rule(ruleID, ruleName, isActive);
                            rule.setDeviceUUID(deviceUUIDFromTrigger);
                            rule.addTrigger(deviceUUIDFromTrigger);

                            // A device with no entry, or with a null image, leaves the rule's
                            // image unset.
                            String imgUri = sensorImageMap.get(deviceUUIDFromTrigger);
                            if (imgUri != null) {
                                rule.setImageUri(imgUri);
                            }
                            RuleManager.getInstance().putRule(rule);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getActivity() is null once the fragment is detached, and then the list is not
                // touched.
                Activity activity = RulesFragment.this.getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIcon.setVisibility(View.GONE);
                            mAdapter.clear();

                            // The filter is applied again over everything in RuleManager, so only
                            // rules for the current device, or all rules when the uuid is null,
                            // reach the adapter. The row order follows the map's iteration order.
                            for (Rule rule : RuleManager.getInstance().getRulesMap().values()) {
                                String deviceUUID = RulesFragment.this.deviceUUID;
                                if (deviceUUID == null) {
                                    mAdapter.add(rule);
                                } else if (deviceUUID.equals(rule.getDeviceUUID())) {
                                    mAdapter.add(rule);
                                }
                            }

                            // add already notifies after each rule. This call also covers the case
                            // where no rule was added after clear.
                            mAdapter.notifyDataSetChanged();

                            if (mAdapter.getItemCount() > 0) {
                                emptyListLayout.setVisibility(View.GONE);
                            } else {
                                emptyListLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                }

            }

            // On failure the message is shown as a toast and the loading icon is hidden. The list
            // keeps what it showed before.
            @Override
            public void onError(int code, final String errorMessage) {

                // getClass() here is the anonymous listener class, so this log tag differs from
                // the tags used in loadRules.
                Log.e(getClass().getName(), "loadAndDisplayRules () error : " + errorMessage);

                final Activity activity = RulesFragment.this.getActivity();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        // The manager is read once, at creation. loadRules checks it for null before any use.
        gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LAYOUT_ID, container, false);

        // Butterknife injection
        ButterKnife.bind(this, view);

        Bundle bundle = getArguments();

        // An argument uuid narrows both the image lookup below and the rules later shown, until
        // loadRules replaces it.
        if (bundle != null) {
            deviceUUID = bundle.getString(DEVICE_UUID_PARAM);
        }

        mAdapter = new Adapter(getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);

        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);

        sensorImageMap.clear();
        // get all SensorDevices and store their images in the map
        String where = "modelName LIKE ?";
        // By default, every device whose modelName starts with Sensor.MODEL_NAME_PREFIX. SQLite's
        // LIKE ignores ASCII case in this match.
        String[] whereArgs = new String[]{Sensor.MODEL_NAME_PREFIX + "%"};

        // With a uuid, only that device is read, whatever its model.
        if (deviceUUID != null) {
            where = "uuid = ?";
            whereArgs = new String[]{deviceUUID};
        }

        Cursor cursor = mHelper.query("devices", new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image", "hardwareVersion"}, where, whereArgs, null);

        // Only the uuid and image columns are read from each row.
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String image = cursor.getString(cursor.getColumnIndex("image"));

            sensorImageMap.put(uuid, image);
        }

        cursor.close();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean onItemClick(GroupItem groupItem) {
        boolean isValid = groupItem.uuid != null;
        return isValid;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView textView;
        public SwitchCompat isActiveToggle;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.rule_description_text_view);
            isActiveToggle = (SwitchCompat) itemView.findViewById(R.id.rule_switch);
        }
    }

    /**
     * Holds the rules shown, in the order they were added. add and clear each notify a change to
     * the whole data set.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        public LayoutInflater mInflater;
        public ArrayList<Rule> mItems;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
        }

        public void add(Rule item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.list_item_rule, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final Rule rule = mItems.get(position);

            // A null entry leaves the row with whatever it was last bound to.
            if (rule == null)
                return;

            holder.textView.setText(rule.getName());
            holder.isActiveToggle.setChecked(rule.isActive());
            // A click listener rather than a checked-change listener, so setChecked during bind
            // sends nothing. On click the switch already holds its new state, which is sent. A
            // failure is logged and the switch is set back if the row still shows this rule.
            holder.isActiveToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final boolean checked = holder.isActiveToggle.isChecked();
                    // The request sends the rule id and the switch's new state. A successful reply
                    // changes nothing here.
                    gatewareManager.setEnableRule(rule.getId(), checked, new GWListener() {
                        @Override
                        public void onSuccess(JSONObject response) {

                        }

                        @Override
                        public void onError(int code, final String errorMessage) {
                            Log.e(getClass().getName(), "onBindViewHolder () error : " + errorMessage);
                            // The revert is posted to the switch's view, so it runs on the UI
                            // thread.
                            holder.isActiveToggle.post(new Runnable() {
                                @Override
                                public void run() {
                                    int pos = holder.getAdapterPosition();
                                    // The rule check compares references, so a reload that brings
                                    // back an equal but new Rule object counts as a different
                                    // rule, and the switch is left as it is.
                                    if (pos != RecyclerView.NO_POSITION && pos < mItems.size() && mItems.get(pos) == rule) {
                                        holder.isActiveToggle.setChecked(!checked);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public Rule getItem(int position) {
            return mItems.get(position);
        }

    }

}
