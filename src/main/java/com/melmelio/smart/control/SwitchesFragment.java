/*
 * Lists the switch devices stored in the "devices" table, grouped under room headers, and keeps
 * that list in step with the database and with live Bluetooth scans. requery rebuilds the adapter
 * from the table. It runs on resume and whenever a DATA_CHANGED broadcast names the "devices"
 * table. onScan matches each scan result to a listed item by uuid, writes a changed firmware
 * version back to the table, and puts the scanned device, with its battery level, into the item. A
 * local broadcast can also replace an item's device. Taps open a control or settings screen,
 * chosen by device type and by whether the device is valid.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.snackbar.SnackbarManager;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;

/**
 * Registers itself with the shared DeviceScanner between onResume and onPause, and handles both
 * short and long taps on list rows.
 */
public class SwitchesFragment extends Fragment implements
		DeviceScanner.OnScanListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	public static final int LAYOUT_ID = R.layout.fragment_switches;

	public DeviceScanner mScanner;

	public DatabaseHelper mHelper;

	public ListView mListView;

	public SnackbarManager mSnackbarManager;

	public Adapter mAdapter;

	/**
	 * Rebuilds the list when a DATA_CHANGED broadcast carries TABLE_NAME "devices". It is
	 * registered in onActivityCreated and unregistered in onDestroyView, so it only runs while the
	 * list view exists.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String tableName = intent.getStringExtra("TABLE_NAME");
			if (tableName.equals("devices")) {
				requery();
			}
		}
	};

	/**
	 * Looks for the item whose device equals the broadcast DEVICE and stops at the first match.
	 * The item's device is replaced with a clone and the list redrawn only when that update
	 * reports isValid() false. Registered in onResume and removed in onPause.
	 */
	public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Device updatedDevice = intent.getParcelableExtra("DEVICE");
			if (mAdapter != null) {
				for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
					Object object = mAdapter.getItem(i);
					if (object instanceof DeviceItem) {
						DeviceItem item = (DeviceItem) object;
						if (item.device.equals(updatedDevice)) {
							if (!updatedDevice.isValid()) {
								// Keep the previously known scan record if the update has none
								if (updatedDevice.scanRecord == null) {
									updatedDevice.scanRecord = item.device.scanRecord;
								}
								item.device = updatedDevice.clone();
								mAdapter.notifyDataSetChanged();
							}
							return;
						}
					}
				}
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here, after onViewCreated has set mListView. requery, onScan and
		// onStop use mAdapter without a null check, so they depend on this having run first.
		mAdapter = new Adapter(getActivity());
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
		IntentFilter intentFilter = new IntentFilter(
				"com.melmelio.smart.control.action.DATA_CHANGED");
		// Registered on the host activity, so it must be balanced by the unregister in
		// onDestroyView.
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The helper obtained here is closed in onDestroy.
		mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

		mScanner = DeviceScanner.getInstance();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_help_add, menu);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(LAYOUT_ID, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHelper.close();
	}

	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DeviceItem item = (DeviceItem) mAdapter.getItem(position);
		// Branches in order. A valid remote-control device goes to settings, a valid PIR device
		// goes to its control screen, and any other valid device goes to switch settings.
		if (item != null && (DeviceUtils.isRCUDevice(item.device) && item.device.isValid())) {
			// Reuses the long-click path, which opens DeviceSettingsActivity for this item.
			onItemLongClick(parent, view, position, id);
		} else if (item != null && (DeviceUtils.isEGLOPIR(item.device) && item.device.isValid())) {
			Intent intent = new Intent(getActivity(), DevicePIRControlActivity.class);
			intent.putExtra("device", item.device);
			startActivity(intent);
		} else if (item != null && item.device.isValid()) {
			Intent intent = new Intent(getActivity(), SwitchSettingsActivity.class);
			intent.putExtra("device", item.device);
			startActivity(intent);
		} else {
			// A device that is not valid, drawn dimmed by the adapter, only gets an out-of-range
			// toast.
			Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The cast holds because Adapter.isEnabled reports header rows as disabled, and ListView
		// does not deliver clicks for disabled rows. A null item still starts the activity, just
		// without a "device" extra.
		DeviceItem item = (DeviceItem) mAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
		if (item != null) {
			intent.putExtra("device", item.device);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case R.id.add:
				Intent intent = new Intent(getActivity(), SwitchScannerActivity.class);
				// Started from the host activity with request code 2, so the result arrives in the
				// activity's onActivityResult, not this fragment's.
				getActivity().startActivityForResult(intent, 2);
				return true;
			case R.id.help:
				showHelp();
				return true;
			default:
				return false;
		}
	}

	public void onPause() {
		// Undoes the local registration made in onResume, so device updates are ignored while
		// paused.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
		super.onPause();
		mScanner.unregisterOnScanListener(this);
		// The snackbar is reset here and shown again in onResume.
		mSnackbarManager.reset();
	}

	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
				new IntentFilter(SmartControlApplication.class.getName()));
		mScanner.registerOnScanListener(this);
		// The list is rebuilt from the table before scans resume filling in live state.
		requery();
		mSnackbarManager.show();
		// disable the views of the device items
		for (int i = 0; mAdapter != null && mListView != null && i < mAdapter.getCount(); i++) {
			// if the view is visible
			if (mListView.getChildAt(i) != null && mListView.getItemAtPosition(i) != null
					&& mListView.getItemAtPosition(i) instanceof DeviceItem) {
				mListView.getChildAt(i).setEnabled(false);
			}
		}
	}

	/**
	 * Only the first listed item whose uuid matches is updated. A scan result that matches no item
	 * changes nothing.
	 */
	public void onScan(DeviceScanner sender, Device device) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Object o = mAdapter.getItem(i);
			if (o instanceof DeviceItem) {
				DeviceItem item = (DeviceItem) o;
				String test = device.uuid;
				// For SMS-M and SCH-D models the uuid to match comes from the hardware address in
				// the manufacturer data, when that differs from the scanner's address. For
				// example, if the packet holds a different address than device.hardwareAddress,
				// test becomes HardwareUtils.getUuid of the packet's address.
				if ((device.modelName.equals("SMS-M")) || (device.modelName.equals("SCH-D"))) {
					AdvertisingPacket advPacket = AdvertisingPacket.from(device.scanRecord,
							(byte) -1);
					// The packet exists ? We get the hardware address
					if (advPacket != null) {
						String hardwareAddressNew = ManufacturerSpecificData.getHardwareAddress(
								advPacket.data, null);
						// The hardware address is null, we used the scanner hardware address
						if (hardwareAddressNew == null) {
							hardwareAddressNew = device.hardwareAddress;
						}
						// If the 2 hardware addresses are different, we get the new uuid
						if (!hardwareAddressNew.equals(device.hardwareAddress)) {
							test = HardwareUtils.getUuid(hardwareAddressNew);
						}
					}
				}

				if (item.device.uuid.equals(test)) {
					// check firmware version/////////////////////////////////////////////////
					AdvertisingPacket advPacket = AdvertisingPacket.from(device.scanRecord,
							(byte) -1);
					// The packet exists?
					if (advPacket != null) {
						// The stored version is passed to getFirmwareVersion as its fallback, and
						// the row is written only when the parsed version differs. An unchanged
						// packet therefore causes no database update.
						String[] columns = {"version"};
						SelectionBuilder builder = new SelectionBuilder().where(
								"uuid LIKE ?", device.uuid);
						Cursor cursor = mHelper.query("devices",
								columns, builder.getSelection(), builder.getSelectionArgs(), null);
						if (cursor.moveToFirst()) {
							String version = cursor.getString(cursor
									.getColumnIndex("version"));
							String versionNew = ManufacturerSpecificData.getFirmwareVersion(
									advPacket.data, DeviceUtils.isPlug(device.modelName), version);
							if (!TextUtils.equals(version, versionNew)) {
								ContentValues values = new ContentValues();
								values.put("version", versionNew);
								mHelper.update("devices", values, builder.getSelection(),
										builder.getSelectionArgs());
							}
						}
						// Closed whether or not a row matched the uuid.
						cursor.close();
					}
					//////////////////////////////////////////////////////
					item.device = device;
					// The list item now holds the scanned Device object itself, marked as linked
					// by scan.
					item.device.setLinkedByScan(true);
					// check battery level/////////////////////////////////////////////////
					// The packet exists?
					if (advPacket != null) {
						int batteryLevel = ManufacturerSpecificData.getBatteryLevel(
								advPacket.data, -1);
						// Battery value found
						if (batteryLevel != -1 && batteryLevel <= 100) {
							item.device.setBatteryLevel(batteryLevel);
						}
					}
					// ///////////////////////////////////////////////
					mAdapter.notifyDataSetChanged();
					// Stops after the first matching item.
					break;
				}
			}
		}
	}

	public void onScanFinished(DeviceScanner sender) {
	}

	public void onScanStarted(DeviceScanner sender) {
	}

	public void onStop() {
		super.onStop();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Object o = mAdapter.getItem(i);
			if (o instanceof DeviceItem) {
				// at least one item found !
				return;
			}
		}
	}

	/**
	 * Runs before onActivityCreated, so mListView is ready when the adapter is attached. The host
	 * must be an AwoxActivity, because its mSnackbarManager is read through a cast.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = view.findViewById(android.R.id.list);
		// on indique notre vue vide
		mListView.setEmptyView(view.findViewById(android.R.id.empty));
		// we get our snackbar manager from our activity
		mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
	}

	///////////////////////////////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////////////////

	/**
	 * Show the help dialog
	 */
	private void showHelp() {
		// XML Inflater to display layout XML
		View customLayout = View.inflate(getActivity(), R.layout.dialog_switch_help, null);
		// Dialog title and layout
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.help).setView(customLayout);
		// Show dialog
		builder.show();
	}

	/**
	 * Clears every row, then adds rows in room order and then displayName order, both
	 * case-insensitive. A room name string is added as a header the first time it is seen. For
	 * example, rooms Kitchen, Kitchen, Office give Kitchen, item, item, Office, item. Rows that
	 * fail DeviceUtils.isSwitch are dropped, so a room with no switches gets no header.
	 */
	private void requery() {
		mAdapter.clear();

		String[] projection = {"uuid", "friendlyName",
				"modelName", "displayName",
				"room", "image",
				"hardwareVersion"};

		String order = "room COLLATE NOCASE ASC, "
				+ "displayName COLLATE NOCASE ASC";
		Cursor cursor = mHelper.query("devices", projection, null, null, order);

		while (cursor.moveToNext()) {
			final Device device = new Device(cursor.getString(cursor
					.getColumnIndex("uuid")), cursor.getString(cursor
					.getColumnIndex("friendlyName")),
					cursor.getString(cursor.getColumnIndex("modelName")));

			String hardwareVersion = cursor.getString(cursor
					.getColumnIndex("hardwareVersion"));
			// An empty or null hardwareVersion leaves the value the Device constructor set.
			if(!TextUtils.isEmpty(hardwareVersion))
			{
				device.hardwareVersion = hardwareVersion;
			}
			if (DeviceUtils.isSwitch(device)) {
				final DeviceItem item = new DeviceItem(device);
				item.displayName = cursor.getString(cursor
						.getColumnIndex("displayName"));
				item.room = cursor.getString(cursor.getColumnIndex("room"));
				item.image = cursor.getString(cursor.getColumnIndex("image"));
				// getPosition finds an existing header by equals. Because rows arrive sorted by
				// room, each header is followed directly by its items.
				if (mAdapter.getPosition(item.room) == -1) {
					mAdapter.add(item.room);
				}
				mAdapter.add(item);
			}
		}
		cursor.close();
	}

	///////////////////////////////////////////////////////////////////////////
	// Inner Classes
	///////////////////////////////////////////////////////////////

	/**
	 * Adapter over room headers and switch items
	 */
	private static class Adapter extends ArrayAdapter<Object> {
		/**
		 * Used by getView to inflate the header and switch row layouts.
		 */
		public LayoutInflater mInflater;

		public Adapter(Context context) {
			// Resource 0 is passed because getView inflates its own layouts and never uses a
			// default one.
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public @NonNull
		View getView(int position, View convertView,
					 @NonNull  ViewGroup parent) {
			// A recycled view is reused only if its tag holds the holder type this row needs.
			// Otherwise a fresh layout is inflated, so a header view is never bound as a switch
			// row, and the reverse.
			Object item = getItem(position);
			View view = convertView;
			if (item instanceof DeviceItem) {
				SwitchViewHolder holder = null;
				if (view != null) {
					Object tag = view.getTag();
					if (tag instanceof SwitchViewHolder) {
						holder = (SwitchViewHolder) tag;
					}
				}
				if (holder == null) {
					view = mInflater.inflate(R.layout.list_item_switch, parent, false);
					holder = new SwitchViewHolder(view);
					view.setTag(holder);
				}
				DeviceItem switchItem = (DeviceItem) item;
				// A stored image URI takes precedence over the model's default cover.
				if (switchItem.image != null) {
					holder.icon.setImageURI(Uri.parse(switchItem.image));
				} else {
					holder.icon.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(switchItem.device));
				}
				holder.displayName.setText(switchItem.displayName);
				holder.modelName.setText(com.melmelio.smart.control.util.DeviceUtils.getCommercialName(switchItem.device));
				// Devices that are not valid are drawn at 30% opacity, matching the out-of-range
				// case in onItemClick.
				if (switchItem.device.isValid()) {
					view.setAlpha(1f);
				} else {
					view.setAlpha(0.3f);
				}
				// We check with the switch device is a battery device to display the battery level
				boolean isBatteryOnDevice = switchItem.device.isBatteryOnDevice();
				if (isBatteryOnDevice) {
					int batteryLevel = switchItem.device.getBatteryLevel();
					holder.battery.setVisibility(View.VISIBLE);
					// Maps the percentage to four drawable levels: below 50 gives 0, 50 to 79
					// gives 1, 80 to 89 gives 2, and 90 or more gives 3. For example, 85 gives
					// level 2.
					if (batteryLevel < 50) {
						holder.battery.getDrawable().setLevel(0);
					} else if (batteryLevel < 80) {
						holder.battery.getDrawable().setLevel(1);
					} else if (batteryLevel < 90) {
						holder.battery.getDrawable().setLevel(2);
					} else {
						holder.battery.getDrawable().setLevel(3);
					}
				} else {
					holder.battery.setVisibility(View.GONE);
				}
			} else {
				HeaderViewHolder holder = null;
				if (view != null) {
					Object tag = view.getTag();
					if (tag instanceof HeaderViewHolder) {
						holder = (HeaderViewHolder) tag;
					}
				}
				if (holder == null) {
					view = mInflater.inflate(R.layout.list_item_header, parent, false);
					holder = new HeaderViewHolder(view);
					view.setTag(holder);
				}
				if (item != null) {
					holder.title.setText(item.toString());
				}
			}

			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False because header rows are not selectable. isEnabled decides per position.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only DeviceItem rows are enabled, and only enabled rows receive click and long-click
			// events.
			return getItem(position) instanceof DeviceItem;
		}

		/**
		 * Caches the title view of a header row in the view's tag.
		 */
		private static class HeaderViewHolder {
			public TextView title;

			public HeaderViewHolder(View view) {
				title = view.findViewById(android.R.id.title);
			}
		}

		/**
		 * Caches the icon, name, model and battery views of a switch row in the view's tag.
		 */
		private static class SwitchViewHolder {
			public ImageView icon;
			public TextView displayName;
			public TextView modelName;
			public ImageView battery;

			public SwitchViewHolder(View view) {
				icon = view.findViewById(R.id.icon);
				displayName = view.findViewById(R.id.password);
				modelName = view.findViewById(R.id.friendly_name);
				battery = view.findViewById(R.id.battery);
			}
		}
	}
}
