/*
 * Shows the saved groups as a grid of cards and rebuilds that grid from the local database each
 * time the fragment resumes, or when a broadcast reports a change to the groups or devices_groups
 * tables. requery reads each group row and joins it to its member devices through the link table,
 * dropping plain switches and legacy bridges. refreshWithDeviceManager then swaps in the newer
 * Device objects held in the manager's scan map. A local broadcast keyed on the application class
 * name updates one device's cached power state or status in place, without a full requery. Card
 * taps land in onItemClick and onItemLongClick, and power writes go through the shared
 * DeviceControlHelper, which is disconnected on pause.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.snackbar.SnackbarManager;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;

import java.util.ArrayList;
import java.util.UUID;

public class GroupsFragment extends HomeFragment {

	public GroupsFragmentAdapter mAdapter;

	public RecyclerView mRecyclerView;

	public View mEmptyView;

	/**
	 * The add menu uses this as its limit: once 32 cards are listed, it shows a dialog instead of
	 * opening the settings screen.
	 */
	public static final int MAX_GROUPS = 32;

	public SnackbarManager mSnackbarManager;

	public DeviceControlHelper mControlHelper;

	/**
	 * Set by the first tap that launches the control screen, so quick repeat taps don't start it
	 * twice; onResume clears it when the user comes back.
	 */
	public boolean itemClickLocked = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Only binds views here; listeners and the adapter are attached in onActivityCreated,
		// which runs later and relies on these fields being set.
		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
		mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);

		// The host activity must be an AwoxActivity, otherwise this cast throws
		// ClassCastException.
		mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_groups, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mRefreshLayout.setOnRefreshListener(this);

		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			                           RecyclerView.State state) {
				// Each cell gets half a card margin on every side, so two adjacent cards end up a
				// full margin apart while the grid edges get half.
				int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half);
				outRect.set(margin, margin, margin, margin);
			}

		});
		mRecyclerView.setHasFixedSize(true);
		// The column count comes from an integer resource, so it can differ by screen
		// configuration.
		mRecyclerView
			.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(
				R.integer.columns_count)));
		// mAdapter was already built in onCreate, which runs before this method.
		mRecyclerView.setAdapter(mAdapter);

		// This context-wide receiver is registered here and unregistered in onDestroyView, so it
		// lives exactly as long as the view.
		IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
		getActivity().registerReceiver(mReceiver, filter);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getActivity().unregisterReceiver(mReceiver);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Both callbacks only redraw, because onBindViewHolder recomputes the connecting spinner
		// from isConnecting on every bind.
		mControlHelper = new DeviceControlHelper(new SimpleDeviceListener() {
			@Override
			public void onConnected(DeviceController controller) {
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDisconnected(DeviceController controller, int... reasons) {
				mAdapter.notifyDataSetChanged();
			}

		});

		// The adapter keeps this fragment to reach its click handlers, mPreferences and the
		// control helper.
		mAdapter = new GroupsFragmentAdapter(getActivity(), this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_groups, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add:
				// For example, with 32 groups listed getItemCount() returns 32, so a
				// non-cancelable OK dialog appears and nothing is created.
				if (mAdapter.getItemCount() >= MAX_GROUPS) {
					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					b.setMessage(getString(R.string.popup_max_groups))
						.setPositiveButton(android.R.string.ok, null)
						.setCancelable(false)
						.show();
				} else {
					String uuid = UUID.randomUUID().toString();
					// The new group gets a random uuid, a default name, no image and the next free
					// id from GroupUtils; this code does not store it, but passes it to
					// GroupSettingsActivity.
					GroupItem groupItem = new GroupItem(uuid, "SmartGROUP", null, GroupUtils.getFreeGroupId(getContext()), 0);

					Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
					intent.putExtra("group_item", groupItem);
					startActivity(intent);
				}
				return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-enables card taps locked by onItemClick.
		itemClickLocked = false;

		// The local receiver is active only while resumed; onPause unregisters it first.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));

		mSnackbarManager.show();

		// Requeried on every resume, so edits made in the settings screen show up on return.
		requery();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
		super.onPause();

		// Drops any controller connections opened from the cards' power buttons.
		mControlHelper.disconnect();

		mSnackbarManager.reset();
	}

	@Override
	public void onScan(DeviceScanner scanner, Device device) {
		super.onScan(scanner, device);
	}

	@Override
	public void onScanStarted(DeviceScanner scanner) {
		// Posting queues setRefreshing on the layout's message queue, so it runs on the UI thread.
		mRefreshLayout.post(new Runnable() {

			@Override
			public void run() {
				mRefreshLayout.setRefreshing(true);
			}

		});
	}

	/**
	 * A group opens only if at least one member is valid and not a switch; disco mode is hidden if
	 * any such member is incompatible. E.g. two valid bulbs, one incompatible: populated and
	 * hideDiscoMode are both true. If every member is out of range, a toast is shown instead.
	 */
	public void onItemClick(GroupItem item) {
		boolean populated = false;
		boolean hideDiscoMode = false;

		for (DeviceItem deviceItem : item.deviceItems) {

			if (deviceItem.device.isValid() && !DeviceUtils.isSwitch(deviceItem.device)) {
				populated = true;
				if (!deviceItem.isDiscoModeCompatible) {
					hideDiscoMode = true;
				}
			}
		}

		if (populated) {
			if( !itemClickLocked ) {
				itemClickLocked = true;
				Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
				intent.putExtra("item", item);
				// The group id is sent as the mesh_address extra.
				intent.putExtra("mesh_address", item.groupId);
				intent.putExtra("hide_disco_mode", hideDiscoMode);
				startActivity(intent);
			}
		} else {
			Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onItemLongClick(GroupItem item) {
		// Only groups with a uuid open settings; returning false tells the long-click listener the
		// event was not consumed.
		if (item.uuid != null) {
			Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
			intent.putExtra("group_item", item);
			startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Each group member is compared through Device.equals with the manager's scanned devices; a
	 * match is replaced by a clone of the scanned one, so the valid and cloud flags reflect the
	 * latest scan.
	 */
	private void refreshWithDeviceManager() {
		ArrayList<GroupItem> items = mAdapter.getItems();

		// Update the Device object
		for (GroupItem groupItem : items) {
			for (DeviceItem deviceItem : groupItem.deviceItems) {
				for (Device deviceAvailable : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
					if (deviceItem.device.equals(deviceAvailable)) {
						// Keep the most recent device object.
						deviceItem.device = deviceAvailable.clone();
						break;
					}
				}
			}
		}

		// items is the adapter's own list, so this only re-sets the same reference and redraws.
		mAdapter.setItems(items);

	}

	public DeviceControlHelper getControlHelper() {
		return mControlHelper;
	}

	/**
	 * Only changes to the groups or devices_groups tables cause a full requery; other tables are
	 * ignored.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String tableName = intent.getStringExtra("TABLE_NAME");
			if (tableName.equals("groups") || tableName.equals("devices_groups")) {
				requery();
			}
		}
	};

	/**
	 * Handles one Device per broadcast. If the device exists in the devices table, a POWER_STATE
	 * extra updates its cached level; otherwise its entry is replaced in every group whose copy
	 * differs in validity or cloud visibility.
	 */
	public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final Device device = intent.getParcelableExtra("DEVICE");

			String[] projection = new String[] { "displayName" };
			String selection = "uuid LIKE ?";
			String[] selectionArgs = new String[] { device.uuid };
			Cursor cursor = mHelper.query("devices", projection, selection, selectionArgs,
				null);
			// Devices with no row in the devices table are ignored entirely.
			if (cursor.moveToFirst()) {

				if (intent.hasExtra("POWER_STATE")) {
					int level = intent.getIntExtra("POWER_STATE", 1);
					// Power levels are cached in preferences under the device uuid, defaulting to
					// 1 (on). E.g. stored 1 and a broadcast of 0: it writes 0 and redraws; a
					// broadcast of 1 changes nothing.
					if (level != mPreferences.getInt(device.uuid, 1)) {
						mPreferences.edit().putInt(device.uuid, level).apply();
						mAdapter.notifyDataSetChanged();
					}

				} else {

					DeviceItem newDeviceItem = new DeviceItem(device.clone());
					newDeviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));

					for (int idxGroup = 0; idxGroup < mAdapter.getItemCount(); ++idxGroup) {
						GroupItem group = mAdapter.getItem(idxGroup);

						// indexOf relies on DeviceItem.equals; a device that belongs to several
						// groups is updated in each of them.
						int deviceIndex = group.deviceItems.indexOf(newDeviceItem);
						if (deviceIndex != -1) {
							// Don't replace this value if it isn't changed.
							boolean hasBeenChanged = group.deviceItems.get(deviceIndex).device.isValid() != device.isValid();
							hasBeenChanged = hasBeenChanged || group.deviceItems.get(deviceIndex).device.isCloudVisible() != device.isCloudVisible();
							if (hasBeenChanged) {
								// Removing and inserting at the same index keeps the member order
								// within the group.
								group.deviceItems.remove(deviceIndex);
								group.deviceItems.add(deviceIndex, newDeviceItem);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
			cursor.close();
		}

	};

	/**
	 * Rebuilds the adapter from scratch: groups sorted by displayName without regard to case, then
	 * for each group its link rows, then for each link one device lookup. A null address gives
	 * groupId 0.
	 */
	private void requery() {
		mAdapter.clear();

		String[] projection = new String[] { "uuid", "displayName",
				"image", "address" };

		Cursor cursorGroups = mHelper.query("groups", projection, null, null, "displayName COLLATE NOCASE ASC");
		while (cursorGroups.moveToNext()) {
			String uuid = cursorGroups.getString(cursorGroups.getColumnIndex("uuid"));
			String displayName = cursorGroups.getString(cursorGroups.getColumnIndex("displayName"));
			String image = cursorGroups.getString(cursorGroups.getColumnIndex("image"));
			String groupIdString = cursorGroups.getString(cursorGroups.getColumnIndex("address"));
			int groupId = 0;
			if (groupIdString != null) {
				// A non-numeric address makes parseInt throw NumberFormatException.
				groupId = Integer.parseInt(groupIdString);
			}

			GroupItem item = new GroupItem(uuid, displayName, image, groupId, 0);

			String[] projectionDevices = new String[] { "device_uuid" };
			SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", uuid);
			Cursor cursorDevices = mHelper.query("devices_groups", projectionDevices,
				builder.getSelection(), builder.getSelectionArgs(), null);
			while (cursorDevices.moveToNext()) {
				String deviceUuid = cursorDevices.getString(cursorDevices.getColumnIndex("device_uuid"));

				String[] projectionDevice = new String[] { "friendlyName", "modelName",
						"displayName", "macAddress", "version" };
				SelectionBuilder builderDevice = new SelectionBuilder().where("uuid LIKE ?", deviceUuid);
				Cursor cursorDevice = mHelper.query("devices", projectionDevice,
					builderDevice.getSelection(), builderDevice.getSelectionArgs(), null);
				// Link rows that point to a missing device row are skipped.
				if (cursorDevice.moveToFirst()) {
					Device device = new Device(deviceUuid, cursorDevice.getString(cursorDevice.getColumnIndex("friendlyName")),
						cursorDevice.getString(cursorDevice.getColumnIndex("modelName")));
					String macAddress = (cursorDevice.getString(cursorDevice.getColumnIndex("macAddress")));
					if (macAddress != null) {
						// MAC addresses are stored in upper case.
						device.hardwareAddress = macAddress.toUpperCase();
					}

					// Switches are dropped unless they are RCU devices or the EPIRm or SCH-D
					// models, which stay even when isSwitch is true; legacy bridges are always
					// dropped.
					if (!DeviceUtils.isRCUDevice(device) && !device.modelName.equals("EPIRm") && !device.modelName.equals("SCH-D")
						&& DeviceUtils.isSwitch(device)) {
						// Ignore the switch.
					} else if (DeviceUtils.isLegacyBridgeDevice(device)) {
						// Ignore the legacy bridge
					} else {
						DeviceItem newDeviceItem = new DeviceItem(device);
						newDeviceItem.displayName = cursorDevice.getString(cursorDevice.getColumnIndex("displayName"));
						String version = cursorDevice.getString(cursorDevice.getColumnIndex("version"));
						// Firmware version decides disco support only for mesh devices while a
						// Wi-Fi/BLE bridge is owned; in every other case the device counts as
						// compatible.
						if (DeviceManager.getInstance().isBridgeWifiBLEOwned() && DeviceUtils.isMeshDevice(device)) {
							newDeviceItem.isDiscoModeCompatible = com.melmelio.smart.control.util.DeviceUtils.isDiscoModeCompatible(version);
						} else {
							newDeviceItem.isDiscoModeCompatible = true;
						}
						item.deviceItems.add(newDeviceItem);
					}
				}
				cursorDevice.close();
			}
			cursorDevices.close();

			mAdapter.add(item);
		}
		cursorGroups.close();

		// With no groups, the empty view replaces the list.
		if (mAdapter.getItemCount() == 0) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}

		// Runs last, so the fresh database items pick up the latest scanned Device objects.
		refreshWithDeviceManager();
	}

}
