/*
 * Lists the stored bridge devices and lets the user pick one through a contextual action mode, to
 * delete it or to send it on to the bridge wizard. onResume reloads the list from the devices
 * table. It then looks up each row in the scanner's gateware devices and, for the first one in
 * PressLink state, opens the action mode and selects it; onScan does the same for later scan
 * results while nothing is selected. Selection comes back from the adapter through onSelected,
 * which records mBridgeDevice and rebuilds the action menu, so the delete and link handlers act on
 * the row selected last. Ending the action mode clears the adapter selection and mSelectedView.
 */
package com.melmelio.smart.control.gateware;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.RecyclerView;

import java.util.List;

public class GatewareActivity extends ToolbarActivity implements View.OnClickListener, View.OnLongClickListener,
		DeviceScannerAdapter.IOnSelected {

	public static final String[] SCANNERS = new String[]{"GATEWARE_SCANNER"};

	public DeviceScannerAdapter mAdapter;
	public RecyclerView mRecyclerView;
	/**
	 * Holder of the row last tapped or long-pressed; set back to null when the action mode ends.
	 */
	public DeviceScannerAdapter.DeviceViewHolder mSelectedView = null;
	public CustomActionModeCallback customActionModeCallback = new CustomActionModeCallback();
	/**
	 * Row last reported through onSelected, read by the delete and link actions; ending the action
	 * mode does not clear it.
	 */
	public Device mBridgeDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
		mRecyclerView.setEmptyView(android.R.id.empty);
		mRecyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(layoutManager);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
		mRecyclerView.addItemDecoration(dividerItemDecoration);

		mAdapter = new DeviceScannerAdapter(this, this, this, R.layout.list_item_gateware);
		// Selection changes made through setSelected come back to onSelected, which keeps the
		// action menu and mBridgeDevice in step.
		mAdapter.registerOnSelectedEvent(this);
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.help:
				// Help is consumed without doing anything.
				return true;

			case R.id.add:
				// The scanner screen lists bridges not yet stored; coming back here runs onResume,
				// which reloads this list.
				Intent activityIntent = new Intent(this, GatewareScannerActivity.class);
				startActivity(activityIntent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View view) {
		// Plain taps change the selection only after a long press has started one; otherwise they
		// are ignored.
		if (mAdapter.isSelected()) {
			mSelectedView = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
			mAdapter.setSelected(mSelectedView.getAdapterPosition());
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// The action mode is opened only when nothing is selected yet, so a second long press does
		// not stack another mode; false reports the press as not consumed.
		if (mAdapter.isSelected() == false) {
			startSupportActionMode(customActionModeCallback);

			mSelectedView = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
			mAdapter.setSelected(mSelectedView.getAdapterPosition());
		}
		return false;
	}

	/**
	 * Drives the contextual bar for the selected bridge and keeps its menu so onSelected can
	 * rebuild it while the mode is shown.
	 */
	private class CustomActionModeCallback implements ActionMode.Callback {

		public Menu mMenu;

		// Called when the action mode is created; startSupportActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_remove, menu);

			// Held so the two rebuild methods below can clear and re-inflate this same menu.
			mMenu = menu;

			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.delete:
					AlertDialog.Builder builder = new AlertDialog.Builder(GatewareActivity.this);
					// Nothing is removed until the positive button is pressed; with cancelable
					// false the dialog closes only through yes or no.
					builder.setTitle(R.string.remove_device)
							.setMessage(R.string.gateware_remove_bridge)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Each light the scanner holds under this bridge is removed
									// from the database by its derived uuid; if the scanner does
									// not know the bridge, this step is skipped and only the
									// bridge row goes.
									IBridgeDevice bridgeDevice = (IBridgeDevice) mDeviceScanner
											.getGatewareDevicesByKey(mBridgeDevice.uuid);
									if (bridgeDevice != null) {
										for (ILightDevice lightDevice : bridgeDevice.getLights()) {
											String uuid = DeviceScanner.getRefactorUuid(lightDevice);
											DevicesDbHelper.removeDevice(mHelper,
													DeviceManager.getInstance().getDeviceByUUID(uuid));
										}
									}

									// The bridge's controller is fetched and disconnected before
									// its database row is deleted.
									GatewareController controller = (GatewareController) DeviceManager.getInstance()
											.getController(mBridgeDevice, false);
									controller.disconnect();

									DevicesDbHelper.removeDevice(mHelper, mBridgeDevice);
									// The list is updated in place rather than reloaded; finishing
									// the mode then runs onDestroyActionMode.
									mAdapter.remove(mBridgeDevice);
									mAdapter.clearSelection();
									mode.finish();
								}
							})
							.setNegativeButton(android.R.string.no, null);
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				case R.id.link:
					// The mode is finished first, which clears the selection; the wizard receives
					// the stored bridge plus press_link set to true, unlike the scanner screen,
					// which sends only the device.
					mode.finish();
					Intent activityIntent = new Intent(GatewareActivity.this, BridgeWizardActivity.class);
					activityIntent.putExtra("device", mBridgeDevice);
					activityIntent.putExtra("press_link", true);
					startActivity(activityIntent);
					break;
			}
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs for every way the mode ends, including the finish calls above.
			mAdapter.clearSelection();
			mSelectedView = null;
		}

		/**
		 * Replaces the menu with a fresh inflate of menu_remove, so every item it defines is
		 * shown; used for a bridge in PressLink state.
		 */
		public void removeDeleteMenuItem() {
			mMenu.clear();

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_remove, mMenu);
		}

		/**
		 * Same rebuild, then the link item is dropped, so a bridge not in PressLink state cannot
		 * be sent to the link step.
		 */
		public void removeLinkMenuItem() {
			mMenu.clear();

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_remove, mMenu);
			mMenu.removeItem(R.id.link);
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_gateware);
	}

	@Override
	public void onResume() {
		// Rows are reloaded before the PressLink check, so the check only sees bridges currently
		// in the database.
		loadBridge();
		super.onResume();
		checkUnlinkBridge();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public String[] onRegisterScanner() {
		return SCANNERS;
	}

	/**
	 * Rebuilds the adapter from the devices table, keeping rows whose modelName matches either
	 * bridge name; with no wildcard in the patterns, LIKE matches whole names only, and only three
	 * of the projected columns are read.
	 */
	private void loadBridge() {
		mAdapter.clear();

		String[] projection = new String[]{
				"uuid",
				"friendlyName",
				"modelName",
				"displayName",
				"room",
				"image",
				"macAddress",
				"address"};

		SelectionBuilder selection = new SelectionBuilder();
		selection.where("modelName LIKE ? or modelName LIKE ?", "HueBridge", "LightifyBridge");

		Cursor cursor = mHelper.query("devices", projection, selection.getSelection(),
				selection.getSelectionArgs(), null);
		while (cursor.moveToNext()) {
			Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
					cursor.getString(cursor.getColumnIndex("friendlyName")),
					cursor.getString(cursor.getColumnIndex("modelName")));
			Log.e(this, device.friendlyName);
			mAdapter.add(device);
		}
		cursor.close();
	}

	/**
	 * Selects only the first listed bridge the scanner reports in PressLink state and opens the
	 * mode for it. For example, with rows A, B, C where B and C both wait for link, index 1 (B) is
	 * selected and C is not.
	 */
	private void checkUnlinkBridge() {
		List<Device> list = mAdapter.getItems();
		for (int i = 0; i < list.size(); i++) {
			Device device = list.get(i);
			IGWDevice bridgeDevice = DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid);
			if (bridgeDevice != null) {
				if (bridgeDevice instanceof IBridgeDevice) {
					if (((IBridgeDevice) bridgeDevice).getConnectionState() == ConnectionState.PressLink) {
						startSupportActionMode(customActionModeCallback);

						mAdapter.setSelected(i);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onScan(DeviceScanner deviceScanner, final Device device) {
		// Only devices already listed are considered, and only while nothing is selected, so a
		// scan result never moves an existing selection.
		if (mAdapter.getItems().contains(device)) {
			if (mAdapter.isSelected() == false) {
				IBridgeDevice bridgeDevice = (IBridgeDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid);
				if (bridgeDevice.getConnectionState() == ConnectionState.PressLink) {
					startSupportActionMode(customActionModeCallback);

					// indexOf uses the same equality as the contains check above.
					mAdapter.setSelected(mAdapter.getItems().indexOf(device));
				}
			}
		}

	}

	@Override
	public void onSelected(int position) {
		// The menu is rebuilt to match the bridge's state. A bridge the scanner does not know
		// counts as not in PressLink, so it gets the menu without the link item.
		if (mAdapter.isSelected()) {
			Device device = mAdapter.getItem(position);
			IBridgeDevice bridgeDevice = (IBridgeDevice) mDeviceScanner.getGatewareDevicesByKey(device.uuid);
			if (bridgeDevice != null && bridgeDevice.getConnectionState() == ConnectionState.PressLink) {
				customActionModeCallback.removeDeleteMenuItem();
			} else {
				customActionModeCallback.removeLinkMenuItem();
			}
			mBridgeDevice = device;
		}
	}

	@Override
	public void onScanStarted(DeviceScanner deviceScanner) {

	}

	@Override
	public void onScanFinished(DeviceScanner deviceScanner) {

	}
}
