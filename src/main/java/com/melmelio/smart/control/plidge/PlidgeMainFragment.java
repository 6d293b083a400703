/*
 * Shows the summed live power reading of every controller of one device on a read-only seek bar
 * and label, and switches the device on or off from a floating button. Polling starts when
 * onViewCreated posts mRunnable, which asks each controller for "plidge_power_consumption" and
 * queues itself again. Each reply reaches onRead, which calls updateSeekBar; that clears the
 * queued run and posts it again, so one poll stays pending. The button drawable's level, 0 or 1,
 * holds the shown power state. It is set on resume, by "power_state" reads, by local broadcasts
 * received between onResume and onPause, and by clicks.
 */
package com.melmelio.smart.control.plidge;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows live and summed power use of a Plidge device and toggles its power. While a view exists,
 * it polls "plidge_power_consumption" every DELAY ms.
 */
public class PlidgeMainFragment extends DeviceControlFragment implements View.OnClickListener {
    /**
     * Milliseconds between "plidge_power_consumption" polls.
     */
    public static final int DELAY = 5000;

    /**
     * Hour pattern: two-digit hour followed by a literal h, so 14:05 formats as "14h"; the locale
     * is fixed when the class loads.
     */
    public static SimpleDateFormat sHourFormat =
            new SimpleDateFormat("HH'h'", Locale.getDefault());
    /**
     * Day and month joined by a literal slash, so the third of March formats as "03/03".
     */
    public static SimpleDateFormat sMonthFormat =
            new SimpleDateFormat("dd'/'MM", Locale.getDefault());

    public static int LAYOUT_ID = R.layout.fragment_plidge_consumption;

    /**
     * A Handler built with no Looper binds to the looper of the thread that constructs the
     * fragment, so every poll runs on that thread.
     */
    public final Handler mHandler = new Handler();

    /**
     * Each run requests a fresh reading and then queues itself DELAY ms later; when a reply
     * arrives, updateSeekBar restarts that wait from the moment of the reading.
     */
    public final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            read("plidge_power_consumption");
            mHandler.postDelayed(this, DELAY);
        }
    };

    @BindView(R.id.instant_consumption_label)
    public TextView mInstantConsumptionLabel;

    @BindView(R.id.instant_consumption_bar)
    public SeekBar mInstantConsumptionBar;

    @BindView(R.id.power_state)
    public FloatingActionButton mPowerState;

    /**
     * Always one fraction digit, with the default locale's separators: 1234.56 gives "1,234.6" in
     * an English locale and 0.0 gives "0.0".
     */
    public static String format(double value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        return format.format(value);
    }

    /**
     * Log scale with min = ln 1 = 0 and scale = ln 4000 / 3999 ≈ 0.002074, so 1 maps to 1, 2 to
     * 335 and 4000 to 4000. Inputs below 1 give negative logs and are clamped to 0; updateSeekBar
     * adds 1 before calling, so a zero reading maps to 1.
     */
    public static int getProgress(double consumption) {
        double min = Math.log(1.0);
        double scale = (Math.log(4000.0) - min) / (4000 - 1);
        return Math.max(0, (int) ((Math.log(consumption) - min) / scale + 1));
    }

    /**
     * Domain 0 reads the hourly list and any other value the daily list. Lists from all
     * controllers are summed slot by slot, so [1,2] and [3,4] give [4,6]. Returns null when no
     * controller has a list.
     */
    private List<Integer> getTotalConsumptions(int domain) {
        String property;
        switch (domain) {
            case 0:
                property = "power_consumption_hourly";
                break;
            default:
                property = "power_consumption_daily";
                break;
        }
        List<Integer> consumptions = null;
        for (DeviceController controller : getControllers()) {
            Object[] arguments = controller.getValues(property);
            if (arguments != null) {
                // Unchecked cast: arguments[0] is taken to be a list of Integer.
                List<Integer> lastConsumptions = (ArrayList<Integer>) arguments[0];
                if (lastConsumptions == null) {
                    continue;
                }
                // Keep only the last 7 days
                if (domain == 1) {
                    // subList is a view of the tail: for 30 daily entries it keeps indices 23 to
                    // 29.
                    lastConsumptions = lastConsumptions.subList(lastConsumptions.size() - 7, lastConsumptions.size());
                }
                if (consumptions == null) {
                    // The first list is copied, so the sums written below never change the
                    // controller's stored list.
                    consumptions = new ArrayList<>(lastConsumptions);
                } else {
                    // The loop runs over the incoming list's length and indexes the running total
                    // at the same positions.
                    for (int i = 0; i < lastConsumptions.size(); i++) {
                        int value = consumptions.get(i);
                        consumptions.set(i, value + lastConsumptions.get(i));
                    }
                }
            }
        }
        return consumptions;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener consumes every touch so the user cannot drag the bar; only updateSeekBar
        // moves it.
        mInstantConsumptionBar.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Do nothing;
                return true;
            }
        });
        // Until the first reading arrives, the label shows zero as "0.0".
        mInstantConsumptionLabel.setText(getString(R.string.format_consumption, format(0.0)));
        mPowerState.setOnClickListener(this);
    }

    /**
     * A drawable level above 0 means on, so a click flips to the other state. The button changes
     * at once, before any controller confirms; controllers that are not BluefiController get a log
     * entry and no write.
     */
    @Override
    public void onClick(View view) {
        int value;
        if (mPowerState.getDrawable().getLevel() > 0) {
            value = 0;
        } else {
            value = 1;
        }
        updateButtonState(value);
        for (DeviceController controller : getControllers()) {
            if (controller instanceof BluefiController) {
                ((BluefiController) controller).setPowerState(value);
            } else {
                Log.e(PlidgeMainFragment.class.getName(), "onClick() Plidge should be handled by a BluefiController");
            }
        }
    }

    /**
     * Requests the power state when a controller connects; the reply arrives in onRead and sets
     * the button.
     */
    @Override
    public void onConnected(DeviceController controller) {
        controller.read("power_state");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Stops the poll loop together with the view; a new view starts it again in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onMtuChanged(final int rssi, final int status) {
    }

    /**
     * Unregisters the receiver that onResume registered.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    /**
     * A "power_state" reply carries an Integer in arguments[0]. A consumption reply's arguments go
     * unused: updateSeekBar sums every controller's stored values.
     */
    @Override
    public void onRead(DeviceController controller, String property, Object... arguments) {
        if ("power_state".equals(property)) {
            updateButtonState((Integer) arguments[0]);
        } else if ("plidge_power_consumption".equals(property)) {
            updateSeekBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finds the BluefiController for this item's device in the DeviceManager map, so getItem()
        // must be a DeviceItem whose device is in that map.
        BluefiController controller = (BluefiController) DeviceManager.getInstance().getScannedDeviceToControllerMap().get(((DeviceItem) getItem()).device);
        updateButtonState(controller.getPowerState());
        // Listens for local intents whose action is SmartControlApplication's class name;
        // mReceiverLocal filters them further.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Posted rather than run directly, so the first poll happens on the next pass of the
        // looper.
        mHandler.post(mRunnable);
    }

    private void read(String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }

    /**
     * Any value other than 1 shows the off state.
     */
    private void updateButtonState(int value) {
        if (value == 1) {
            mPowerState.getDrawable().setLevel(1);
        } else {
            mPowerState.getDrawable().setLevel(0);
        }
    }

    private void updateDomain(int domain, int otaDelay) {
    }

    /**
     * Diagramme
     */
    private void updateGraph(int type) {
        // Each entry is divided in place, with remove and add at the same index keeping order and
        // size; daily totals are divided by 24 using integer division, so 50 becomes 2.
        List<Integer> consumptions = getTotalConsumptions(type);
        // Only when some values are available
        if (consumptions != null) {
            double max = 0.0;
            int size = consumptions.size();

            for (int i = 0; i < consumptions.size(); i++) {
                // Retrieve the fraction of power consumption according to time range (1 hour or 1 day)
                int fraction = type == 0 ? 1 : 24;
                int value = consumptions.remove(i) / fraction;
                consumptions.add(i, value);
                max = Math.max(max, value);
            }

            if (max < 10.0) {
            } else if (max < 100.0) {
            } else {
                int ordinal = max < 1000.0 ? -1 : max == 1000.0 ? 0 : 1;
            }
        }
    }

    /**
     * Seekbar
     */
    private void updateSeekBar() {
        // Removing the queued run first makes the postDelayed at the end leave a single pending
        // poll.
        mHandler.removeCallbacks(mRunnable);
        double consumption = 0.0;
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("plidge_power_consumption");
            if (values != null) {
                // The cast unboxes values[0], so it must hold an Integer.
                consumption += (int) values[0];
            }
        }
        // Example: readings of 1500 and 1000 sum to 2500, which becomes 2.5; the label shows "2.5"
        // and the bar gets getProgress(3.5) = 605.
        consumption /= 1000.0;
        mInstantConsumptionBar.setProgress(getProgress(consumption + 1.0));
        mInstantConsumptionLabel.setText(getString(R.string.format_consumption, format(consumption)));
        mHandler.postDelayed(mRunnable, DELAY);
    }

    /**
     * Broadcast receiver
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        // Changes the button only if the intent carries POWER_STATE and its DEVICE equals this
        // fragment's item device; a null DEVICE never matches. A missing value would default to 1,
        // the on state.
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if (intent.hasExtra("POWER_STATE") &&
                    (getItem() instanceof DeviceItem) &&
                    ((DeviceItem) getItem()).device.equals(device)) {
                updateButtonState(intent.getIntExtra("POWER_STATE", 1));
            }
        }
    };

}
