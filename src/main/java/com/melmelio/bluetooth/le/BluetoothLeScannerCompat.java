/*
 * Starts and stops Bluetooth LE scans from API 18 up, hiding the split between the Lollipop
 * BluetoothLeScanner API and the older BluetoothAdapter.startLeScan. Each ScanCallbackCompat is
 * wrapped in a platform callback that turns every hit into a ScanResultCompat. The wrapper is kept
 * in one of two maps keyed by the caller's callback, so stopScan must get the same object that
 * started the scan. Below API 18, or with a null adapter, both calls do nothing.
 */
package com.melmelio.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLeScannerCompat {
	/**
	 * Single shared instance; the adapter passed on the first getBluetoothLeScanner call is kept,
	 * and adapters passed later are ignored.
	 */
	public static BluetoothLeScannerCompat sInstance;

	public BluetoothAdapter mAdapter;

	/**
	 * Wrappers for API 21+ scans, keyed by the caller's callback.
	 */
	public Map<ScanCallbackCompat, ScanCallback> mScanCallback;
	/**
	 * Wrappers for API 18 to 20 scans, keyed by the caller's callback.
	 */
	public Map<ScanCallbackCompat, BluetoothAdapter.LeScanCallback> mLeScanCallback;

	public BluetoothLeScannerCompat(BluetoothAdapter bluetoothAdapter) {
		mAdapter = bluetoothAdapter;
		mScanCallback = new HashMap<>();
		mLeScanCallback = new HashMap<>();
	}

	public synchronized static BluetoothLeScannerCompat getBluetoothLeScanner(BluetoothAdapter bluetoothAdapter) {
		if (sInstance == null) {
			sInstance = new BluetoothLeScannerCompat(bluetoothAdapter);
		}

		return sInstance;
	}

	public void startScan(ScanCallbackCompat callback) {
		// Uses the builder's defaults, with no scan mode set.
		startScan(new ScanSettingsCompat.Builder().build(), callback);
	}

	public void stopScan(ScanCallbackCompat callback) {
		if(mAdapter == null) return;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
			// A null scanner, as when Bluetooth is off, leaves the wrapper in the map, so a later
			// stopScan can still find it.
			if(scanner != null) {
				ScanCallback scanCallback;
				if ((scanCallback = mScanCallback.remove(callback)) != null) {
					scanner.stopScan(scanCallback);
				}
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			BluetoothAdapter.LeScanCallback leScanCallback;
			if ((leScanCallback = mLeScanCallback.remove(callback)) != null) {
				mAdapter.stopLeScan(leScanCallback);
			}
		}
	}

	public void startScan(ScanSettingsCompat settingsCompat, final ScanCallbackCompat callback) {
		if(mAdapter == null) return;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
			if(scanner != null) {
				ScanCallback scanCallback;
				// Taking out an existing wrapper and putting it back lets a second start with the
				// same callback reuse one platform callback, rather than create a second one that
				// stopScan could not reach.
				if ((scanCallback = mScanCallback.remove(callback)) == null) {
					scanCallback = new ScanCallback() {
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							BluetoothDevice bluetoothDevice = result.getDevice();
							byte[] scanRecord = null;

							// The record can be null; then the result carries a ScanRecordCompat
							// holding null bytes.
							if(result.getScanRecord() != null){
								scanRecord = result.getScanRecord().getBytes();
							}

							int rssi = result.getRssi();

							callback.onScanResult(
									new ScanResultCompat(
											bluetoothDevice,
											new ScanRecordCompat(scanRecord),
											rssi
									)
							);
						}
					};
				}

				mScanCallback.put(callback, scanCallback);
				// A null filter list reports every advertising device.
				scanner.startScan(null, settingsCompat.getScanSettings(), scanCallback);
			}
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			BluetoothAdapter.LeScanCallback leScanCallback;
			if ((leScanCallback = mLeScanCallback.remove(callback)) == null) {
				leScanCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
						callback.onScanResult(
								new ScanResultCompat(
										device,
										new ScanRecordCompat(scanRecord),
										rssi
								)
						);
					}
				};
			}

			mLeScanCallback.put(callback, leScanCallback);
			mAdapter.startLeScan(leScanCallback);
		}
	}
}
