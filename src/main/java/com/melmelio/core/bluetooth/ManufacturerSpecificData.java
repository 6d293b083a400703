/*
 * Reads device details from a Bluetooth manufacturer-specific data array at fixed offsets. Every
 * getter except getFloatAsString first checks for the prefix bytes 0x60, 0x01. Each one returns
 * its default (or null) when the prefix is absent or the array is too short, because the
 * IndexOutOfBoundsException is caught. The product id is always the pair msd[9], msd[8] in
 * reversed order, and getBatteryLevel uses that pair to choose where the battery byte is.
 */
package com.melmelio.core.bluetooth;

import com.melmelio.core.util.DeviceUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class ManufacturerSpecificData {

    public static NumberFormat twoDecimalsFormat = new DecimalFormat("#.##");

    /**
     * Depending on the product id, the battery comes from msd[13], from the default, or from
     * msd[18].
     */
    public static int getBatteryLevel(byte[] msd, int defaultBatteryLevel) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                if (DeviceUtils.isRCUDevice(new byte[]{msd[9], msd[8]})) {
                    return (msd[13] & 0xff);
                } else if (DeviceUtils.isEGLOPIR(new byte[]{msd[9], msd[8]})) {
                    return (msd[13] & 0xff);
                } else if (DeviceUtils.isMeshDevice(new byte[]{msd[9], msd[8]}) ||
                        Arrays.equals(new byte[]{msd[9], msd[8]}, new byte[]{0x00, 0x19}) ||
                        Arrays.equals(new byte[]{msd[9], msd[8]}, new byte[]{0x00, 0x1A})) {
                    return defaultBatteryLevel;
                } else {
                    // The mask reads the byte as unsigned, so 0xC8 gives 200 instead of -56.
                    return (msd[18] & 0xff);
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return defaultBatteryLevel;
    }

    public static String getFirmwareVersion(byte[] msd, boolean legacyDevice, String defaultFirmwareVersion) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                // A byte printed with %d stays signed, so a value above 0x7F shows as negative;
                // msd[10..12] = 1, 2, 3 gives "1.2.3".
                return String.format(Locale.US, "%d.%d.%d", msd[10], msd[11], msd[12]);
            } else if (legacyDevice) {
                // Here msd[1] is split into decimal tens and units: msd[0] = 2 and msd[1] = 15
                // give "2.1.5".
                return String.format(Locale.US, "%d.%d.%d", msd[0], (msd[1] & 0xff) / 10, (msd[1] & 0xff) % 10);
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return defaultFirmwareVersion;
    }

    public static String getFirmwareVersionBluefiDevice(byte[] msd) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                return String.format(Locale.US, "%d.%d.%d", msd[14], msd[15], msd[16]);
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return null;
    }

    /**
     * With twoDecimalsFormat, 3.14159 becomes "3.14" and 2.0 becomes "2".
     */
    public static String getFloatAsString(double value, NumberFormat numberFormat) {
        return numberFormat.format(value);
    }

    public static String getHardwareAddress(byte[] msd, String defaultHardwareAddress) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                // Bytes 2 to 7 are printed in reverse; for a negative byte, %X adds 256, so -56
                // prints as "C8".
                return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", msd[7], msd[6], msd[5], msd[4], msd[3], msd[2]);
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return defaultHardwareAddress;
    }

    public static String getHardwareVersion(byte[] msd, String defaultHardwareVersion, boolean meshDevice, String modelName) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                String hardwareVersion = String.format(Locale.US, "%d.%d.%d", msd[10], msd[11], msd[12]);
                String[] hardwareVersions = hardwareVersion.split("\\.");
                if (meshDevice) {
                    // The parts are joined as digits: "1.2.3" gives 123 and returns "2.0", "1.1.2"
                    // gives 112 and returns "1.0", and "1.2.4" gives 124 and reads msd[14] and
                    // msd[15].
                    int hardwareVersionValue = Integer.parseInt(hardwareVersions[0] + hardwareVersions[1] + hardwareVersions[2]);
                    if (hardwareVersionValue > 112) {
                        if (hardwareVersionValue == 123) {
                            return "2.0";
                        } else {
                            return String.format(Locale.US, "%d.%d", msd[14], msd[15]);
                        }
                    } else {
                        return "1.0";
                    }
                } else {
                    // For non-mesh devices, a model name containing "SMLm" picks "1.1" over "1.0",
                    // both here and when bytes 18 and 19 read "0.0".
                    if (hardwareVersion.equals("1.0.2")) {
                        if (modelName.indexOf("SMLm") > -1) {
                            return "1.1";
                        } else {
                            return "1.0";
                        }
                    } else {
                        String smartlabHardwareVersion = String.format(Locale.US, "%d.%d", msd[18], msd[19]);
                        if (smartlabHardwareVersion.equals("0.0")) {
                            if (modelName.indexOf("SMLm") > -1) {
                                return "1.1";
                            } else {
                                return "1.0";
                            }
                        } else {
                            return smartlabHardwareVersion;
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return defaultHardwareVersion;
    }

    public static int getPowerState(byte[] msd, int defaultPowerState) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                // Only the lowest bit of msd[13] is kept, so the result is 0 or 1; getBatteryLevel
                // reads this same byte for some products.
                return (msd[13] & 0x01);
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return defaultPowerState;
    }

    public static byte[] getProductId(byte[] msd, byte[] defaultProductId) {
        try {
            if (msd[0] == 0x60 && msd[1] == 0x01) {
                return new byte[]{msd[9], msd[8]};
            }
        } catch (IndexOutOfBoundsException e) {
        }

        return defaultProductId;
    }

}
