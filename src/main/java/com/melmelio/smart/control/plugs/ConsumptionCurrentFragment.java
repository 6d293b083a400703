/*
 * Shows a smart plug's live power draw on a gauge, with an on/off button, two reset-sequence
 * buttons and an estimated yearly cost built from user-edited price and daily-hours preferences.
 * onViewCreated sizes the layout from the first controller, loads the preferences and sets up the
 * gauge; onActivityCreated then uses cached values or requests fresh reads. Consumption readings
 * reach updatePowerMeter either from onRead or directly for Bluefi controllers. updatePowerMeter
 * sums them, redraws the gauge and cost, and schedules mRunnable to read again every few seconds
 * until onDestroyView cancels it. A local broadcast receiver, live between onResume and onPause,
 * mirrors power-state changes made elsewhere.
 */
package com.melmelio.smart.control.plugs;

import app.feature.CommonHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.github.anastr.speedviewlib.util.OnPrintTickLabel;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Of the listener callbacks, only onClick and onTouch have bodies; the tab callbacks are empty and
 * the navigation callback just reports every selection as handled.
 */
public class ConsumptionCurrentFragment extends DeviceControlFragment
        implements ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener,
        View.OnClickListener, View.OnTouchListener {

    /**
     * Delay in milliseconds between consumption polls, passed to postDelayed by both mRunnable and
     * updatePowerMeter.
     */
    public static final int INSTANT_CONSUMPTION_POLLING_FREQUENCY = 3000;
    public static int LAYOUT_ID = R.layout.fragment_consumption_current;

    /**
     * Float preference keys in the PREF_NAME_SMARTCONTROL file; the two dialogs write them and the
     * *PreferenceUpdated methods read them back.
     */
    public static String PREF_KEY_DEFAULT_AVERAGE_KWH_COST = "DEFAULT_AVERAGE_KWH_COST";
    public static String PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION = "DEFAULT_AVERAGE_DAILY_USAGE_DURATION";

    @BindView(R.id.power_state)
    public FloatingActionButton mPowerState;
    @BindView(R.id.current_consumption_layout)
    public LinearLayout consumptionLayout;
    @BindView(R.id.annual_consumption_value)
    public TextView annualConsumptionValue;
    @BindView(R.id.annual_consumption_label)
    public TextView mAnnualConsumptionLabel;
    @BindView(R.id.average_kwh_cost_label)
    public TextView averageKWHCostLabel;
    @BindView(R.id.average_daily_usage_duration_label)
    public TextView averageDailyUsageDurationLabel;
    @BindView(R.id.reset_sequence_wifi)
    public Button resetSequenceWifi;
    @BindView(R.id.reset_sequence_mesh)
    public Button resetSequenceMesh;
    @BindView(R.id.debug_layout_reset_sequence)
    public LinearLayout debug_layout_reset_sequence;
    /**
     * Assigned in onViewCreated; updateConsumptionValue assumes it is set.
     */
    public PowerConsumptionMeter speedometer;
    /**
     * Opened in onViewCreated, so the dialog listeners and *PreferenceUpdated methods must not run
     * before that.
     */
    public SharedPreferences preferences;
    public float averageKWHCost;
    public float averageDailyUsageDuration;
    public float defaultKWHCost;
    /**
     * Summed raw consumption divided by 1000; stays 0 until the first reading, so the first cost
     * estimate shows 0.
     */
    public float instantConsumption = 0;
    public CustomViewPager viewPager;
    public TabLayout mTabs;
    public final Handler mHandler = new Handler();
    /**
     * Each run requests a new consumption read and then reposts itself, so polling continues even
     * if no answer arrives.
     */
    public final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            read("power_consumption_mesh");
            mHandler.postDelayed(this, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
        }

    };
    /**
     * Static, so every instance shares it; onViewCreated sets it from the first controller and it
     * bounds the top gauge segment and the top tick label.
     */
    public static int maxGaugeValue = 4000;

    /**
     * Formats with exactly one decimal in the default locale, e.g. 1234.56 in an English locale
     * gives "1,234.6".
     */
    public static String format(double d) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(d);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Re-reads the daily hours (24 when never saved), relabels them and recomputes the cost with
     * the new value.
     */
    public void averageDailyUsageDurationPreferenceUpdated() {

        averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24);
        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));
        updateAnnualizedCostEstimate();
    }

    /**
     * Re-reads the price, falling back to defaultKWHCost, and shows it as currency symbol, price,
     * " / " and the kWh unit, e.g. "<symbol>0.15 / <unit>". Currency.getInstance throws
     * IllegalArgumentException if the default locale's country has no currency.
     */
    public void averageKWHCostPreferenceUpdated() {
        String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
        averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setText(CommonHelper.startBuilder(currencySymbol).append(averageKWHCost).append(" / ").append(getString(R.string.unit_kwh)).toString());
        updateAnnualizedCostEstimate();
    }

    /**
     * Bluefi controllers are not asked to read; their current usage is pulled straight into
     * updatePowerMeter, while other controllers answer later through onRead.
     */
    private void read(String characteristic) {
        for (DeviceController controller : getControllers())
            if (controller instanceof BluefiController)
                updatePowerMeter();
            else
                controller.read(characteristic);
    }

    /**
     * Only state 1 lights the button (drawable level 1); any other value gives level 0.
     */
    private void setPowerState(int state) {
        if (state == 1) mPowerState.getDrawable().setLevel(1);
        else mPowerState.getDrawable().setLevel(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views bound by ButterKnife are null until this bind call has run.
        View rootView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // This runs after onViewCreated, so the price and hours it uses are already loaded.
        super.onActivityCreated(savedInstanceState);
        updateAnnualizedCostEstimate();

        mPowerState.setOnClickListener(this);

        resetSequenceMesh.setOnClickListener(this);

        resetSequenceWifi.setOnClickListener(this);

        // Cached power state is used when present; otherwise a connected controller is asked for
        // state and consumption, and a Bluefi controller connected over Wi-Fi is read directly.
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("power_state");
            if (values != null)
                setPowerState((Integer) values[0]);
            else if (controller.isConnected()) {
                if (values != null)
                    setPowerState((Integer) values[0]);
                controller.read("power_state");
                controller.read("power_consumption_mesh");
            } else if (controller instanceof BluefiController) {
                BluefiController bluefiController = (BluefiController) controller;
                if (bluefiController.isWifiConnected()) {
                    setPowerState(bluefiController.getPowerState());
                    updatePowerMeter();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mPowerState.getId()) {
            // The new state is the inverse of what the button shows; it is drawn at once, before
            // any controller confirms the write.
            int level = mPowerState.getDrawable().getLevel() > 0 ? 0 : 1;
            setPowerState(level);
            for (DeviceController controller : getControllers())
                controller.write("power_state", level);
        } else if (v.getId() == resetSequenceMesh.getId()) {
            // Both reset buttons write the same characteristic, 1 for the mesh sequence and 2 for
            // the Wi-Fi sequence.
            for (DeviceController controller : getControllers())
                controller.write("plug_reset_sequence", 1);

        } else if (v.getId() == resetSequenceWifi.getId()) {
            for (DeviceController controller : getControllers())
                controller.write("plug_reset_sequence", 2);

        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        // On each new connection, power state, current consumption and both consumption histories
        // are requested; only the first two are handled in onRead.
        controller.read("power_state");
        controller.read("power_consumption_mesh");
        controller.read("power_consumption_history_mesh");
        controller.read("power_consumption_hourly");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling loop so mRunnable no longer reads or redraws once the views are gone.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onPause() {
        // Unregistered before pausing, so power-state broadcasts are ignored while the fragment is
        // in the background.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... values) {
        // Only the first value of power_state is used; a consumption answer is not read here but
        // fetched again from the controller's cache inside updatePowerMeter.
        if ("power_state".equals(characteristic))
            setPowerState((Integer) values[0]);
        else if ("power_consumption_mesh".equals(characteristic))
            updatePowerMeter();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mReceiverLocal,
                        new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch action falls to the default branch, lets the pager intercept touches again
        // and leaves the event unconsumed.
        switch (event.getAction()) {
            default:
                viewPager.requestDisallowInterceptTouchEvent(false);
                return false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the first controller is examined because the loop breaks after one pass; with no
        // controllers the card stays shown and maxGaugeValue keeps its previous value.
        boolean displayEnergyOverloadWarning = false;
        String energyOverloadItemName = "";
        boolean show_currentCard = true;
        for (DeviceController controller : getControllers()) {
            // Depending on the device to test we can change the gauge max value
            if (DeviceUtils.isMeshDevice(controller.getDevice()))
                maxGaugeValue = 2500;
            else if (controller.getDevice().isBluefiDevice())
                maxGaugeValue = 2500;
            else
                maxGaugeValue = 4000;

            // For a Bluefi device with a descriptor, the overload flag comes from its gateware
            // controller; it stays -1 without one, and only the value 1 raises the warning.
            if (controller.getDevice().isBluefiDevice() && controller.getDevice().getDeviceDescriptor() != null) {
                int energyOverload = -1;
                if (controller instanceof BluefiController) {
                    GatewareController gatewareController = ((BluefiController) controller).getGatewareController();
                    if (gatewareController != null)
                        energyOverload = gatewareController.getEnergyOverload();
                } else if (controller instanceof MeshController) {
                    GatewareController gatewareController = ((MeshController) controller).getGatewareController();
                    if (gatewareController != null)
                        energyOverload = gatewareController.getEnergyOverload();
                } else {
                    Log.e(ConsumptionCurrentFragment.class.getName(), CommonHelper.startBuilder("onViewCreated() device controller should be MeshController but is a  ").append(controller.getClass().getName()).toString());
                }
                if (energyOverload == 1) {
                    energyOverloadItemName = ((DeviceControlActivity) getActivity()).getItemDisplayName();
                    displayEnergyOverloadWarning = true;
                }

            } else if (!controller.getDevice().isBLEValid()) {
                // A device that is neither Bluefi-with-descriptor nor BLE-valid hides the
                // consumption card and gets the large centred power button.
                show_currentCard = false;
            }
            // Only the first controller is taken into account
            break;
        }

        preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);

        mTabs = (TabLayout) view.findViewById(android.R.id.tabs);

        // The pager belongs to the host activity; swiping is turned off here for it.
        viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);
        viewPager.setSwipeEnabled(false);

        FrameLayout.LayoutParams power_state_lp = (FrameLayout.LayoutParams) mPowerState.getLayoutParams();
        Resources r = getResources();
        if (show_currentCard) {

            // With the card shown, the power button wraps its content, has a half-FAB margin and
            // keeps its icon scaled inside its bounds.
            int margin = getResources().getDimensionPixelSize(R.dimen.fab_size_half);
            power_state_lp.setMargins(margin, margin, margin, margin);
            power_state_lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            power_state_lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            power_state_lp.gravity = 81;
            mPowerState.setLayoutParams(power_state_lp);
            mPowerState.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            // Without the card, the button fills the parent with FAB-sized side margins and an
            // unscaled centred icon.
            consumptionLayout.setVisibility(View.GONE);

            int marginChallange = getResources().getDimensionPixelSize(R.dimen.fab_size_plus_margin);
            power_state_lp.setMargins(marginChallange, marginChallange, marginChallange, marginChallange);
            power_state_lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            power_state_lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            power_state_lp.leftMargin = r.getDimensionPixelSize(R.dimen.fab_size);
            power_state_lp.rightMargin = r.getDimensionPixelSize(R.dimen.fab_size);
            power_state_lp.gravity = Gravity.CENTER;
            mPowerState.setLayoutParams(power_state_lp);
            mPowerState.setScaleType(ImageView.ScaleType.CENTER);
        }

        // RealTime
        this.speedometer = (PowerConsumptionMeter) view.findViewById(R.id.speedometer);
        // Tick labels stay upright, sit 42dp from the edge, and the arc is 10dp wide.
        this.speedometer.setTickRotation(false);
        this.speedometer.setTickPadding((int) this.speedometer.dpTOpx(42f));
        this.speedometer.setSpeedometerWidth(this.speedometer.dpTOpx(10f));
        // Labels are chosen by threshold: 3500 and above shows maxGaugeValue, 2300 shows "1000",
        // 1700 shows "100", 1000 shows "10", lower shows "0". These are the boundaries of
        // updateConsumptionValue's scale.
        this.speedometer.setOnPrintTickLabel(new OnPrintTickLabel() {
            @Override
            public String getTickLabel(int tickPosition, int tickCount) {
                if (tickCount >= 3500)
                    return String.valueOf(maxGaugeValue);
                if (tickCount >= 2300)
                    return "1000";
                if (tickCount >= 1700)
                    return "100";
                if (tickCount >= 1000)
                    return "10";

                return "0";
            }
        });


        // Hours default to 24 when never saved; clicking the label opens the edit dialog.
        averageDailyUsageDuration = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, 24);
        averageDailyUsageDurationLabel.setOnClickListener(averageDailyUsageListener);
        averageDailyUsageDurationLabel.setText(MathUtils.getFloatAsString(averageDailyUsageDuration, MathUtils.twoDecimalsFormat) + " " + getString(R.string.unit_average_use));

        // Default price suggested from the device language
        defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());
        // A saved price wins over the language-based default.
        averageKWHCost = preferences.getFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, defaultKWHCost);
        averageKWHCostLabel.setOnClickListener(averageKWHCostListener);
        String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
        averageKWHCostLabel.setText(String.valueOf(CommonHelper.startBuilder(currencySymbol).append(averageKWHCost).append(" / ").append(getString(R.string.unit_kwh)).toString()));
        updateAnnualizedCostEstimate();


        // The warning is raised only after the layout and labels are ready, using the item name
        // captured in the loop.
        if (displayEnergyOverloadWarning)
            ((DeviceControlActivity) getActivity()).displayEnergyOverloadWarning(energyOverloadItemName);
    }


    /**
     * When the fragment is visible and becoming the user's page, the price is re-read so a value
     * changed elsewhere shows up. isVisible is false before the views exist, which keeps this off
     * unbound labels.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Make sure that we are currently visible
        if (this.isVisible()) {
            // If we are becoming visible, then...
            if (visible) {
                averageKWHCostPreferenceUpdated();
            }
        }
    }

    // User can click on any of the two values to update it
    public View.OnClickListener averageDailyUsageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The field starts as the current hours; OK parses it and saves it, while Cancel just
            // closes.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            final EditText editText = new EditText(getActivity());

            editText.setText(String.valueOf(averageDailyUsageDuration));
            editText.setInputType(8192);

            alert.setTitle(getString(R.string.pop_up_average_usage_duration));
            alert.setView(editText);

            editText.setRawInputType(Configuration.KEYBOARD_12KEY);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Commas become dots so decimal-comma input like "7,5" parses as 7.5;
                    // unparsable text is logged and the stored value left unchanged.
                    String newValueString = editText.getText().toString().replace(',', '.');
                    try {
                        final float newValue = Float.parseFloat(newValueString);
                        // apply writes asynchronously, but the in-memory preferences already
                        // return the new value to averageDailyUsageDurationPreferenceUpdated.
                        preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_DAILY_USAGE_DURATION, newValue).apply();
                        averageDailyUsageDurationPreferenceUpdated();
                    } catch (NumberFormatException e) {
                        Log.e(getClass().getName(), CommonHelper.concatStrings("onClick() NumberFormatException : newValueString = ", newValueString));
                    }
                }
            });

            alert.setNegativeButton(android.R.string.cancel,
                    null);

            AlertDialog alertDialog = alert.show();
            // getButton only returns the button once the dialog is shown, so the watcher that
            // controls OK is attached after show().
            Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            editText.addTextChangedListener(new FloatTextWatcher(pos));
            // Show the soft keyboard for the user to enter a value
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();
        }
    };

    /**
     * Same dialog shape as the hours editor, titled with the locale's currency symbol and saving
     * under the price key.
     */
    public View.OnClickListener averageKWHCostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            final EditText editText = new EditText(getActivity());
            editText.setText(String.valueOf(averageKWHCost));
            editText.setInputType(8192);
            editText.setRawInputType(Configuration.KEYBOARD_12KEY);
            String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();

            alert.setTitle(getResources().getString(R.string.pop_up_average_kwh_cost, currencySymbol));
            alert.setView(editText);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newValueString = editText.getText().toString();
                    newValueString = newValueString.replace(',', '.');
                    // The text is parsed after swapping commas for dots, with no catch around the
                    // parse.
                    float newValue = Float.parseFloat(newValueString);
                    preferences.edit().putFloat(PREF_KEY_DEFAULT_AVERAGE_KWH_COST, newValue).apply();
                    averageKWHCostPreferenceUpdated();
                }
            });

            alert.setNegativeButton(android.R.string.cancel,
                    null);

            AlertDialog alertDialog = alert.show();
            Button pos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            editText.addTextChangedListener(new FloatTextWatcher(pos));
            // Show the soft keyboard for the user to enter a value
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editText.requestFocus();
        }
    };

    private void updateAnnualizedCostEstimate() {
        // Instant draw divided by 1000, times 365 days, price and daily hours. E.g. draw 60, price
        // 0.2, 24 hours gives 0.06 × 365 × 0.2 × 24 = 105.12, shown as 105.1 with the currency
        // symbol.
        double annualCost = instantConsumption / 1000 * 365 * averageKWHCost * averageDailyUsageDuration;

        String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();

        annualCost = MathUtils.round(annualCost, 1);
        annualConsumptionValue.setText(annualCost + " " + currencySymbol);
    }

    /**
     * Runs for broadcasts whose action is the application class name while registered in onResume.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            // Since && binds before ||, this matches either a POWER_STATE extra for this
            // fragment's own device item, or a single-device group containing the device. The
            // group case does not check for the extra.
            if (intent.hasExtra("POWER_STATE")
                    && ((getItem() instanceof DeviceItem) && ((DeviceItem) getItem()).device.equals(device))
                    || (getItem().isGroup()
                    && ((GroupItem) getItem()).deviceItems.size() == 1
                    && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device)))) {
                // If the extra is absent the state defaults to 1, which lights the button.
                int state = intent.getIntExtra("POWER_STATE", 1);
                setPowerState(state);
            }
        }

    };

    private void updatePowerMeter() {
        // Any pending poll is removed before a new one is posted below, so this method restarts
        // the 3000 ms countdown each time it runs.
        mHandler.removeCallbacks(mRunnable);

        float totalInstantConsumption = 0;
        for (DeviceController controller : getControllers())
            if (controller instanceof BluefiController) {
                BluefiController bluefiController = (BluefiController) controller;
                totalInstantConsumption = bluefiController.getPowerUsage();
                // A monitoring duration of 0 is replaced by the controller's default.
                if (bluefiController.getActiveMonitoringDuration() == 0)
                    bluefiController.setActiveMonitoringDuration(BluefiController.DEFAULT_ACTIVE_MONITORING_DURATION);
            } else {
                Object[] values = controller.getValues("power_consumption_mesh");
                if (values != null) {
                    totalInstantConsumption += (Integer) values[0];
                }
            }

        // Example: a cached raw value of 60000 gives instantConsumption 60.
        instantConsumption = totalInstantConsumption / 1000;
        updateConsumptionValue();
        // Posting here keeps polling alive for Bluefi controllers, whose reads come back through
        // this method, not onRead.
        mHandler.postDelayed(mRunnable, INSTANT_CONSUMPTION_POLLING_FREQUENCY);
    }

    /**
     * Draws the gauge on four decade-wide segments of 1000 units each, then refreshes the cost.
     */
    public void updateConsumptionValue() {
        this.speedometer.setActualConsumption(instantConsumption);
        float speedAt = 0;
        // Segments are 0–10, 10–100, 100–1000 and 1000–maxGaugeValue; e.g. 50 maps to 1000 + 40 ×
        // 1000 / 90 ≈ 1444.4.
        if (instantConsumption <= 10) {
            speedAt = instantConsumption * 1000 / 10;
        } else if (instantConsumption <= 100) {
            speedAt = 1000 + (instantConsumption - 10) * 1000 / 90;
        } else if (instantConsumption <= 1000) {
            speedAt = 2000 + (instantConsumption - 100) * 1000 / 900;
        } else if (instantConsumption <= maxGaugeValue) {
            // With maxGaugeValue 2500, a draw of 1750 maps to 3000 + 750 × 1000 / 1500 = 3500;
            // anything above the maximum is pinned at 4000.
            speedAt = 3000 + (instantConsumption - 1000) * 1000 / (maxGaugeValue - 1000);
        } else {
            speedAt = 4000;
        }
        this.speedometer.setSpeedAt(speedAt);
        // The text-format byte is 0 from 1000 upward and 1 below it.
        this.speedometer.setSpeedTextFormat(instantConsumption >= 1000 ? (byte) 0 : (byte) 1);
        // And now update the annualized cost estimate
        updateAnnualizedCostEstimate();
    }
}
