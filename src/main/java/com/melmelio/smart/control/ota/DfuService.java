package com.melmelio.smart.control.ota;

import android.app.Activity;
import android.os.Build;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Nordic DFU service whose notification leads back to GenericOTAActivity.
 */
public class DfuService extends DfuBaseService {

	@Override
	public void onCreate() {
		super.onCreate();
		// From Android 8 the progress notification shows only in the library's channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			DfuServiceInitiator.createDfuNotificationChannel(this);
	}

	@Override
	public Class<? extends Activity> getNotificationTarget() {
		// We want that the notification opens the generic OTA Activity
		return GenericOTAActivity.class;
	}
}
