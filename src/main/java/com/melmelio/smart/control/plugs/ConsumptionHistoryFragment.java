/*
 * Draws a device's energy use as bar charts over 24 hours, 7 days and 30 days on three tabs, in
 * energy units or as cost at a user-set price per kWh. Readings reach onRead as whole lists from
 * controllers with the power_consumption property, as raw range packets, or as a JSON array of
 * days of hourly values, and fill three backing lists bound to SimpleXYSeries. Update methods copy
 * the lists into the series, applying the price and adding to per-tab totals and maxima that
 * callers zero first; updatePlot then sets bounds, labels and title for the selected tab.
 */
package com.melmelio.smart.control.plugs;

import app.feature.CommonHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.GraphUtils;
import com.melmelio.smart.control.widget.CustomViewPager;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own listener for the tab bar, the energy and cost buttons and plot touches; the
 * navigation callback returns true without acting.
 */
public class ConsumptionHistoryFragment extends DeviceControlFragment implements ActionBar.OnNavigationListener, TabLayout.OnTabSelectedListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * Labels the 24 hourly bars with a clock hour, counting back from the hour captured when the
	 * format is built; only the double overload formats, while the long overload and parsing
	 * throw.
	 */
	class DayViewDomainFormat extends NumberFormat {

		public int hour_of_day;

		public DayViewDomainFormat(int hour_of_day) {
			this.hour_of_day = hour_of_day;
		}

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
			// With hour_of_day 14, index 23 gives (14 - 24 + 23 + 1) % 24 = 14, so the last bar is
			// the current hour; index 0 gives -9, which the next line lifts to 15, the hour
			// twenty-four hours back.
			int hourValue = ((hour_of_day - 24 + (int) value) + 1) % 24;
			// Java's % keeps the sign of the dividend, so negative results are shifted into 0..23
			// here.
			hourValue = hourValue < 0 ? hourValue + 24 : hourValue;
			StringBuffer sb = new StringBuffer(hourValue + " h");
			return sb;
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}

		@Override
		public Number parse(String source, ParsePosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}
	}

	/**
	 * Labels the 30 month-view bars with day and month, index 29 being the date in today and each
	 * lower index one day earlier.
	 */
	class MonthViewDomainFormat extends NumberFormat {

		public Calendar today;

		public MonthViewDomainFormat(Calendar today) {
			this.today = today;
		}

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
			// With 30 points, index 29 gives offset 0 (today) and index 0 gives offset 29; working
			// on a clone leaves the shared calendar unchanged.
			int dayOffset = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - ((int) value) - 1;
			Calendar clone = (Calendar) today.clone();
			clone.add(Calendar.DAY_OF_MONTH, -1 * dayOffset);
			String label = DateUtils.getDayMonthLabel(clone.getTime());
			return new StringBuffer(label);
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
			// Same offset as the double overload, written as 30 - (value + 1), so either overload
			// labels a bar the same way.
			int dayOffset = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - ((int) value + 1);
			Calendar clone = (Calendar) today.clone();
			clone.add(Calendar.DAY_OF_MONTH, -1 * dayOffset);
			String label = DateUtils.getDayMonthLabel(clone.getTime());
			return new StringBuffer(label);
		}

		@Override
		public Number parse(String source, ParsePosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}
	}

	/**
	 * The different tab states the consumption history graph can be in.
	 */
	enum GraphType {
		LAST_24H, WEEK_VIEW, MONTH_VIEW;
	}

	/**
	 * Labels the ten week-series bars with a day name from DateUtils.getDayLabel, index 9 being
	 * today.
	 */
	class WeekViewDomainFormat extends NumberFormat {

		public Calendar today;

		public WeekViewDomainFormat(Calendar today) {
			this.today = today;
		}

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
			// With 10 points, index 9 gives offset 0 and index 3, the first bar shown, gives
			// offset 6, so the visible labels run from six days back to today.
			int dayOffset = DAILY_DATA_SERIE_POINT_COUNT - (int) value - 1;
			Calendar clone = (Calendar) today.clone();
			clone.add(Calendar.DAY_OF_MONTH, -1 * dayOffset);
			String label = DateUtils.getDayLabel(clone.getTime());
			return new StringBuffer(label);
		}

		@Override
		public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}

		@Override
		public Number parse(String source, ParsePosition position) {
			throw new UnsupportedOperationException("Not yet implemented.");
		}
	}

	/**
	 * The raw-packet methods place reading i of range r at slot 4r + i counted from the end of a
	 * list.
	 */
	public static int BUCKET_SIZE = 4;

	/**
	 * Daily slots behind the week series; only the last seven are totalled and shown, the three
	 * older ones stay in the list.
	 */
	public static int DAILY_DATA_SERIE_POINT_COUNT = 10;

	public static int DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW = 30;

	public static final int DELAY = 5000;

	public static int HOURLY_DATA_SERIE_POINT_COUNT = 24;

	public static int LAYOUT_ID = R.layout.fragment_consumption_history;

	/**
	 * The y axis extends 10% above the tallest bar, e.g. a 200 peak gives an axis top of 220.
	 */
	public static final float MARGIN_ABOVE_MAX = 1.1f;

	/**
	 * Small positive values keep two decimals, so 0.05 gives "0.05", while 0.5, 0 and 12.34 get
	 * one decimal ("0.5", "0.0", "12.3") in a dot-decimal locale.
	 */
	public static String format(double d) {
		if(d > 0 && d < 0.1) {
			return format(d, 2);
		} else {
			return format(d, 1);
		}
	}

	/**
	 * Price per kWh applied in cost mode, reloaded from preferences by
	 * averageKWHCostPreferenceUpdated.
	 */
	public float averageKWHCost;

	@BindView(R.id.average_kwh_cost_label)
	public TextView averageKWHCostLabel;

	@BindView(R.id.button_cost)
	public TextView buttonCost;

	@BindView(R.id.button_energy)
	public TextView buttonEnergy;

	/**
	 * Largest plotted value of the day series, which sets the y-axis top; updateHourlyData only
	 * raises it, so it must be zeroed before a rebuild.
	 */
	public float currentDayViewDataMax;

	/**
	 * Same role as currentDayViewDataMax for the month series.
	 */
	public float currentMonthViewDataMax;

	/**
	 * Same role as currentDayViewDataMax for the week series.
	 */
	public float currentWeekViewDataMax;

	/**
	 * Fallback price from GraphUtils for the device language, used when no price is stored.
	 */
	public float defaultKWHCost;

	/**
	 * Ten daily values, the last being the most recent day; cost is applied only when copying into
	 * dailySerie, so this list is never converted.
	 */
	public LinkedList<Float> consumptionDailyData;

	/**
	 * 24 hourly values, the last being the most recent hour; this field initializer runs before
	 * the instance block below, which binds hourlySerie to the list.
	 */
	public LinkedList<Float> consumptionHourlyData = GraphUtils.getSizedList(HOURLY_DATA_SERIE_POINT_COUNT);

	public LinkedList<Float> consumptionMonthViewDailyData;

	/**
	 * Series drawn on the week tab, its points set by updateWeekViewDataSerie from
	 * consumptionDailyData.
	 */
	public SimpleXYSeries dailySerie;

	/**
	 * Set once the week series has been built; onTabSelected uses it for both week and month tabs
	 * to choose between redrawing and requesting daily data.
	 */
	public boolean dailyDataLoaded;

	public SimpleXYSeries hourlySerie;

	public LineAndPointFormatter mSeriesFormat;

	public XYPlot mPlot;

	@BindView(R.id.total_consumption_label)
	public TextView mTotalConsumptionLabel;

	public TabLayout mTabs;

	public SimpleXYSeries monthViewDailySerie;

	public boolean monthViewDataLoaded;

	/**
	 * Replaced on every updatePlot by a fresh horizontal-pan, no-zoom attachment.
	 */
	public PanZoom panZoom;

	public SharedPreferences preferences;

	/**
	 * The hosting activity's pager; onViewCreated turns its swiping off.
	 */
	public CustomViewPager viewPager;

	/**
	 * Per-tab sums of plotted values, in energy or currency units; the update methods add to them,
	 * so each must be zeroed before its series is rebuilt or the same data is counted twice.
	 */
	public float totalConsumption24h;

	public float totalConsumptionLastWeek;

	public float totalConsumptionLastMonth;

	/**
	 * When true, the update methods multiply each value by averageKWHCost / 1000 before plotting
	 * and totalling.
	 */
	public boolean isCostMode;

	/**
	 * Tab shown now; onTabSelected sets it before any data request so the redraw in onRead targets
	 * the new tab.
	 */
	public GraphType currentTabSelected;

	{
		consumptionDailyData = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT);
		hourlySerie = new SimpleXYSeries("Wh");
		// Y_VALS_ONLY makes each list index the x value, so slot i is plotted as bar i and later
		// list writes show up in the series.
		hourlySerie.setModel(consumptionHourlyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);

		dailySerie = new SimpleXYSeries("Wh");
		dailySerie.setModel(consumptionDailyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
		consumptionMonthViewDailyData = GraphUtils.getSizedList(DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW);

		monthViewDailySerie = new SimpleXYSeries("Wh");
		monthViewDailySerie.setModel(consumptionMonthViewDailyData, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);

		// dailyDataLoaded starts false, so the first week or month tab selection requests daily
		// data.
		dailyDataLoaded = false;
		monthViewDataLoaded = false;

		totalConsumption24h = 0;
		totalConsumptionLastWeek = 0;
		totalConsumptionLastMonth = 0;

		isCostMode = false;
		currentTabSelected = GraphType.LAST_24H;
	}

	/**
	 * Sends the same read key to every controller from getControllers; replies come back through
	 * onRead.
	 */
	private void read(final String readKey) {
		List<DeviceController> controllers = getControllers();
		for(final DeviceController controller : controllers) {
			controller.read(readKey);
		}
	}

	/**
	 * This method is called when the tab selected changes or if cost/energy
	 * mode is changed.
	 */
	private void updateCurrentTab() {

		// Zeroing is needed because the update methods add to the total and only raise the
		// maximum; without it, switching tab or mode would count the data again.
		if(currentTabSelected == GraphType.LAST_24H) {
			currentDayViewDataMax = 0;
			totalConsumption24h = 0;
			updateHourlyData();
		} else if(currentTabSelected == GraphType.WEEK_VIEW) {
			currentWeekViewDataMax = 0;
			totalConsumptionLastWeek = 0;
			updateWeekViewDataSerie();
		} else if(currentTabSelected == GraphType.MONTH_VIEW) {
			currentMonthViewDataMax = 0;
			totalConsumptionLastMonth = 0;
			updateMonthViewDataSerie();
		}

		updatePlot();
	}

	/**
	 * Consumption summed over the hours of the current day, taken from the
	 * legacy hourly series.
	 */
	public float todayConsumptionLegacy = 0;

	/**
	 * Updates each daily and month view data points given the data received
	 * from the controller
	 */
	private void updateDailyDataFromRawSerie(final int[] dataRaw) {
		final int rangeNumber = dataRaw[0];

		for(int i = 1; i < dataRaw.length; i++) {
			final float consumption = dataRaw[i] * 2.0f;
			// With ten daily slots, range 0 reading 1 lands in slot 9 and reading 4 in slot 6,
			// range 1 reading 1 in slot 5; only slots above 0 are written.
			final int dataIndex = dailySerie.size() - (BUCKET_SIZE * rangeNumber + i);
			if(dataIndex > 0) {
				consumptionDailyData.set(dataIndex, consumption);
			}
			// The 30-slot month list takes the same readings counting back from slot 29, e.g.
			// range 2 reading 3 goes to 30 - 11 = 19; an index below 0 is logged and the reading
			// dropped.
			final int dataIndexMonthView = monthViewDailySerie.size() - (BUCKET_SIZE * rangeNumber + i);
			if(dataIndexMonthView >= 0) {
				consumptionMonthViewDailyData.set(dataIndexMonthView, consumption);
			} else {
				Log.e(ConsumptionHistoryFragment.class.getName(),
						"updateDailyDataFromRawSerie() dataIndexMonthView = " + dataIndexMonthView
								+ " monthViewDailySerie.size() = " + monthViewDailySerie.size() + " rangeIndex = "
								+ rangeNumber + " i = " + i);
			}
		}

	}

	/**
	 * For each controller, copies the tail of its power_consumption_daily list into both daily
	 * lists and puts the hour-summed today value in the next slot.
	 */
	private void updateDailyConsumptionsSeriesLegacy() {
		List<DeviceController> controllers = getControllers();

		for(final DeviceController controller : controllers) {
			Object[] values = controller.getValues("power_consumption_daily");
			List<Integer> dailyPowerConsumption = null;
			if(values != null) {
				dailyPowerConsumption = (ArrayList<Integer>) values[0];
			}

			if(dailyPowerConsumption != null) {
				// With 15 entries iStart is 6, so entries 6..14 fill slots 0..8 and slot 9 gets
				// todayConsumptionLegacy; with only 5 entries all are copied to 0..4 and today
				// lands in slot 5, leaving later slots as they were.
				final int iStart = dailyPowerConsumption.size() - DAILY_DATA_SERIE_POINT_COUNT + 1;
				int original = 0;
				int legacyIndex = 0;

				// Likewise the last 29 entries fill month slots 0..28, leaving slot 29 for today
				// when the list holds at least 29 entries.
				final int iStartMonth = dailyPowerConsumption.size() - DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW + 1;
				int monthViewLegacyIndex = 0;
				for(int i = original; i < dailyPowerConsumption.size(); i++) {
					float value = dailyPowerConsumption.get(i);
					if(i >= iStart) {
						consumptionDailyData.set(legacyIndex, value);
						legacyIndex++;
					}
					if(i >= iStartMonth) {
						consumptionMonthViewDailyData.set(monthViewLegacyIndex, value);
						monthViewLegacyIndex++;
					}
				}

				// todayConsumptionLegacy holds what the last updateHourlyConsumptionsSeriesLegacy
				// run summed, so hourly data must be read first for today's bar to be current.
				consumptionDailyData.set(legacyIndex, todayConsumptionLegacy);
				consumptionMonthViewDailyData.set(monthViewLegacyIndex, todayConsumptionLegacy);
			}
		}
	}

	/**
	 * Copies the tail of each controller's power_consumption_hourly list into the hourly slots and
	 * sums the readings of the current day into todayConsumptionLegacy.
	 */
	private void updateHourlyConsumptionsSeriesLegacy() {
		final int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		final int hourOfDay2 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Reset once before the controller loop, so readings of several controllers add up while
		// their slots overwrite each other.
		todayConsumptionLegacy = 0;
		// At 14:xx iStartDay is 10, so in a 24-entry list entries 10..23, the last fourteen
		// readings, are summed.
		final int iStartDay = 24 - hourOfDay2;
		List<DeviceController> controllers = getControllers();
		for(final DeviceController controller : controllers) {

			Object[] values = controller.getValues("power_consumption_hourly");
			if(values != null) {
				List<Integer> hourlyPowerConsumption = (ArrayList<Integer>) values[0];
				// A 24-entry list gives iStart 1, so entries 1..23 fill slots 0..22 and slot 23 is
				// not written here.
				final int iStart = hourlyPowerConsumption.size() - HOURLY_DATA_SERIE_POINT_COUNT + 1;
				int original = 0;
				int legacyIndex = 0;
				for(int i = original; i < hourlyPowerConsumption.size(); i++) {
					float value = hourlyPowerConsumption.get(i);
					if(i >= iStart) {
						consumptionHourlyData.set(legacyIndex, value);
						legacyIndex++;
					}
					if(i >= iStartDay) {
						todayConsumptionLegacy += value;
					}
				}
			}

		}
	}

	/**
	 * Updates the hourly data serie to match the requested costs settings.
	 */
	private void updateHourlyData() {
		// The list keeps unconverted values and only the series gets the converted one; null slots
		// are skipped and keep their previous series point.
		for(int i = 0; i < consumptionHourlyData.size(); i++) {
			Float value = consumptionHourlyData.get(i);
			if(value != null) {
				if(isCostMode) {
					// At a price of 0.20 per kWh, 500 Wh becomes 0.20 / 1000 * 500 = 0.1.
					value = averageKWHCost / 1000 * value;
				}

				totalConsumption24h += value;

				if(value > currentDayViewDataMax) {
					currentDayViewDataMax = value;
				}
				// Zero or negative values still count in the total but are stored as null in the
				// series, so no bar is drawn for them.
				if(value > 0) {
					hourlySerie.setY(value, i);
				}
				else {
					hourlySerie.setY(null, i);
				}
			}
		}
	}

	private void updateHourlyDataFromRawSerie(final int[] dataRaw) {
		// dataRaw[0] is the range index, the following entries are readings in tenths
		final int rangeNumber = dataRaw[0];

		for(int i = 1; i < dataRaw.length; i++) {
			final float consumption = dataRaw[i] / 10f;
			// With 24 slots, range 0 reading 1 goes to slot 23 and range 5 reading 4 to slot 0; a
			// larger range gives a negative index, which LinkedList.set rejects with
			// IndexOutOfBoundsException.
			final int dataIndex = hourlySerie.size() - (BUCKET_SIZE * rangeNumber + i);
			consumptionHourlyData.set(dataIndex, consumption);
		}
	}

	/**
	 * Updates the data serie for the third graph
	 */
	private void updateMonthViewDataSerie() {
		// Follows the same rules as updateHourlyData: the list stays unconverted, null slots are
		// skipped and the total and maximum only grow.
		monthViewDataLoaded = true;
		// The loop starts at 0, so all thirty days are totalled and plotted.
		for(int i = 0; i < consumptionMonthViewDailyData.size(); i++) {
			Float value = consumptionMonthViewDailyData.get(i);
			if(value != null) {
				if(isCostMode) {
					value = averageKWHCost / 1000 * value;
				}

				totalConsumptionLastMonth += value;
				if(value > currentMonthViewDataMax) {
					currentMonthViewDataMax = value;
				}
				if(value > 0) {
					monthViewDailySerie.setY(value, i);
				}
				else {
					monthViewDailySerie.setY(null, i);
				}
			}
		}
	}

	/**
	 * Rebuilds the whole plot for currentTabSelected from series and totals already computed; it
	 * does not recompute data, so callers run the matching update method first.
	 */
	private void updatePlot() {
		mPlot.clear();

		int labelBackgroundColor = Color.WHITE;

		BarFormatter barFormatter;
		barFormatter = new BarFormatter(Color.WHITE, Color.WHITE);

		PointLabelFormatter plf = new PointLabelFormatter(labelBackgroundColor);
		barFormatter.setPointLabelFormatter(plf);

		barFormatter.setPointLabeler(consumptionBarLabeler);
		Date today = new Date();
		Calendar todayCalendar = GregorianCalendar.getInstance();
		todayCalendar.setTime(today);
		NumberFormat nb = null;

		double dataMax = 0;
		String chartTitle = null;

		switch(currentTabSelected) {
			case LAST_24H:
				// The hour is taken at drawing time, so hour labels follow the clock at each
				// redraw.
				nb = new DayViewDomainFormat(todayCalendar.get(Calendar.HOUR_OF_DAY));
				mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
				mPlot.addSeries(hourlySerie, barFormatter);
				// Shows slots 17..23 (16.5 to 23.5), the latest seven hours, while outer limits of
				// -0.5 to 23.5 let horizontal panning reach all 24.
				mPlot.setDomainBoundaries(-7.5 + 24, 23 + 0.5, BoundaryMode.FIXED);
				mPlot.getOuterLimits().set(-1 + 0.5, 23 + 0.5, 0, null);

				Date dayBeforeToday = DateUtils.getDayBefore(today);
				chartTitle = DateUtils.getDayMonthHourOnlyLabel(dayBeforeToday) + " "
						+ getString(R.string.to) + " "
						+ DateUtils.getDayMonthHourOnlyLabel(today);
				dataMax =currentDayViewDataMax;
				updateTotalConsumptionLabel24h(totalConsumption24h);
				break;

			case WEEK_VIEW:
				nb = new WeekViewDomainFormat(todayCalendar);
				mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
				mPlot.addSeries(dailySerie, barFormatter);

				// Shows slots 3..9 with outer limits on the same range, so this tab cannot pan;
				// slots 0..2 are never on screen, matching the seven slots updateWeekViewDataSerie
				// totals.
				mPlot.setDomainBoundaries(2 + 0.5, DAILY_DATA_SERIE_POINT_COUNT - 1 + 0.5, BoundaryMode.FIXED);

				mPlot.getOuterLimits().set(2 + 0.5, DAILY_DATA_SERIE_POINT_COUNT - 1 + 0.5, 0, null);

				chartTitle = DateUtils.getDayMonthLabel(DateUtils.getDateFrom(today, -7))
						+ " " + getString(R.string.to) + " " + DateUtils.getDayMonthLabel(todayCalendar.getTime());
				dataMax = currentWeekViewDataMax;
				updateTotalConsumptionLabelLastWeek(totalConsumptionLastWeek);
				break;

			case MONTH_VIEW:
				nb = new MonthViewDomainFormat(todayCalendar);
				mPlot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
				mPlot.addSeries(monthViewDailySerie, barFormatter);

				// Shows the last seven days (22.5 to 29.5) with outer limits over all 30 slots, so
				// panning can reach the older days.
				mPlot.setDomainBoundaries(DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - 7.5, DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - 0.5,
						BoundaryMode.FIXED);

				mPlot.getOuterLimits().set(0 - 0.5, DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - 0.5, 0, null);

				chartTitle = DateUtils.getDayMonthLabel(DateUtils.getDateFrom(today, -30))
						+ " " + getString(R.string.to) + " " + DateUtils.getDayMonthLabel(todayCalendar.getTime());
				dataMax = currentMonthViewDataMax;
				updateTotalConsumptionLabelLastMonth(totalConsumptionLastMonth);
				break;

			default:
				break;
		}

		// Math.max keeps a top of at least 1 when every value is zero; a maximum of 200 gives 220.
		mPlot.getInnerLimits().setMaxY(Math.max(1, dataMax * MARGIN_ABOVE_MAX));

		mPlot.getRenderer(BarRenderer.class).setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_GAP, 60);
		mPlot.setUserDomainOrigin(0);
		mPlot.setUserRangeOrigin(0);

		panZoom = PanZoom.attach(mPlot, PanZoom.Pan.HORIZONTAL, PanZoom.Zoom.NONE, PanZoom.ZoomLimit.MIN_TICKS);
		mPlot.setTitle(chartTitle);
		mPlot.getTitle().position(15f, HorizontalPositioning.ABSOLUTE_FROM_RIGHT, 20f, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.RIGHT_TOP);

		// Bottom-axis labels come from the tab's format chosen above, mapping bar index to hour or
		// date.
		mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(nb);

		mPlot.redraw();
	}

	/**
	 * In energy mode a total of 1000 Wh or more switches to kWh, so 1534 shows as 1.5 kWh and 950
	 * as 950.0 Wh; in cost mode the total is already in currency and only gets the locale's
	 * symbol.
	 */
	private void updateTotalConsumptionLabel24h(final double total) {
		if(isCostMode) {
			String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
			String costTodayString = format(total) + " " + currencySymbol;
			mTotalConsumptionLabel.setText(getString(R.string.format_cost_24h, costTodayString));
		}
		else {
			String unitLabel = getString(R.string.unit_wh);
			double valueFinal = total;
			if(valueFinal >= 1000) {
				valueFinal = valueFinal / 1000;
				unitLabel = getString(R.string.unit_kwh);

			}
			String consumptionTodayString = format(valueFinal) + " " + unitLabel;
			mTotalConsumptionLabel.setText(getString(R.string.format_consumption_24h, consumptionTodayString));
		}
	}

	/**
	 * Same rules as updateTotalConsumptionLabel24h, using the 30-day string resources.
	 */
	private void updateTotalConsumptionLabelLastMonth(final double total) {
		if(isCostMode) {
			String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
			String costTodayString = format(total) + " " + currencySymbol;
			mTotalConsumptionLabel.setText(getString(R.string.format_cost_30d, costTodayString));
		}
		else {
			String unitLabel = getString(R.string.unit_wh);
			double valueFinal = total;
			if(valueFinal >= 1000) {
				valueFinal = valueFinal / 1000;
				unitLabel = getString(R.string.unit_kwh);

			}
			String consumptionTodayString = format(valueFinal) + " " + unitLabel;
			mTotalConsumptionLabel.setText(getString(R.string.format_consumption_30d, consumptionTodayString));
		}
	}

	/**
	 * Same rules as updateTotalConsumptionLabel24h, using the seven-day string resources.
	 */
	private void updateTotalConsumptionLabelLastWeek(final double total) {
		if(isCostMode) {
			String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
			String costTodayString = format(total) + " " + currencySymbol;
			mTotalConsumptionLabel.setText(getString(R.string.format_cost_7d, costTodayString));
		}
		else {
			String unitLabel = getString(R.string.unit_wh);
			double valueFinal = total;
			if(valueFinal >= 1000) {
				valueFinal = valueFinal / 1000;
				unitLabel = getString(R.string.unit_kwh);
			}
			String consumptionTodayString = format(valueFinal) + " " + unitLabel;
			mTotalConsumptionLabel.setText(getString(R.string.format_consumption_7d, consumptionTodayString));
		}
	}

	/**
	 * Updates the data serie with the latest requested data
	 */
	private void updateWeekViewDataSerie() {
		dailyDataLoaded = true;
		// iStart is max(0, 10 - 7) = 3, so only slots 3..9 are totalled and plotted; the older
		// three keep whatever points they had.
		final int iStart = Math.max(0, consumptionDailyData.size() - 7);
		for(int i = iStart; i < consumptionDailyData.size(); i++) {
			Float value = consumptionDailyData.get(i);
			if(value != null) {
				if(isCostMode) {
					value = averageKWHCost / 1000 * value;
				}

				totalConsumptionLastWeek += value;
				if(value > currentWeekViewDataMax) {
					currentWeekViewDataMax = value;
				}
				if(value > 0) {
					dailySerie.setY(value, i);
				}
				else {
					dailySerie.setY(null, i);
				}
			}
		}
	}

	/**
	 * Reloads the price from the shared preference, falling back to defaultKWHCost, shows it as
	 * the currency symbol, the price and " / kWh", then rebuilds the current tab so cost mode uses
	 * the new price.
	 */
	public void averageKWHCostPreferenceUpdated() {
		String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
		averageKWHCost = preferences.getFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST,
				defaultKWHCost);
		averageKWHCostLabel.setText(currencySymbol + averageKWHCost + " / " + getString(R.string.unit_kwh));
		updateCurrentTab();
	}

	/**
	 * Positive values below 0.01 show as "<0.01"; every other value shows the result of
	 * MathUtils.round(value, 2).
	 */
	public PointLabeler consumptionBarLabeler = new PointLabeler() {

		@Override
		public String getLabel(final XYSeries s, final int i) {
			final float value = s.getY(i).floatValue();
			 if(value > 0 && value < 0.01){
				 return "<0.01";
			 } else {
				 return String.valueOf(MathUtils.round(value, 2));
			 }
			
		}
	};

	public void updateCostHistory() {
	}

	/**
	 * Runs after onViewCreated has set mPlot and mTabs; builds the tabs, requests data and draws
	 * the initial plot.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		updateTotalConsumptionLabel24h(0);
		
		mPlot.setRangeLabel("");
		mSeriesFormat = new LineAndPointFormatter(Color.RED, null, null, null);

		PointLabelFormatter plf = new PointLabelFormatter(Color.WHITE);
		mSeriesFormat.setPointLabelFormatter(plf);
		mSeriesFormat.configure(getActivity(), R.xml.plot);

		final TabLayout.Tab tabDay = mTabs.newTab();
		tabDay.setTag(GraphType.LAST_24H);
		tabDay.setText(R.string.day);

		final TabLayout.Tab tabWeek = mTabs.newTab();
		tabWeek.setTag(GraphType.WEEK_VIEW);
		tabWeek.setText(R.string.week);

		final TabLayout.Tab tabMonth = mTabs.newTab();
		tabMonth.setTag(GraphType.MONTH_VIEW);
		tabMonth.setText(R.string.month);

		mTabs.addTab(tabDay, true);
		mTabs.addTab(tabWeek, false);
		mTabs.addTab(tabMonth, false);

		// The listener is set after the tabs are added, so selecting the day tab in addTab does
		// not call onTabSelected.
		mTabs.setOnTabSelectedListener(this);

		final List<DeviceController> controllers = getControllers();
		for(final DeviceController controller : controllers) {

			// Connected controllers are asked for the mesh history and hourly series; a
			// BluefiController not connected this way gets only the mesh request, and only when it
			// reports Wi-Fi.
			if(controller.isConnected()) {
				controller.read("power_consumption_history_mesh");
				controller.read("power_consumption_hourly");
				totalConsumption24h = 0;// while waiting for the update
				totalConsumptionLastWeek = 0;// while waiting for the update
			}

			else if(controller instanceof BluefiController) {
				if(((BluefiController) controller).isWifiConnected()){
					controller.read("power_consumption_history_mesh");
				}
			}

		}

		// Draws the day tab with whatever the lists hold now; onRead redraws when replies arrive.
		updatePlot();
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		return true;
	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()) {
			case R.id.button_energy: {
				isCostMode = false;
				buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				buttonEnergy.setTextColor(getResources().getColor(R.color.header));
				buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				buttonCost.setTextColor(getResources().getColor(R.color.gray));

				// Changing series title
				hourlySerie.setTitle("Wh");
				dailySerie.setTitle("Wh");
				monthViewDailySerie.setTitle("Wh");
				break;
			}
			case R.id.button_cost: {
				isCostMode = true;
				buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				buttonEnergy.setTextColor(getResources().getColor(R.color.gray));

				buttonCost.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				buttonCost.setTextColor(getResources().getColor(R.color.header));

				// Changing series title
				String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
				hourlySerie.setTitle(currencySymbol);
				dailySerie.setTitle(currencySymbol);
				monthViewDailySerie.setTitle(currencySymbol);
				break;
			}
		}
		updateCurrentTab();
	}

	@Override
	public void onConnected(final DeviceController controller) {
		controller.read("power_state");
		controller.read("power_consumption_history_mesh");
		controller.read("power_consumption_hourly");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(LAYOUT_ID, container, false);
		// ButterKnife fills the @BindView fields here, which onViewCreated and later methods rely
		// on.
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onMtuChanged(final int mtu, final int status) {
		// not supported.
	}

	@Override
	public void onRead(final DeviceController controller, final String uid, final Object... values) {
		// Controllers with the power_consumption property are read through getValues lists; others
		// deliver raw range packets or a JSON history in values[0].
		if(CommonHelper.controllerHasProperty(controller, "power_consumption")) {
			if("power_consumption_hourly".equals(uid)) {
				updateHourlyConsumptionsSeriesLegacy();
				// Must be in this order since it appends and override the
				// legacy
				// values
				totalConsumption24h = 0;
				updateHourlyData();

				updatePlot();
			} else if("power_consumption_daily".equals(uid)) {
				// Both week and month series come from this one daily reply, and
				// updateWeekViewDataSerie sets dailyDataLoaded.
				updateDailyConsumptionsSeriesLegacy();
				// Must be in this order since it appends and override the
				// legacy
				// values
				updateWeekViewDataSerie();
				updateMonthViewDataSerie();
				updatePlot();
			}
		} else {
			if("power_consumption_hourly".equals(uid)) {
				// The 24h total and maximum are zeroed so the update methods rebuild them.
				currentDayViewDataMax = 0;
				totalConsumption24h = 0;
				updateHourlyDataFromRawSerie((int[]) values[0]);
				// Each range packet comes in its own onRead: the total is made anew from the whole
				// series, not added to.
				updateHourlyData();
				updatePlot();
			} else if("power_consumption_daily".equals(uid)) {
				// All four week and month accumulators are zeroed because both series are rebuilt
				// from the updated lists.
				currentWeekViewDataMax = 0;
				totalConsumptionLastWeek = 0;
				currentMonthViewDataMax = 0;
				totalConsumptionLastMonth = 0;
				updateDailyDataFromRawSerie((int[]) values[0]);
				updateWeekViewDataSerie();
				updateMonthViewDataSerie();
				updatePlot();

			} else if("power_consumption_monthly".equals(uid)) {
			} else if("power_consumption_history_mesh".equals(uid)) {
				// An array of days, each an array of hourly integers, with the newest day and hour
				// last.
				final JSONArray rawData = (JSONArray) values[0];
				// Generate hourly Serie

				float todayConsumption = 0;

				// Each write cursor starts at the last slot of its list and moves backwards, so
				// the newest reading lands in the last slot.
				int hourlyIndex = HOURLY_DATA_SERIE_POINT_COUNT - 1;
				int dailyIndex = DAILY_DATA_SERIE_POINT_COUNT - 1;
				int dailyIndexMonth = DAILY_DATA_SERIE_POINT_COUNT_MONTH_VIEW - 1;

				// hour of day
				final int HOURS_IN_DAY = 24;
				final int[] todayData = new int[HOURS_IN_DAY];

				// Walk the days from the last entry backwards
				for(int i = rawData.length() - 1; i > -1; i--) {
					try {
						final JSONArray tempArray = rawData.getJSONArray(i);
						for(int j = tempArray.length() - 1; j > -1; j--) {
							final int current = tempArray.getInt(j);
							
							// Only the first 24 readings seen, the newest, reach the hourly list,
							// scaled by 1/10; older readings still count toward their day's sum.
							if(hourlyIndex > -1) {
								todayData[hourlyIndex] = current;
								consumptionHourlyData.set(hourlyIndex, current / 10f);
								hourlyIndex--;
							}
							// The day's sum uses the unscaled readings.
							todayConsumption += current;
						}
						// With 12 days, the newest fills daily slot 9 and month slot 29, the ten
						// newest fill daily slots 9..0, and the two oldest reach only month slots
						// 19 and 18; days beyond thirty are summed but not stored.
						if(dailyIndex > -1) {
							consumptionDailyData.set(dailyIndex, todayConsumption);
							dailyIndex--;
						}

						if(dailyIndexMonth > -1) {
							consumptionMonthViewDailyData.set(dailyIndexMonth, todayConsumption);
							dailyIndexMonth--;
						}
						todayConsumption = 0;

					} catch(final JSONException e) {
						// A day that fails to parse leaves the daily cursors unmoved, so the next
						// older day takes its slots.
						e.printStackTrace();
					}
				}
				// Everything is rebuilt from scratch, and updateWeekViewDataSerie sets
				// dailyDataLoaded, so week and month tabs later redraw without asking for daily
				// data.
				currentDayViewDataMax = 0;
				totalConsumption24h = 0;
				currentWeekViewDataMax = 0;
				totalConsumptionLastWeek = 0;
				currentMonthViewDataMax = 0;
				totalConsumptionLastMonth = 0;
				updateHourlyData();
				updateWeekViewDataSerie();
				updateMonthViewDataSerie();
				updatePlot();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTabReselected(final TabLayout.Tab tab) {
		// do nothing
	}

	@Override
	public void onTabSelected(final TabLayout.Tab tab) {
		// The day tab always redraws from memory; week and month redraw only once daily data is
		// built, otherwise power_consumption_daily is requested and the redraw waits for onRead.
		if(tab.getTag() == GraphType.LAST_24H) {
			currentTabSelected = GraphType.LAST_24H;
			updateCurrentTab();
		} else if(tab.getTag() == GraphType.WEEK_VIEW) {
			currentTabSelected = GraphType.WEEK_VIEW;
			if(dailyDataLoaded == true) {
				updateCurrentTab();
			} else {
				final List<DeviceController> controllers = getControllers();
				for(final DeviceController controller : controllers) {
					controller.read("power_consumption_daily");
				}
			}
		} else if(tab.getTag() == GraphType.MONTH_VIEW) {
			currentTabSelected = GraphType.MONTH_VIEW;
			// The month tab shares dailyDataLoaded because every onRead path that fills daily data
			// builds the week and month series together.
			if(dailyDataLoaded == true) {
				updateCurrentTab();
			} else {
				final List<DeviceController> controllers = getControllers();
				for(final DeviceController controller : controllers) {
					controller.read("power_consumption_daily");
				}
			}
		}
	}

	@Override
	public void onTabUnselected(final TabLayout.Tab tab) {
		// do nothing
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Whatever the action, the pager may intercept touches again; returning false leaves the
		// event unconsumed for other handlers.
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
		}
		// allow viewpager to intercept touch events
		viewPager.requestDisallowInterceptTouchEvent(false);

		return false;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		mTabs = (TabLayout) view.findViewById(android.R.id.tabs);
		// The pager belongs to the hosting activity, not this view, and its swiping is turned off.
		viewPager = (CustomViewPager) getActivity().findViewById(R.id.view_pager);
		viewPager.setSwipeEnabled(false);
		mPlot = (XYPlot) view.findViewById(R.id.plot);
		mPlot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
		mPlot.getLegend().setVisible(true);
		mPlot.getLegend().position(0, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 0, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);
		mPlot.getGraph().setRangeGridLinePaint(null);
		mPlot.getGraph().setDomainGridLinePaint(null);
		mPlot.setOnTouchListener(this);
		XYGraphWidget.LineLabelStyle lineLabelStyle = mPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM);
		lineLabelStyle.getPaint().setTextAlign(Paint.Align.CENTER);
		lineLabelStyle.setRotation(0);
		// Energy mode is the starting state, so its button starts underlined.
		buttonEnergy.setPaintFlags(buttonEnergy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		buttonEnergy.setOnClickListener(this);
		buttonCost.setOnClickListener(this);

		preferences = getContext().getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);
		// The fallback price depends on the device's language code.
		defaultKWHCost = GraphUtils.getDefaultKWHPrice(Locale.getDefault().getLanguage());

		// Loads the price and draws the current tab; this needs mPlot, which is assigned above.
		averageKWHCostPreferenceUpdated();

		// Opens a dialog prefilled with the current price; OK stores the parsed value and applies
		// it through averageKWHCostPreferenceUpdated.
		averageKWHCostLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Set up the input
				final EditText input = new EditText(getActivity());
				input.setText(String.valueOf(averageKWHCost));
				input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

				String currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
				builder.setTitle(getString(R.string.pop_up_average_kwh_cost, currencySymbol));
				builder.setView(input);

				input.setRawInputType(Configuration.KEYBOARD_12KEY);

				// Set up the buttons
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Comma decimals are accepted: "0,25" becomes "0.25" and parses as 0.25.
						String valueString = input.getText().toString().replace(',', '.');
						float averageKWHCost_new = Float.parseFloat(valueString);
						preferences.edit().putFloat(ConsumptionCurrentFragment.PREF_KEY_DEFAULT_AVERAGE_KWH_COST, averageKWHCost_new).apply();
						averageKWHCostPreferenceUpdated();

					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);

				final AlertDialog alertDialog = builder.show();
				final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				input.addTextChangedListener(new FloatTextWatcher(positiveButton));

				// Clearing these flags and forcing the soft input visible makes the keyboard
				// appear with the dialog.
				alertDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				alertDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				input.requestFocus();

			}
		});
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When this page becomes visible the price is reloaded from the key shared with
		// ConsumptionCurrentFragment and the current tab redrawn.
		if(isVisible() && isVisibleToUser) {
			averageKWHCostPreferenceUpdated();
		}
	}

	public static String format(double d, int decimal_place) {
		// Uses the default locale's NumberFormat with exactly decimal_place fraction digits, so
		// 1.5 with 2 gives "1.50" in a dot-decimal locale; grouping separators follow the locale.
		NumberFormat f = NumberFormat.getInstance();
		f.setMinimumFractionDigits(decimal_place);
		f.setMaximumFractionDigits(decimal_place);
		return f.format(d);
	}
}
