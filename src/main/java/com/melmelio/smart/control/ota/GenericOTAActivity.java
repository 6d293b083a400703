/*
 * Screen that runs one firmware update and shows its progress, choosing among three update paths
 * from the OTA type extra: mesh, Nordic DFU or plug. The static builders make the launching
 * intent, and the start button leads through an optional confirmation to startUpdate, which stops
 * BLE scanning, locks navigation and starts the matching service. Mesh and plug services report
 * through broadcasts that initReceiver handles, while Nordic DFU reports through the
 * DfuProgressListener callbacks. Those callbacks turn each event into a code for updateProgress,
 * which also stores it in mProgress so it survives recreation. Every closing dialog uses this
 * activity as its dismiss listener, which stops the service and finishes the screen.
 */
package com.melmelio.smart.control.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smartledrx.SmartLEDRx;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.error.GattError;

@SuppressWarnings("JavaDoc")
public class GenericOTAActivity extends ToolbarActivity implements DfuProgressListener, DialogInterface.OnDismissListener, View.OnClickListener {

	/**
	 * Returned from onRegisterScanner.
	 */
	public static final String[] SCANNERS = new String[] {
			"BLE_SCANNER"
	};
	public static final String EXTRA_MODEL_NAME = "MODEL_NAME";
	public static final String KEY_PROGRESS = "progress";
	public static final String EXTRA_OTA_TYPE = "OTA_TYPE";
	public static final String EXTRA_VERSION = "VERSION";
	public static final String EXTRA_RELEASE_NOTE = "RELEASE_NOTE";
	public static final String NOTIF_PROGRESS = "PROGRESS";
	public static final String NOTIF_STATE = "STATE";
	public static final String NOTIF_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	public TextView mUpdateStateTV;
	public ProgressBar mProgressBar;
	public Bundle mExtras;
	public Button mStartUpdate;
	public BroadcastReceiver mReceiver;
	public AlertDialog firmwareUpdateAbortedDialog;
	/**
	 * Last code passed to updateProgress: a negative state, a percentage or a GATT error, saved in
	 * onSaveInstanceState and replayed in onCreate.
	 */
	public int mProgress;
	/**
	 * Set only when startUpdate starts a service; the Nordic path that only shows a progress value
	 * leaves it null, so onDismiss has nothing to stop.
	 */
	public Intent mServiceIntent;

	public static final int LAYOUT_ID = R.layout.activity_firmware_upgrade;

	@Override
	public void setContentView() {
		setContentView(LAYOUT_ID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		entryPointNeeded = true;
		isOTA = true;

		mExtras = getIntent().getExtras();

		mUpdateStateTV = (TextView) findViewById(R.id.update_state);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		TextView warning = (TextView) findViewById(R.id.warning);
		String unknownDevice = getString(R.string.unknown_device);
		warning.setText(getString(R.string.firmware_update_warning, mExtras.getString(EXTRA_MODEL_NAME, unknownDevice)));
		mStartUpdate = (Button) findViewById(R.id.start_update);
		mStartUpdate.setOnClickListener(this);
		TextView mRelaseNoteTV = (TextView) findViewById(R.id.release_note);
		TextView mNewVersionTV = (TextView) findViewById(R.id.new_version);

		String mReleaseNote = getIntent().getStringExtra(EXTRA_RELEASE_NOTE);
		String newVersion = getIntent().getStringExtra(EXTRA_VERSION);

		mRelaseNoteTV.setText(mReleaseNote);
		mNewVersionTV.setText(getString(R.string.release_note_news, newVersion));

		// After recreation the saved code is replayed, so a saved completion, abort or GATT error
		// code shows its dialog again; only a fresh launch enables back navigation and the start
		// button.
		if (savedInstanceState != null) {
			int progress = savedInstanceState.getInt(KEY_PROGRESS);
			updateProgress(progress);

		} else {
			// enableToolbar also sets the state text and a full bar; startUpdate clears the text
			// and makes the bar indeterminate before the update runs.
			enableToolbar();
			mStartUpdate.setEnabled(true);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the abort dialog so it does not outlive the window it belongs to.
		if ((firmwareUpdateAbortedDialog != null) && firmwareUpdateAbortedDialog.isShowing()) {
			firmwareUpdateAbortedDialog.dismiss();
		}
		DfuServiceListenerHelper.unregisterProgressListener(this, this);
		// The receiver was registered twice, once per filter; a single unregisterReceiver removes
		// both registrations.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
	}

	private void initReceiver() {
		// The abort dialog is built here, before any broadcast arrives, so the receiver only has
		// to show it.
		firmwareUpdateAbortedDialog = new AlertDialog.Builder(this).setTitle(R.string.firmware_update)
				.setMessage(R.string.firmware_update_aborted).setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(this).create();

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// These state codes are separate from those of updateProgress: here -5 means
				// completed and -3 aborted, and any other value, 0 included, is treated as a
				// percentage read from NOTIF_PROGRESS.
				switch (intent.getIntExtra(NOTIF_STATE, 0)) {
				case -1: // connecting
					mUpdateStateTV.setText(R.string.dfu_connecting);
					mProgressBar.setIndeterminate(true);
					break;
				case -2: // installing
					mUpdateStateTV.setText(R.string.dfu_installing);
					mProgressBar.setIndeterminate(false);
					mProgressBar.setProgress(0);
					break;
				case -5: // completed
					mUpdateStateTV.setText(R.string.firmware_update_completed);
					mProgressBar.setIndeterminate(false);
					mProgressBar.setProgress(100);
					showSuccessDialog();
					break;
				case -3: // aborted
					mUpdateStateTV.setText(R.string.dfu_aborted);
					mProgressBar.setIndeterminate(false);
					mProgressBar.setProgress(100);
					firmwareUpdateAbortedDialog.show();
					break;
				default:
					mUpdateStateTV.setText(intent.getIntExtra(NOTIF_PROGRESS, 0) + "%");
					mProgressBar.setProgress(intent.getIntExtra(NOTIF_PROGRESS, 0));
					break;
				}
			}
		};

		// One receiver listens to both the mesh and the plug service, since only one of them runs
		// per update.
		registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
		registerReceiver(mReceiver, new IntentFilter(RevogiService.FILTER));
	}

	private void showSuccessDialog() {
        // The result is set before the dialog appears, so it is already in place when dismissing
        // the dialog finishes the activity.
        setResult(RESULT_OK, getIntent());
        new AlertDialog.Builder(this).setTitle(R.string.firmware_update).setMessage(R.string.firmware_update_completed)
                .setPositiveButton(android.R.string.ok, null).setOnDismissListener(this).show();
	}

	private void disableToolbar() {
		mToolbar.setNavigationIcon(null);
		mToolbar.setNavigationOnClickListener(null);
	}

	private void enableToolbar() {
		mUpdateStateTV.setText(R.string.firmware_update_error);
		mProgressBar.setProgress(100);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Cancel Notification
				NotificationManagerCompat.from(GenericOTAActivity.this).cancel(283);
				finish();
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls, such as reading EXTRA_VERSION or setResult, see the new intent,
		// while mExtras still holds the extras read in onCreate.
		setIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_PROGRESS, mProgress);
	}

	/**
	 * Returns true only for a mesh device whose current firmware is below 1.3 and whose target
	 * version is 1.3 or above; a device on "1.2.5" updated to "1.3.0" gives true (1 == 1, 2 < 3,
	 * then 1 == 1, 3 >= 3).
	 */
	private boolean checkUpdateAbove1_3_0() {
		Device device = mExtras.getParcelable("DEVICE");
		if (device == null || !DeviceUtils.isMeshDevice(device))
			return false;

		// Takes the version reported by the device and falls back to the one stored in the
		// database for its uuid.
		String deviceVersion = DeviceUtils.getFirmwareVersion(device);
		if (deviceVersion == null)
			deviceVersion = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
		
		String version = getIntent().getStringExtra(EXTRA_VERSION);

		if (deviceVersion == null || version == null)
			return false;

		String[] deviceVersions = deviceVersion.split("\\.");
		String[] versions = version.split("\\.");
		try {
			if (Integer.parseInt(deviceVersions[0]) < 1 || 
					(Integer.parseInt(deviceVersions[0]) == 1 && Integer.parseInt(deviceVersions[1]) < 3)) {

				if (Integer.parseInt(versions[0]) > 1 ||
						(Integer.parseInt(versions[0]) == 1 && Integer.parseInt(versions[1]) >= 3))
					return true;
			}
		} catch (NumberFormatException e) {
			// A non-numeric part is logged and the method returns false, so no confirmation is
			// asked.
			Log.e(GenericOTAActivity.class.getName(), "Cannot parse deviceVersion : " + deviceVersion + " and version : " + version);
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onClick(View v) {
		// An update that crosses 1.3 first needs confirmation of the alarms_removed message;
		// cancel leaves the screen unchanged, and the dialog cannot be dismissed any other way.
		if (checkUpdateAbove1_3_0())
			new AlertDialog.Builder(this).setMessage(getString(R.string.alarms_removed))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startUpdate();
						}
					}).setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
		else
			startUpdate();
	}

	private void startUpdate() {
		// BLE scanning is stopped before the update service takes over the connection.
		DeviceScanner.getInstance().stopBLEScan();
		// Navigation is removed while the update runs; enableToolbar restores it on a Nordic abort
		// or error.
		disableToolbar();
		mStartUpdate.setEnabled(false);
		mUpdateStateTV.setText(null);
		mProgressBar.setIndeterminate(true);
		mUpdateStateTV.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);

		EOTAType otaType = (EOTAType) mExtras.getSerializable(EXTRA_OTA_TYPE);
		if (otaType == EOTAType.MESH) {
			initReceiver();
			mServiceIntent = new Intent(this, MeshOTAService.class);
			mServiceIntent.putExtras(mExtras);
			startService(mServiceIntent);
		} else if (otaType == EOTAType.NORDIC_DFU) {
			// The listener is registered before the service starts, so the first connecting event
			// reaches this activity.
			DfuServiceListenerHelper.registerProgressListener(this, this);
			if (mExtras.containsKey("no.nordicsemi.android.dfu.extra.EXTRA_FILE_RES_ID")) {
				mServiceIntent = new Intent(this, DfuService.class);
				mServiceIntent.putExtras(mExtras);
				startService(mServiceIntent);
			} else if (mExtras.containsKey("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS")) {
				updateProgress(mExtras.getInt("no.nordicsemi.android.dfu.extra.EXTRA_PROGRESS"));
			}
		} else if (otaType == EOTAType.PLUG) {
			initReceiver();
			mServiceIntent = new Intent(this, RevogiService.class);
			mServiceIntent.putExtras(mExtras);
			startService(mServiceIntent);
		}
	}

	@Override
	public void onDeviceConnecting(final String deviceAddress) {
		// The Nordic callbacks are turned into the negative codes that updateProgress documents;
		// callbacks with no body leave the previous state on screen.
		updateProgress(-1);
	}

	@Override
	public void onDeviceConnected(final String deviceAddress) {
	}

	@Override
	public void onDfuProcessStarting(final String deviceAddress) {
		updateProgress(-2);
	}

	@Override
	public void onDfuProcessStarted(final String deviceAddress) {
	}

	@Override
	public void onEnablingDfuMode(final String deviceAddress) {
		updateProgress(-3);
	}

	@Override
	public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed,
			final int currentPart, final int partsTotal) {
		updateProgress(percent);
	}

	@Override
	public void onFirmwareValidating(final String deviceAddress) {
		updateProgress(-4);
	}

	@Override
	public void onDeviceDisconnecting(final String deviceAddress) {
		updateProgress(-5);
	}

	@Override
	public void onDeviceDisconnected(final String deviceAddress) {
	}

	@Override
	public void onDfuCompleted(final String deviceAddress) {
		updateProgress(-6);
	}

	@Override
	public void onDfuAborted(final String deviceAddress) {
		updateProgress(-7);
		// Abort and error are the only callbacks that give back navigation.
		enableToolbar();
	}

	@Override
	public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
		// The library's error code is passed on as is, and updateProgress shows it as a GATT error
		// when it is 4096 or above.
		updateProgress(error);
		enableToolbar();
	}

	/**
	 * <b>-1</b> - Connecting to device<br>
	 * <b>-2</b> - Starting DFU procedure<br>
	 * <b>-3</b> - Enabling DFU mode, shown as starting<br>
	 * <b>-4</b> - Checking the file<br>
	 * <b>-5</b> - Disconnecting device from DFU mode<br>
	 * <b>-6</b> - DFU completed<br>
	 * <b>-7</b> - DFU aborted<br>
	 * <b>4096 and above</b> - GATT error<br>
	 * Any other value is shown as a percentage.
	 * 
	 * @param progress
	 *            - progress state or percentage
	 */
	private void updateProgress(final int progress) {
		mProgress = progress;
		switch (mProgress) {
		case -1:
			mUpdateStateTV.setText(R.string.dfu_connecting);
			mProgressBar.setIndeterminate(true);
			break;
		case -2:
		case -3:
			mUpdateStateTV.setText(R.string.dfu_starting);
			mProgressBar.setIndeterminate(true);
			break;
		case -4:
			mUpdateStateTV.setText(R.string.dfu_validating);
			mProgressBar.setIndeterminate(true);
			break;
		case -5:
			mUpdateStateTV.setText(R.string.dfu_disconnecting);
			mProgressBar.setIndeterminate(true);
			break;
		case -6:
			mUpdateStateTV.setText(R.string.dfu_completed);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(100);
			new AlertDialog.Builder(this).setTitle(R.string.firmware_update).setMessage(R.string.firmware_update_completed)
					.setPositiveButton(android.R.string.ok, null).setOnDismissListener(this).show();
			setResult(RESULT_OK, getIntent());
			break;
		case -7:
			mUpdateStateTV.setText(R.string.dfu_aborted);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(100);
			Device device = mExtras.getParcelable("DEVICE");
			// When an aborted update would have crossed 1.3 on a mesh device, a delayed mesh
			// operation is queued for its uuid.
			if (checkUpdateAbove1_3_0() && device != null)
				DelayedMeshOperationManager.addOperation(this, device.uuid);
			new AlertDialog.Builder(this).setTitle(R.string.firmware_update).setMessage(R.string.firmware_update_aborted)
					.setPositiveButton(android.R.string.ok, null).setOnDismissListener(this).show();
			break;
		default:
			if (mProgress >= 4096) {
				// GATT errors get a full bar and a dialog with only a cancel button, whose
				// dismissal finishes the activity as well.
				mUpdateStateTV.setText(GattError.parse(progress));
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgress(100);
				new AlertDialog.Builder(this).setTitle(R.string.firmware_update).setMessage(GattError.parse(mProgress))
						.setNegativeButton(android.R.string.cancel, null).setOnDismissListener(this).show();
			} else {
				mUpdateStateTV.setText(progress + "%");
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgress(mProgress);
			}
			break;
		}
	}

	@Override
	public String[] onRegisterScanner() {
		return SCANNERS;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		//Cancel Notification
		NotificationManagerCompat.from(this).cancel(283);

		//Stop the service
		if (mServiceIntent != null)
			stopService(mServiceIntent);

		finish();
	}
	/**
	 * Build the intent launching a Nordic DFU update
	 */
	public static Intent getNordicUpdate(Context context, Device device, FirmwareInfo firmwareInfo, int fileResId) {
        // The Nordic library's extra keys are written directly; EXTRA_FILE_RES_ID is what makes
        // startUpdate start DfuService.
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.NORDIC_DFU);
        intent.putExtra(EXTRA_MODEL_NAME, com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfo.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfo.version);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", device.hardwareAddress);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", device.modelName);
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
        intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_RES_ID", fileResId);
        return intent;
	}

	public static Intent getMeshUpdate(Context context, Device device, FirmwareInfo firmwareInfo) {
		// Mesh and plug updates carry the Device itself and the firmware's raw resource id instead
		// of the Nordic address and file extras.
		Intent intent = new Intent(context, GenericOTAActivity.class);
		intent.putExtra(EXTRA_OTA_TYPE, EOTAType.MESH);
		intent.putExtra(EXTRA_MODEL_NAME, com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));
		intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfo.releaseNote);
		intent.putExtra(EXTRA_VERSION, firmwareInfo.version);
		intent.putExtra("DEVICE", device);
		intent.putExtra("FIRMWARE_RES_ID", firmwareInfo.resId);
		return intent;
	}

	public static Intent getPlugUpdate(Context context, Device device, FirmwareInfo firmwareInfo) {
		Intent intent = new Intent(context, GenericOTAActivity.class);
		intent.putExtra(EXTRA_OTA_TYPE, EOTAType.PLUG);
		intent.putExtra(EXTRA_MODEL_NAME, com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));
		intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfo.releaseNote);
		intent.putExtra(EXTRA_VERSION, firmwareInfo.version);
		intent.putExtra("DEVICE", device);
		intent.putExtra("FIRMWARE_RES_ID", firmwareInfo.resId);
		return intent;
	}

	//Used to update Mesh Light, in order to get the version from the library
	public static Intent getMeshUpdate(Context context, Device device) {
		// Unlike the three-argument overload it needs no FirmwareInfo: the release note comes from
		// a string resource, the version from SmartLEDRx.getVersion(), and FIRMWARE_RES_ID is set
		// to -1.
		Intent intent = new Intent(context, GenericOTAActivity.class);
		intent.putExtra(EXTRA_OTA_TYPE, EOTAType.MESH);
		intent.putExtra(EXTRA_MODEL_NAME, com.melmelio.smart.control.util.DeviceUtils.getCommercialName(device));
		intent.putExtra(EXTRA_RELEASE_NOTE, context.getString(R.string.release_note_mesh_light));
		intent.putExtra(EXTRA_VERSION, SmartLEDRx.getVersion());
		intent.putExtra("DEVICE", device);
		intent.putExtra("FIRMWARE_RES_ID", -1);
		return intent;
	}
}
