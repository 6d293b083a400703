/*
 * Holds a hit's raw advertisement bytes, which can be null.
 */
package com.melmelio.bluetooth.le;

public class ScanRecordCompat {
	public final byte[] mBytes;

	public ScanRecordCompat(byte[] bytes) {
		mBytes = bytes;
	}

	public byte[] getBytes(){
		return mBytes;
	}
}
