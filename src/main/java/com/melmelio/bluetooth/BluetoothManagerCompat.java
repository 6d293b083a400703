/*
 * Looks up the BluetoothAdapter once and caches it in a static field for the whole process.
 */
package com.melmelio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class BluetoothManagerCompat {
	public static BluetoothAdapter mBluetoothAdapter;

	public static BluetoothAdapter getAdapter(Context context) {
		// The context is used only until an adapter is found; a null result, as on hardware
		// without Bluetooth, is looked up again on the next call.
		if (mBluetoothAdapter == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			} else {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		}

		return mBluetoothAdapter;
	}
}
