/*
 * Lists the devices passed in the launching intent under room headers, starts one batch firmware
 * update for every device that is reachable, and shows each device's progress as the update
 * services report it. onCreate fills the adapter and refreshes each entry from the device
 * manager's scanned map. While the activity is resumed, scanner broadcasts replace entries whose
 * reachability changed and re-check whether the start button is enabled. Starting stops BLE
 * scanning, stops listening to the scanner and hands the adapter's device list to
 * UpdateAllService. Progress broadcasts update the rows; each completion adds the device UUID to
 * the activity result and writes the new version to the database.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.ota.RevogiService;
import com.melmelio.smart.control.ota.UpdateAllService;
import com.melmelio.smartledrx.SmartLEDRx;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class UpdateAllActivity extends ToolbarActivity implements View.OnClickListener
{

	/**
	 * Layout inflated by setContentView(); kept static so it is read through the class.
	 */
	public static int LAYOUT_ID = R.layout.activity_update_all;
	public static final String EXTRA_DEVICES = "DEVICES";
	public static final String EXTRA_UPDATES = "UPDATES";
	/**
	 * Returned unchanged by onRegisterScanner().
	 */
	public static final String[] SCANNERS = {"BLE_SCANNER"};

	/**
	 * Set by the service's PROGRESS_STARTED broadcast and cleared by PROGRESS_FINISHED. While it
	 * is true, the hardware back key does nothing and the toolbar arrow asks for confirmation
	 * before finishing.
	 */
	public boolean mStarted = false;

	public Button mStartButton;

	public RecyclerView mRecyclerView;

	/**
	 * UUIDs of devices whose update reached state -5, in order of completion. The list is sent
	 * back as EXTRA_UPDATES, and its size selects the closing message.
	 */
	public ArrayList<String> mUuids = new ArrayList<>();
	public UpdateAllListAdapter mUpdateAllListAdapter;

	/**
	 * Pairing help dialog for a switch, and the UUID of the switch it was opened for. The scanner
	 * receiver closes the dialog once that switch becomes reachable.
	 */
	public AlertDialog mAlertDialog;
	public String mUuidHelpPairing;

	/**
	 * Non-null only after startUpdateAll(); onDestroy uses it to stop the service.
	 */
	public Intent mService;

	/**
	 * Devices from EXTRA_DEVICES, each mapped to the label shown in its row's first text view.
	 */
	public HashMap<Device, String> mDevices;

	/**
	 * Handles two kinds of broadcast. The action UpdateAllService.FILTER reports the start or end
	 * of the whole batch. Any other registered action is read as per-device progress carrying
	 * DEVICE_ADDRESS, STATE and PROGRESS.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals(UpdateAllService.FILTER))
			{

				String progress = intent.getStringExtra("PROGRESS");

				// Here PROGRESS is a String extra, whereas per-device broadcasts carry it as an
				// int.
				if (progress.equals("PROGRESS_STARTED"))
				{
					mStarted = true;
				}
				else if (progress.equals("PROGRESS_FINISHED"))
				{

					mStarted = false;

					// No dialog is shown once the activity is finishing. The dialog cannot be
					// cancelled, so OK is the only way out and it finishes the activity. With 3
					// completed updates, the plural text is formatted with quantity 3; with none,
					// the zero message is used.
					if (!isFinishing())
					{

						new AlertDialog.Builder(UpdateAllActivity.this).setMessage(mUuids.isEmpty() ? getString(R.string.pop_up_update_all_finished_zero)
								: getResources().getQuantityString(R.plurals.pop_up_update_all_finished, mUuids.size(), mUuids.size())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).setCancelable(false).show();
					}
				}

			}
			else
			{

				String deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
				int state = intent.getIntExtra("STATE", 0);
				int progress = intent.getIntExtra("PROGRESS", 0);
				// The row is updated first; for state -5 the adapter also writes the new version
				// to the database.
				mUpdateAllListAdapter.updateProgressBar(deviceAddress, state, progress);

				// -5: update completed
				if (state == -5)
				{
					// The result is reset on every completion with the whole list so far, so the
					// caller receives every finished UUID even if the screen closes partway
					// through the batch.
					mUuids.add(HardwareUtils.getUuid(deviceAddress));
					Intent result = new Intent();
					result.putStringArrayListExtra(EXTRA_UPDATES, mUuids);
					UpdateAllActivity.super.setResult(RESULT_OK, result);
				}
			}
		}
	};

	/**
	 * Finds the adapter entry equal to the scanned device and acts only when a reachability flag
	 * differs: the scanned flag for mesh devices, or the valid flag for any device. Repeated
	 * advertisements of an unchanged device therefore trigger no rebind.
	 */
	public final BroadcastReceiver mReceiverScanner = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			Device discoveredDevice = intent.getParcelableExtra("DEVICE");

			if (mUpdateAllListAdapter != null)
			{

				for (Device adapterDevice : mUpdateAllListAdapter.getDeviceItems())
				{

					if (adapterDevice.equals(discoveredDevice))
					{

						if ((DeviceUtils.isMeshDevice(discoveredDevice) && (adapterDevice.isScanned() != discoveredDevice.isScanned())) || adapterDevice.isValid() != discoveredDevice.isValid())
						{

							// The clone replaces the equal entry through update(), which also
							// rebinds that row.
							Device device = discoveredDevice.clone();
							mUpdateAllListAdapter.update(device);

							if (DeviceUtils.isSwitch(discoveredDevice) && mAlertDialog != null && mAlertDialog.isShowing() && discoveredDevice.uuid.equals(mUuidHelpPairing))
							{
								mAlertDialog.dismiss();
							}

							checkDeviceAvailable();

						}

						// The search stops at the first equal entry, whether or not anything
						// changed.
						return;
					}
				}
			}
		}

	};

	@Override
	public void onBackPressed()
	{

		// While an update runs the back key is ignored; only the toolbar arrow, after
		// confirmation, can leave.
		if (!mStarted)
		{
			super.onBackPressed();
		}

	}

	@Override
	public void onClick(View v)
	{

		if (v.getId() == R.id.help_pairing)
		{

            // Maps the model name to a help layout. 0 uses the smart pebble helper; 1, 2 and 3
            // share the RCU helper; 4 uses the PIR helper. Any other model gets -1 and falls
            // through to the last layout.
            int initiateService = 0;

			// The help icon sits three levels below the row view, so three getParent() calls reach
			// the item view whose holder holds the device.
			DeviceViewHolder deviceViewHolder = (DeviceViewHolder) mRecyclerView.getChildViewHolder((View) v.getParent().getParent().getParent());
			Device device = deviceViewHolder.device;

			mUuidHelpPairing = device.uuid;

            switch (device.modelName)
            {
                case "SMS-M":
                    initiateService = 0;
                    break;
                case "ERCU-Wm":
                    initiateService = 3;
                    break;
                case "RCUm":
                    initiateService = 1;
                    break;
                case "ERCUm":
                    initiateService = 2;
                    break;
                case "EPIRm":
                    initiateService = 4;
                    break;
                default:
                    initiateService = -1;
            }

			int id = (initiateService == 0) ? R.layout.dialog_smart_pebble_helper :
                    (initiateService == 1 || initiateService == 2 || initiateService == 3) ? R.layout.dialog_rcu_helper :
                        (initiateService == 4) ? R.layout.dialog_pir_helper : R.layout.dialog_schneider_dimmer_helper;

			mAlertDialog = new AlertDialog.Builder(UpdateAllActivity.this).setTitle(R.string.help).setView(View.inflate(this, id, null)).create();

			mAlertDialog.show();

		}
		else if (v.getId() == R.id.start_all_updates)
		{

			// Asks first when checkAlarmRemoved() reports a mesh device crossing to 1.3. Cancel
			// leaves nothing started.
			if (checkAlarmRemoved())
			{

				new AlertDialog.Builder(this).setMessage(getString(R.string.alarms_removed)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startUpdateAll();
					}

				}).setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();

			}
			else
			{
				startUpdateAll();
			}

		}
		else
		{

			// Any other click comes from a row item view and shows release notes. Mesh devices use
			// the SmartLEDRx version and the mesh note. Other devices need a FirmwareInfo; without
			// one, nothing is shown.
			Device device = ((DeviceViewHolder) mRecyclerView.getChildViewHolder(v)).device;

			FirmwareInfo info = (!DeviceUtils.isMeshDevice(device)) ? FirmwareInfo.get(this, device) : null;

			if (DeviceUtils.isMeshDevice(device) || info != null)
			{

				String version = (DeviceUtils.isMeshDevice(device)) ? SmartLEDRx.getVersion() : ((info.version != null) ? info.version
						: getString(R.string.unknown));

				new AlertDialog.Builder(this).setTitle(getString(R.string.release_note_news, version))
						.setMessage((DeviceUtils.isMeshDevice(device)) ? getString(R.string.release_note_mesh_light) : info.releaseNote)
						.setPositiveButton(android.R.string.ok, null).show();

			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		entryPointNeeded = true;

		isOTA = true;

		// The extras must hold a HashMap under EXTRA_DEVICES; the cast is unchecked.
		mDevices = (HashMap<Device, String>) getIntent().getExtras().get(EXTRA_DEVICES);

		mUpdateAllListAdapter = new UpdateAllListAdapter(this);

		mStartButton = (Button) findViewById(R.id.start_all_updates);
		mStartButton.setOnClickListener(this);

		mRecyclerView = (RecyclerView) findViewById(R.id.list_updatable_devices);
		LinearLayoutManager lm = new LinearLayoutManager(UpdateAllActivity.this, LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setAdapter(mUpdateAllListAdapter);

		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mStarted)
				{

					new AlertDialog.Builder(UpdateAllActivity.this).setMessage(getString(R.string.pop_up_update_all_in_progress)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();

				}
				else
				{
					finish();
				}
			}
		});

		// With an empty map the list stays empty and checkDeviceAvailable() is never called, so
		// the button keeps its layout state.
		if (!mDevices.isEmpty())
		{
			mUpdateAllListAdapter.addAll(new ArrayList<Device>(mDevices.keySet()));
			// Picks up devices already scanned, so their rows are correct before any scanner
			// broadcast arrives.
			refreshWithDeviceManager();
		}

		// One receiver is registered for three filters; the single unregisterReceiver call in
		// onDestroy removes all three registrations.
		registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
		registerReceiver(mReceiver, new IntentFilter(RevogiService.FILTER));
		registerReceiver(mReceiver, new IntentFilter(UpdateAllService.FILTER));

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(mReceiver);

		if (mService != null)
		{
			// Destroying the screen also stops the batch service it started.
			stopService(mService);
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scanner receiver listens only between onResume and onPause, through local broadcasts
		// whose action is the application class name.
		LocalBroadcastManager.getInstance(UpdateAllActivity.this).unregisterReceiver(mReceiverScanner);
	}

	@Override
	public String[] onRegisterScanner()
	{
		return SCANNERS;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		LocalBroadcastManager.getInstance(UpdateAllActivity.this).registerReceiver(mReceiverScanner, new IntentFilter(SmartControlApplication.class.getName()));
	}

	@Override
	public void setContentView()
	{
		setContentView(LAYOUT_ID);
	}

	/**
	 * Enables the start button when at least one entry is reachable, meaning a scanned mesh device
	 * or any valid device. If every device is invalid and no mesh device is scanned, it stays
	 * disabled.
	 */
	private void checkDeviceAvailable()
	{

		boolean show = false;

		for (Device device : mUpdateAllListAdapter.getDeviceItems())
		{

			if ((DeviceUtils.isMeshDevice(device) && device.isScanned()) || device.isValid())
			{

				show = true;

				break;

			}

		}

		mStartButton.setEnabled(show);

	}

	// True when a mesh device goes from a firmware below 1.3 to 1.3 or later
	private boolean checkAlarmRemoved()
	{

		for (Device device : mUpdateAllListAdapter.getDeviceItems())
		{

            if (device == null || !DeviceUtils.isMeshDevice(device))
			{
				continue;
			}

			String deviceVersion = DeviceUtils.getFirmwareVersion(device);

			FirmwareInfo info = FirmwareInfo.get(this, device);
			// Non-mesh devices were already skipped, so this always takes SmartLEDRx.getVersion().
			String updateVersion = DeviceUtils.isMeshDevice(device) ? SmartLEDRx.getVersion() : info != null ? info.version : null;

			if (deviceVersion == null || updateVersion == null)
			{
				continue;
			}

			// Example: device "1.2.5" gives major 1 and minor 2, which is below 1.3. Update "1.3"
			// gives 1 and 3, which is at least 1.3, so the method returns true. A device on "0.9"
			// also qualifies, while "2.0" does not. Each part read must be a decimal integer, and
			// a major of 1 needs a minor part.
			String[] split = deviceVersion.split("\\.");
			String[] split2 = updateVersion.split("\\.");

			if ((Integer.parseInt(split[0]) < 1 || (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) < 3))
					&& (Integer.parseInt(split2[0]) > 1 || (Integer.parseInt(split2[0]) == 1 && Integer.parseInt(split2[1]) >= 3)))
			{
				return true;
			}

		}

		return false;
	}

	/**
	 * For each adapter device, the first equal key in the device manager's scanned map replaces it
	 * as a clone. The start button is then re-evaluated.
	 */
	private void refreshWithDeviceManager()
	{

		for (Device adapterDevice : mUpdateAllListAdapter.getDeviceItems())
		{

			for (Device scannedDevice : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet())
			{

				if (adapterDevice.equals(scannedDevice))
				{
					scannedDevice = scannedDevice.clone();
					mUpdateAllListAdapter.update(scannedDevice);
					break;
				}

			}

		}

		checkDeviceAvailable();

	}

	private void startUpdateAll()
	{

		// The scanner receiver is removed before the service starts, so later scans no longer
		// replace entries. Rebinding would reset the detail text to "ready".
		DeviceScanner.getInstance().stopBLEScan();

		mStartButton.setEnabled(false);

		LocalBroadcastManager.getInstance(UpdateAllActivity.this).unregisterReceiver(mReceiverScanner);

		mService = new Intent(UpdateAllActivity.this, UpdateAllService.class);
		// The service receives every listed device, reachable or not, in list order.
		mService.putParcelableArrayListExtra("DEVICES", mUpdateAllListAdapter.getDeviceItems());

		startService(mService);

		// Marks reachable rows as waiting; this works only for rows that currently have a view
		// holder.
		mUpdateAllListAdapter.updatesStarted();

	}

	/**
	 * Writes the version and hardware version to the devices row whose uuid matches through LIKE.
	 * A non-empty version also tells the device manager to ignore the firmware version read over
	 * BLE. Empty values are not written.
	 */
	private void updateDatabase(Device device)
	{

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
		FirmwareInfo info = FirmwareInfo.get(UpdateAllActivity.this, device);

		SelectionBuilder where = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
		ContentValues cv = new ContentValues();

		String version = DeviceUtils.isMeshDevice(device) ? SmartLEDRx.getVersion() : (info != null) ? info.version : "";

		if (!TextUtils.isEmpty(version))
		{
			cv.put("version", version);
			DeviceManager.getInstance().setIgnoreFirmwareVersionFromBLE(true);
		}

		String hardwareVersion = DeviceUtils.getHardwareVersion(device);

		if (!TextUtils.isEmpty(hardwareVersion))
		{
			cv.put("hardwareVersion", hardwareVersion);
		}

		dbHelper.update("devices", cv, where.getSelection(), where.getSelectionArgs());
		dbHelper.close();

	}

	/**
	 * Returns displayName from the first matching row, or null when no row matches.
	 */
	public static String getDisplayName(Context context, Device device)
	{

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

		String[] columns = new String[]{"displayName"};
		SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
		Cursor cursor = dbHelper.query("devices", columns, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

		String displayName = null;

		if (cursor.moveToFirst())
		{
			displayName = cursor.getString(cursor.getColumnIndex("displayName"));
		}

		cursor.close();
		dbHelper.close();

		return displayName;
	}

	private class DeviceViewHolder extends RecyclerView.ViewHolder
	{

		public ImageView icon;
		public TextView text1;
		public TextView text2;
		public ImageView helper;

		/**
		 * Set on every bind, so click handlers can get the device back from the view holder.
		 */
		public Device device;

		public DeviceViewHolder(View itemView)
		{

			super(itemView);

			icon = (ImageView) itemView.findViewById(R.id.icon);
			text1 = (TextView) itemView.findViewById(R.id.name);
			text2 = (TextView) itemView.findViewById(R.id.detail);
			helper = (ImageView) itemView.findViewById(R.id.help_pairing);

		}

	}

	private class RoomViewHolder extends RecyclerView.ViewHolder
	{

		public TextView displayName;

		public RoomViewHolder(View itemView)
		{

			super(itemView);

			// The room name goes into the header layout's R.id.password view, and that layout's
			// check box is hidden.
			displayName = (TextView) itemView.findViewById(R.id.password);
			itemView.findViewById(R.id.check_box).setVisibility(View.GONE);

		}

	}

	private class UpdateAllListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{

		/**
		 * Sentinel that getPosition() returns when no device has the address.
		 */
		public int UNKNOWN_POSITION = -1;

		/**
		 * Mixed list: each String is a room header and each Device is a row. The view type is
		 * chosen by the item's class.
		 */
		public ArrayList<Object> mItems = new ArrayList<>();

		public LayoutInflater mInflater;

		public UpdateAllListAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces all items. Devices are sorted by room and then by display name, ignoring case,
		 * so "bedroom" comes before "Kitchen". The comparator needs a non-null room and display
		 * name for every device.
		 */
		public void addAll(List<Device> devices)
		{

			mItems.clear();

			ArrayList<DeviceItem> tempDeviceItems = new ArrayList<>();

			for (Device device : devices)
			{
				DeviceItem tempDeviceItem = new DeviceItem(device);
				tempDeviceItem.displayName = getDisplayName(UpdateAllActivity.this, device);
				tempDeviceItem.room = RoomUtils.getRoomName(UpdateAllActivity.this, device);
				tempDeviceItems.add(tempDeviceItem);
			}

			Collections.sort(tempDeviceItems, new Comparator<DeviceItem>()
			{

				@Override
				public int compare(DeviceItem lhs, DeviceItem rhs)
				{

					int ret = lhs.room.compareToIgnoreCase(rhs.room);

					return ret == 0 ? lhs.displayName.compareToIgnoreCase(rhs.displayName) : ret;

				}

			});

			// Each room name is inserted once, as a header before its devices
			for (DeviceItem tempDeviceItem : tempDeviceItems)
			{

				// After sorting, each room's devices are adjacent, so one header check per device
				// puts the header directly before the first device of its room.
				if (!contains(tempDeviceItem.room))
				{
					mItems.add(tempDeviceItem.room);
				}

				mItems.add(tempDeviceItem.device);

			}

		}

		public boolean contains(Object object)
		{
			return mItems.contains(object);
		}

		/**
		 * Rebuilt on every call in list order, so callers get a separate snapshot without the
		 * headers.
		 */
		public ArrayList<Device> getDeviceItems()
		{

			ArrayList<Device> deviceItems = new ArrayList<>();

			for (Object object : mItems)
			{
				if (object instanceof Device)
				{
					deviceItems.add((Device) object);
				}
			}

			return deviceItems;

		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		@Override
		public int getItemCount()
		{
			return mItems.size();
		}

		/**
		 * Uses resource ids as view types. Any other item class gives 0, for which
		 * onCreateViewHolder returns null.
		 */
		@Override
		public int getItemViewType(int position)
		{

			Object object = getItem(position);

			if (object instanceof String)
			{
				return R.id.view_type_room_header;
			}
			else if (object instanceof Device)
			{
				return R.id.view_type_device;
			}

			return 0;

		}

		/**
		 * Returns the list index of the first device whose hardwareAddress equals the address,
		 * header positions included, or UNKNOWN_POSITION. The address must be non-null.
		 */
		public int getPosition(String deviceAddress)
		{

			int position = UNKNOWN_POSITION;

			for (Object object : mItems)
			{
				if (object instanceof Device)
				{
					Device device = (Device) object;
					if (deviceAddress.equals(device.hardwareAddress))
					{
						position = mItems.indexOf(object);
						break;
					}
				}
			}

			return position;

		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
		{

			Object object = getItem(position);

			if (object instanceof String)
			{

				((RoomViewHolder) holder).displayName.setText((String) object);

			}
			else if (object instanceof Device)
			{

				Device device = (Device) object;

				DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
				deviceViewHolder.device = device;

				deviceViewHolder.icon.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getIcon(device));
				// The label comes from mDevices, not from the DeviceItem display name used for
				// sorting.
				deviceViewHolder.text1.setText(mDevices.get(device));
				deviceViewHolder.itemView.setOnClickListener(UpdateAllActivity.this);

				// Unreachable rows are dimmed to 30% and their detail is cleared. Switches also
				// get a help icon wired to onClick.
				if ((DeviceUtils.isMeshDevice(device) && !device.isScanned()) || !device.isValid())
				{

					deviceViewHolder.icon.setAlpha(0.3f);
					deviceViewHolder.text1.setAlpha(0.3f);
					deviceViewHolder.text2.setAlpha(0.3f);

					deviceViewHolder.text2.setText("");

					if (DeviceUtils.isSwitch(device))
					{
						deviceViewHolder.helper.setVisibility(View.VISIBLE);
						deviceViewHolder.helper.setOnClickListener(UpdateAllActivity.this);
					}
					else
					{
						deviceViewHolder.helper.setVisibility(View.GONE);
					}

				}
				else
				{

					deviceViewHolder.icon.setAlpha(1f);
					deviceViewHolder.text1.setAlpha(1f);
					deviceViewHolder.text2.setAlpha(1f);

					deviceViewHolder.text2.setText(R.string.ready);
					deviceViewHolder.helper.setVisibility(View.GONE);

				}

			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{

			if (viewType == R.id.view_type_room_header)
			{
				return new RoomViewHolder(mInflater.inflate(R.layout.list_item_room_header, parent, false));
			}
			else if (viewType == R.id.view_type_device)
			{
				return new DeviceViewHolder(mInflater.inflate(R.layout.list_item_device_update_all, parent, false));
			}

			return null;

		}

		public void remove(Device device)
		{
			mItems.remove(device);
		}

		/**
		 * Finds the position through equals, so the device must equal an item already listed. The
		 * stored item is then replaced by the new object and the row is rebound.
		 */
		public void update(Device device)
		{
			int position = mItems.indexOf(device);
			mItems.set(position, device);
			notifyItemChanged(position);
		}

		/**
		 * Edits the visible row's views directly instead of rebinding it. When the row has no view
		 * holder, a completion (-5) still updates the database and every other state is dropped.
		 */
		public void updateProgressBar(String deviceAddress, int state, int progress)
		{

			int position = getPosition(deviceAddress);

			if (position == UNKNOWN_POSITION)
			{
				Crashlytics.log(Log.ERROR, "UpdateAllActivity.updateProgressBar()", "Position not found for device address " + deviceAddress + " progress = " + progress + " state = " + state);
				Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_POSITION_NOT_FOUND"));
				return;
			}

			if (mRecyclerView == null)
			{
				Crashlytics.log(Log.ERROR, "UpdateAllActivity.updateProgressBar()", "mRecyclerView IS NULL : deviceAddress = " + deviceAddress + " progress = " + progress + " state = " + state);
				Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_mRecyclerView"));
				return;
			}

			if ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position) == null)
			{
				Crashlytics.log(Log.ERROR, "UpdateAllActivity.updateProgressBar()", "DeviceViewHolder IS NULL : deviceAddress = " + deviceAddress + " progress = " + progress + " state = " + state);
				Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_DeviceViewHolder"));
				if (state == -5)
				{
					updateDatabase((Device) getItem(position));
				}
				return;
			}

			View itemView = ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).itemView;

			if (itemView == null)
			{
				Crashlytics.log(Log.ERROR, "UpdateAllActivity.updateProgressBar()", "itemView IS NULL : deviceAddress = " + deviceAddress + " progress = " + progress + " state = " + state);
				Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_itemView"));
				return;
			}

			TextView detail = ((TextView) itemView.findViewById(R.id.detail));
			LinearLayout layoutProgress = ((LinearLayout) ((DeviceViewHolder) mRecyclerView
					.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.layout_progress));
			TextView percentage = ((TextView) ((DeviceViewHolder) mRecyclerView
					.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.percentage));
			ProgressBar progressBar = ((ProgressBar) ((DeviceViewHolder) mRecyclerView
					.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.progress_bar));

			// Negative states are status codes, anything else is a percentage
			switch (state)
			{

				case -2:

					layoutProgress.setVisibility(View.GONE);

					detail.setVisibility(View.VISIBLE);
					detail.setText(R.string.dfu_starting);

					break;

				case -3:

					layoutProgress.setVisibility(View.GONE);

					detail.setVisibility(View.VISIBLE);
					detail.setText(R.string.dfu_aborted);

					break;

				case -1:

					layoutProgress.setVisibility(View.GONE);

					detail.setVisibility(View.VISIBLE);
					detail.setText(R.string.dfu_connecting);

					break;

				case -5:

					layoutProgress.setVisibility(View.GONE);

					detail.setVisibility(View.VISIBLE);
					detail.setText(R.string.firmware_update_completed);

					// The same database write runs on the no-holder path above, so every
					// completion for a listed device reaches it.
					updateDatabase((Device) getItem(position));

					break;

				default:

					// Any non-negative state shows the percentage: progress 42 displays "42%" and
					// sets the bar to 42.
					detail.setVisibility(View.GONE);
					layoutProgress.setVisibility(View.VISIBLE);
					percentage.setText(progress + "%");
					progressBar.setIndeterminate(false);
					progressBar.setProgress(progress);

					break;

			}

		}

		/**
		 * Uses the same reachability test as checkDeviceAvailable() to choose which rows show
		 * "waiting".
		 */
		public void updatesStarted()
		{

			for (Device device : getDeviceItems())
			{

				if ((DeviceUtils.isMeshDevice(device) && device.isScanned()) || device.isValid())
				{

					DeviceViewHolder deviceViewHolder = (DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mItems.indexOf(device));

					if (deviceViewHolder == null)
					{
						Crashlytics.log(Log.ERROR, "UpdateAllActivity.updatesStarted()", "DeviceViewHolder IS NULL");
						Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_DEVICE_HOLDER"));
						continue;
					}

					TextView text = (TextView) deviceViewHolder.itemView.findViewById(R.id.detail);
					text.setText(R.string.waiting);

				}

			}

		}

	}

}
