/*
 * Immutable scan hit built by BluetoothLeScannerCompat from either scan API: the device, its
 * advertisement record and the signal strength.
 */
package com.melmelio.bluetooth.le;

import android.bluetooth.BluetoothDevice;

public class ScanResultCompat {
	public final BluetoothDevice mDevice;

	public final ScanRecordCompat mScanRecord;

	/**
	 * Received signal strength in dBm, as the platform reports it.
	 */
	public final int mRssi;

	public ScanResultCompat(BluetoothDevice device, ScanRecordCompat scanRecord, int rssi) {
		mDevice = device;
		mScanRecord = scanRecord;
		mRssi = rssi;
	}

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    public ScanRecordCompat getScanRecord() {
        return mScanRecord;
    }
}
