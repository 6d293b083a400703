package com.melmelio.core.util;

import java.text.DecimalFormat;

/**
 * Numeric helpers: mapping between UI progress (0..100, the SeekBar default scale) and device
 * ranges, rounding and number formatting.
 */
public class MathUtils {

    private static final int PROGRESS_MAX = 100;

    /** At most two decimals, e.g. 24 gives "24" and 1.256 gives "1.26". */
    public static final DecimalFormat twoDecimalsFormat = new DecimalFormat("0.##");

    /**
     * Linear map of a progress onto min..max, rounded to the nearest int. min may be above max.
     */
    public static int progressToValue(int progress, int min, int max) {
        return Math.round(min + (max - min) * progress / (float) PROGRESS_MAX);
    }

    /**
     * Inverse of progressToValue, rounded to the nearest int.
     */
    public static int valueToProgress(int value, int min, int max) {
        return Math.round((value - min) * PROGRESS_MAX / (float) (max - min));
    }

    /**
     * value rounded to the given number of decimal places.
     */
    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    public static String getFloatAsString(float value, DecimalFormat format) {
        return format.format(value);
    }
}
