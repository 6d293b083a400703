/*
 * Shows power consumption for the controllers from getControllers, as a live total on a
 * touch-locked seek bar and label and as a graph of hourly or daily figures summed across
 * controllers and picked by tab. onViewCreated finds the views, onActivityCreated configures them
 * and requests readings, and onRead routes each result to updateSeekBar or updateGraph.
 * updateSeekBar reposts a runnable that reads power_consumption again after DELAY, and that
 * reading returns through onRead, forming a polling loop that onDestroyView stops. The power
 * button flips its drawable level and writes the new state to every controller.
 */
package com.melmelio.smart.control.plugs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConsumptionLegacyFragment extends DeviceControlFragment implements
        ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnClickListener {

    /**
     * Polling interval in milliseconds, as Handler.postDelayed expects.
     */
    public final static int DELAY = 5000;
    public final Handler mHandler = new Handler();
    public TabLayout mTabs;
    public TextView mTotalConsumptionLabel;
    public TextView mInstantConsumptionLabel;
    public SeekBar mInstantConsumptionBar;
    public FloatingActionButton mPowerState;
    public XYPlot mPlot;
    public LineAndPointFormatter mSeriesFormat;
    /**
     * Series currently on the plot, kept so that updateGraph can remove it before adding the next
     * one.
     */
    public XYSeries mSeries;
    /**
     * Requests a fresh reading and reschedules itself. updateSeekBar removes it and posts it again
     * on each result, so the loop does not multiply.
     */
    public final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            read("power_consumption");
            mHandler.postDelayed(this, DELAY);
        }
    };
    public static SimpleDateFormat sHourFormat = new SimpleDateFormat("HH'h'", Locale.getDefault());
    public static SimpleDateFormat sMonthFormat = new SimpleDateFormat("dd'/'MM", Locale.getDefault());

    /**
     * Always one fraction digit in the default locale's style. For example, 2.46 becomes 2.5 and 0
     * becomes 0.0, with a comma in locales that use one.
     */
    public static String format(double number) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(number);
    }

    // Maps a value logarithmically onto the 1..4000 progress scale.
    public static int getProgress(double number) {
        // The slope is ln(4000)/3999, about 0.002074, so 1 gives 1, 64 gives about 2006 and 4000
        // gives 4000. Inputs below 1, including 0, have a negative log and are clamped to 0.
        double min = 1;
        double max = 4000;
        double logMin = Math.log(min);
        double logDelta = (Math.log(max) - logMin) / (max - min);
        double logValue = Math.log(number);
        double result = (logValue - logMin) / logDelta + min;
        return Math.max(0, (int) result);
    }

    @SuppressWarnings("unchecked")
    private List<Integer> getTotalConsumptions(int type) {
        String characteristic = "power_consumption_daily";
        boolean sevenDays = false;
        // Type 0 reads the hourly series. Type 1 falls through into 2, so both read the daily
        // series, with 1 keeping only the last seven entries. Any other type reads the full daily
        // series.
        switch (type) {
            case 0:
                characteristic = "power_consumption_hourly";
                break;

            case 1:
                sevenDays = true;
            case 2:
                characteristic = "power_consumption_daily";
                break;
        }
        List<Integer> leds = null;
        DeviceController controller;
        List<Integer> values;
        int index;
        int value;
        for (Object deviceController : getControllers()) {
            controller = (DeviceController) deviceController;
            Object[] array = controller.getValues(characteristic);
            // Controllers with no values or a null first element are skipped. If none has data,
            // the method returns null.
            if (array != null) {
                values = (ArrayList<Integer>) array[0];
                if (values != null) {
                    if (sevenDays) {
                        // The daily list must hold at least seven entries here, or subList throws.
                        values = values.subList(values.size() - 7, values.size());
                    }
                    if (leds == null) {
                        // The first list is copied into a new ArrayList, so the sums below and the
                        // rewrites in updateGraph leave the controller's own list untouched.
                        leds = new ArrayList<>(values);
                    } else {
                        // Each later list is added position by position into the copy, so it must
                        // not be longer than the first list found.
                        for (index = 0; index < values.size(); index++) {
                            value = leds.get(index);
                            value += values.get(index);
                            leds.set(index, value);
                        }
                    }
                }
            }
        }
        return leds;
    }

    private void read(String characteristic) {
        for (DeviceController controller : getControllers()) {
            controller.read(characteristic);
        }
    }

    private void setLevel(int level) {
        if (level == 1) {
            mPowerState.getDrawable().setLevel(1);
        } else {
            mPowerState.getDrawable().setLevel(0);
        }
    }

    private void updateDomain(int type, int count) {
        if (type == 0) {
            mPlot.setDomainLabel(getString(R.string.hour));
            mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 3);
        } else if (type == 1) {
            mPlot.setDomainLabel(getString(R.string.day_of_week));
            mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
        } else {
            mPlot.setDomainLabel(getString(R.string.day_of_month));
            mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 5);
        }
    }

    private void updateGraph(int type) {
        List<Integer> totalConsumptions = getTotalConsumptions(type);
        // Null means no controller has data for this tab's characteristic, so the plot and label
        // stay as they are.
        if (totalConsumptions == null) {
            return;
        }

        updateDomain(type, totalConsumptions.size());

        double max = 0;
        double total = 0;
        for (int i = 0; i < totalConsumptions.size(); i++) {
            // Each entry is replaced in place. The raw value goes into the total, while daily
            // types plot the value divided by 24 with integer division, so 250 is drawn as 10;
            // hourly values are drawn as they are.
            int value = totalConsumptions.remove(i);
            total += value;
            int divisor = (type == 0 ? 1 : 24);
            int average = value / divisor;
            totalConsumptions.add(i, average);
            max = Math.max(max, average);
        }

        double rangeMax;
        // The range ceiling is the first of 10, 100, 1000 or 4000 above the largest plotted value,
        // split into five steps. For example, a maximum of 150 gives 0 to 1000 in steps of 200.
        if (max < 10) {
            rangeMax = 10;
        } else if (max < 100) {
            rangeMax = 100;
        } else if (max < 1000) {
            rangeMax = 1000;
        } else {
            rangeMax = 4000;
        }

        mPlot.setRangeBoundaries(0, BoundaryMode.FIXED, rangeMax, BoundaryMode.FIXED);
        mPlot.setRangeStep(StepMode.INCREMENT_BY_VAL, rangeMax / 5);

        if (mSeries != null) {
            mPlot.removeSeries(mSeries);
        }

        mSeries = new SimpleXYSeries(null);
        ((SimpleXYSeries) mSeries).setModel(totalConsumptions,
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);

        mPlot.addSeries(mSeries, mSeriesFormat);

        mPlot.redraw();

        String value;
        // Totals above 1000 use the kWh string with the value divided by 1000, so 2500 shows 2.5.
        // The period wording then follows the tab type.
        if (total > 1000) {
            value = getString(R.string.format_kwh, format(total / 1000));
        } else {
            value = getString(R.string.format_wh, format(total));
        }
        if (type == 0) {
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h, value));
        } else if (type == 1) {
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_7d, value));
        } else if (type == 2) {
            mTotalConsumptionLabel.setText(getString(R.string.format_consumption_30d, value));
        }
    }

    private void updateSeekBar() {
        // Removing any pending poll first keeps repeated results from stacking loops. A new poll
        // is posted at the end, DELAY after this reading.
        mHandler.removeCallbacks(mRunnable);

        double total = 0;
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("power_consumption");
            if (values != null) {
                total += ((Integer) values[0]);
            }
        }

        total /= 1000;
        // Adding 1 maps zero to progress 1. For example, a summed 2500 becomes 2.5; the progress
        // of 3.5 is about 605, and the label reads 2.5.
        mInstantConsumptionBar.setProgress(getProgress(total + 1));
        mInstantConsumptionLabel.setText(getString(R.string.format_consumption, format(total)));

        mHandler.postDelayed(mRunnable, DELAY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Consuming every touch makes the bar display-only.
        mInstantConsumptionBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h,
                getString(R.string.format_wh, format(0))));

        mInstantConsumptionLabel.setText(getString(R.string.format_consumption, format(0)));

        XYPlot plot = mPlot;
        plot.setRangeLabel(getString(R.string.watts));

        mSeriesFormat = new LineAndPointFormatter();
        mSeriesFormat.setPointLabelFormatter(new PointLabelFormatter(Color.WHITE));
        mSeriesFormat.configure(getActivity(), R.xml.plot);

        // Day is selected while the tabs are added, before the listener is attached, so building
        // them triggers no graph update. Their order gives the positions 0, 1 and 2 that
        // updateGraph takes as its type.
        mTabs.addTab(mTabs.newTab().setText(R.string.day), true);
        mTabs.addTab(mTabs.newTab().setText(R.string.week), false);
        mTabs.addTab(mTabs.newTab().setText(R.string.month), false);
        mTabs.setOnTabSelectedListener(this);

        mPowerState.setOnClickListener(this);

        // Only connected controllers are asked now. The rest get the same four reads from
        // onConnected.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                controller.read("power_state");
                controller.read("power_consumption");
                controller.read("power_consumption_hourly");
                controller.read("power_consumption_daily");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any level above 0 becomes 0, otherwise 1. The icon changes before the writes, and every
        // controller receives the same value.
        int level = mPowerState.getDrawable().getLevel() > 0 ? 0 : 1;
        setLevel(level);
        for (DeviceController controller : getControllers()) {
            controller.write("power_state", level);
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        controller.read("power_state");
        controller.read("power_consumption");
        controller.read("power_consumption_hourly");
        controller.read("power_consumption_daily");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle
            savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_consumption_legacy, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the polling loop so no further reads are scheduled once the views are gone.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // The given position is ignored; the graph follows the selected tab.
        updateGraph(mTabs.getSelectedTabPosition());
        return true;
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... data) {
        if ("power_state".equals(characteristic)) {
            // Only a value of 1 shows the on level; anything else shows level 0.
            setLevel((Integer) data[0]);
        } else if ("power_consumption".equals(characteristic)) {
            updateSeekBar();
        } else if ("power_consumption_hourly".equals(characteristic)) {
            updateGraph(mTabs.getSelectedTabPosition());
        } else if ("power_consumption_daily".equals(characteristic)) {
            updateGraph(mTabs.getSelectedTabPosition());
        }
    }

    @Override
    public void onMtuChanged(int i, int i1) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        updateGraph(mTabs.getSelectedTabPosition());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        updateGraph(mTabs.getSelectedTabPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Unselect redraws too, using the position selected at call time rather than the tab
        // passed in.
        updateGraph(mTabs.getSelectedTabPosition());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These views are looked up here, before onActivityCreated uses them. The tabs use the
        // platform id android.R.id.tabs.
        mTabs = (TabLayout) view.findViewById(android.R.id.tabs);
        mTotalConsumptionLabel = (TextView) view.findViewById(R.id.total_consumption_label);
        mInstantConsumptionLabel = (TextView) view.findViewById(R.id.instant_consumption_label);
        mInstantConsumptionBar = (SeekBar) view.findViewById(R.id.instant_consumption_bar);
        mPlot = (XYPlot) view.findViewById(R.id.plot);
        mPowerState = (FloatingActionButton) view.findViewById(R.id.power_state);
    }
}
