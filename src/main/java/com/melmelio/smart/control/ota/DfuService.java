package com.melmelio.smart.control.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service whose notification leads back to GenericOTAActivity.
 */
public class DfuService extends DfuBaseService {

	@Override
	public Class<? extends Activity> getNotificationTarget() {
		// We want that the notification opens the generic OTA Activity
		return GenericOTAActivity.class;
	}
}
