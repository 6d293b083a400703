/*
 * Motion-sensor and night-light settings, plus static helpers that convert between a slider
 * progress, a lux range id and a lux label. The progress to id mapping and its inverse round-trip
 * for progress 0 to 5, and the lux id and lux label helpers share the same band limits.
 */
package com.melmelio.core.model;

public class PIRConfig implements Cloneable {
    //Constant
    public static int MIN_TIMEOUT_DURATION = 20;
    public static int MAX_TIMEOUT_DURATION = 600;
    //Params
    public int nightLightEnabled;
    public int luminosityThreshold;
    public int motionSensorEnabled;
    public int motionSensorTimeout;
    public Object nightLightScene;
    public Object motionSensorScene;
    public int nightlightBrightness;
    public int motionSensorBrightness;
    public int motionSensorSensitivity;
    public int nightLightModeType;
    public int motionSensorModeType;

    public PIRConfig() {
    }

    /**
     * The default is a fresh instance, with every int field 0 and both scene fields null.
     */
    public static PIRConfig getDefaultPIRConfig() {
        return new PIRConfig();
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the two scene objects with
            // the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the threshold, the enable flags, the sensitivity and the timeout go into the text.
        sb.append("luminosityThreshold = ").append(luminosityThreshold).append(" nightLightEnabled = ").append(nightLightEnabled).append
                (" motionSensorEnabled = ").append(motionSensorEnabled).append(" motionSensorSensitivity = ").append(
                motionSensorSensitivity).append(" timeout = ").append(motionSensorTimeout);
        return sb.toString();
    }

    /**
     * -1 maps to id 0, progress p from 0 to 4 maps to p + 1, and anything above 4 maps to 6. Other
     * negatives skip the first two tests and land on the <= 1 test, so -5 gives 2.
     */
    public static int getLuxRangeIdFromProgress(int lightIntensityProgress) {
        if (lightIntensityProgress == -1) {
            return 0;
        } else if (lightIntensityProgress == 0) {
            return 1;
        } else if (lightIntensityProgress <= 1) {
            return 2;
        } else if (lightIntensityProgress <= 2) {
            return 3;
        } else if (lightIntensityProgress <= 3) {
            return 4;
        } else if (lightIntensityProgress <= 4) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * Inverse of getLuxRangeIdFromProgress: ids 0 and 1 both give 0, ids 2 to 5 give id - 1, and 6
     * or more give 5. So progress 3 gives id 4, which gives back 3.
     */
    public static int getProgressFromRangeId(int rangeId) {
        if (rangeId <= 1) {
            return 0;
        } else if (rangeId == 2) {
            return 1;
        } else if (rangeId == 3) {
            return 2;
        } else if (rangeId == 4) {
            return 3;
        } else if (rangeId == 5) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * The range id of the band that getLuxRangeStringFromPercent gives this reading: 1 for
     * "0-5 Lux" up to 6 for "101-2000 Lux".
     */
    public static int getLuxRangeIdFromLux(int lux) {
        // For example, 40 lux fails the <= 30 test and passes <= 50, giving id 4.
        if (lux <= 5) {
            return 1;
        } else if (lux <= 15) {
            return 2;
        } else if (lux <= 30) {
            return 3;
        } else if (lux <= 50) {
            return 4;
        } else if (lux <= 99) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * -1 means no reading and gives an empty string; other values use the same limits as
     * getLuxRangeIdFromLux, so 20 gives "16-30 Lux", matching id 3.
     */
    public static String getLuxRangeStringFromPercent(int luxPercent) {
        if (luxPercent == -1) {
            return "";
        } else if (luxPercent <= 5) {
            return "0-5 Lux";
        } else if (luxPercent <= 15) {
            return "6-15 Lux";
        } else if (luxPercent <= 30) {
            return "16-30 Lux";
        } else if (luxPercent <= 50) {
            return "31-50 Lux";
        } else if (luxPercent <= 99) {
            return "51-100 Lux";
        } else {
            return "101-2000 Lux";
        }
    }

}
