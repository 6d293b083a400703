/*
 * Receives each scan hit as a ScanResultCompat, whichever platform scan API found it.
 */
package com.melmelio.bluetooth.le;

public abstract class ScanCallbackCompat {
	public abstract void onScanResult(ScanResultCompat result);
}
