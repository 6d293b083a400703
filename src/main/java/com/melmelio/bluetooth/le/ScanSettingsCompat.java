/*
 * Wraps platform ScanSettings so callers can build scan settings on any API level. Below Lollipop
 * there is no platform builder, so setScanMode is ignored and build wraps null.
 */
package com.melmelio.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScanSettingsCompat {
    /**
     * These match the platform ScanSettings scan-mode values and are passed unchanged to
     * ScanSettings.Builder.setScanMode.
     */
    public static final int SCAN_MODE_LOW_POWER = 0;
    public static final int SCAN_MODE_BALANCED = 1;
    public static final int SCAN_MODE_LOW_LATENCY = 2;

    /**
     * Null when built below Lollipop.
     */
    public final ScanSettings mScanSettings;

    public ScanSettingsCompat(ScanSettings scanSettings) {
        mScanSettings = scanSettings;
    }

    public ScanSettings getScanSettings() {
        return mScanSettings;
    }

    public static class Builder{
        public final ScanSettings.Builder mBuilder;

        public Builder(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder = new ScanSettings.Builder();
            } else {
                mBuilder = null;
            }
        }

        public Builder setScanMode(int scanMode) {
            if(mBuilder != null){
                mBuilder.setScanMode(scanMode);
            }

            return this;
        }

        public ScanSettingsCompat build(){
            if(mBuilder != null){
                return new ScanSettingsCompat(mBuilder.build());
            }

            return new ScanSettingsCompat(null);
        }
    }
}
