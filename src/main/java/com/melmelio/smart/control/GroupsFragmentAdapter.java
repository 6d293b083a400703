/*
 * Binds each GroupItem to a card showing its cover, name, an "available / total" count, a power
 * button or spinner, and a cloud badge. The fragment fills the list through clear, add and
 * setItems; the adapter calls back into it for clicks, cached power levels and the control helper.
 * A power tap flips the button, stores the new level for every valid member, and sends power_state
 * one of three ways: through a Bluefi bridge with the group's mesh id, as a mesh-addressed write
 * per device, or as plain writes. It then redraws.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupsFragmentAdapter extends RecyclerView.Adapter<GroupsFragmentAdapter.ViewHolder> {

	public LayoutInflater mInflater;

	/**
	 * getItems hands out this same list, and setItems may replace it with the caller's.
	 */
	public ArrayList<GroupItem> mItems;

	public GroupsFragment groupFragment;

	class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView image;
		public ImageView cloud;

		public TextView displayName;
		public TextView count;

		public ImageButton powerState;
		public ProgressBar progressBar;

		public ViewHolder(View v) {
			super(v);
			image = (ImageView) v.findViewById(R.id.image);
			displayName = (TextView) v.findViewById(R.id.display_name);
			count = (TextView) v.findViewById(R.id.count);
			powerState = (ImageButton) v.findViewById(R.id.power_state_card);
			progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_card);
			cloud = (ImageView) v.findViewById(R.id.cloud);
		}

	}

	public GroupsFragmentAdapter(Context context, GroupsFragment groupFragment) {
		mInflater = LayoutInflater.from(context);
		mItems = new ArrayList<GroupItem>();
		this.groupFragment = groupFragment;
	}

	public void add(GroupItem item) {
		mItems.add(item);

		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();

		notifyDataSetChanged();
	}

	public GroupItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	public ArrayList<GroupItem> getItems() {
		return mItems;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		final GroupItem item = mItems.get(position);

		// With no custom image, the first member that is an RCU, passes isEGLOPIR or has model
		// SCH-D picks the cover; if none does, the default group cover is kept.
		if (item.image == null) {
			int resourceId = R.drawable.cover_smart_group;
			// Get the first device image contained in this group.
			for (DeviceItem deviceItem : item.deviceItems) {
				if (DeviceUtils.isRCUDevice(deviceItem.device)) {
					resourceId = com.melmelio.smart.control.util.DeviceUtils.getCover(deviceItem.device);
					break;
				} else {
					if (DeviceUtils.isEGLOPIR(deviceItem.device)) {
						resourceId = R.drawable.cover_blem_pir_sensor;
						break;
					} else if (deviceItem.device.modelName.equals("SCH-D")) {
						resourceId = R.drawable.cover_schneider_dimmer;
						break;
					}
				}
			}

			holder.image.setImageResource(resourceId);
		} else {
			// A custom image is stored as a URI string.
			holder.image.setImageURI(Uri.parse(item.image));
		}
		holder.displayName.setText(item.displayName);

		int countAvailable = 0;
		int countRCU = 0;
		int countConnecting = 0;

		for (DeviceItem deviceItem : item.deviceItems) {
			// RCU and SCH-D members count toward neither number. E.g. 4 members, 1 RCU and 2 valid
			// bulbs show "2 / 3".
			if (DeviceUtils.isRCUDevice(deviceItem.device) || deviceItem.device.modelName.equals("SCH-D")) {
				// Don't count the RCU.
				countRCU++;
			} else {
				if (deviceItem.device.isValid()) {
					countAvailable++;

					if (groupFragment.getControlHelper().isConnecting(deviceItem.device)) {
						countConnecting++;
					}
					// Once a valid member proves incompatible, the group's flag is cleared here,
					// and this method never sets it back to true.
					if (item.isDiscoModeCompatible && !deviceItem.isDiscoModeCompatible) {
						item.isDiscoModeCompatible = false;
					}
				}
			}
		}

		holder.count.setText(String.format(Locale.US, "%d / %d", countAvailable, item.deviceItems.size() - countRCU));

		// Cloud icon management

		Drawable powerStateDrawable = holder.powerState.getDrawable();
		boolean hasOnlyAvailableAsCloudForDevices = countRCU > 0 ? false : true; // If we have some RCUs, set the cloud invisible.
		boolean hasAtLeastOnePowerStateOn = false;

		for (DeviceItem deviceItem : item.deviceItems) {
			if (deviceItem.device.isValid()) {
				// A device with no cached level defaults to 1, so it counts as on.
				if (groupFragment.mPreferences.getInt(deviceItem.device.uuid, 1) == 1) {
					hasAtLeastOnePowerStateOn = true;
				}

				if (!deviceItem.device.isCloudVisible()) {
					hasOnlyAvailableAsCloudForDevices = false;
				}
			} else {
				// At least one device has never been seen locally, not able to know if it's on or off.
				hasOnlyAvailableAsCloudForDevices = false;
			}
		}

		// The drawable level stores the on/off state that the toggle reads back later.
		if (hasAtLeastOnePowerStateOn) {
			powerStateDrawable.setLevel(1);
			holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
		} else {
			powerStateDrawable.setLevel(0);
			holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
		}

		if (countAvailable > 0) {
			// At least one device has been seen on local network.

			if (hasOnlyAvailableAsCloudForDevices) {
				// All devices have been seen on cloud, and never on local network.
				holder.cloud.setVisibility(View.VISIBLE);
			} else {
				holder.cloud.setVisibility(View.GONE);
			}
			holder.itemView.setAlpha(1.0f);
			// The spinner replaces the button only when every available device is connecting, e.g.
			// 2 available and 2 connecting; with 2 and 1 the button stays.
			if (countConnecting == countAvailable) {
				holder.powerState.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.powerState.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
			}
		} else {
			// Never seen on local network.

			// Disabled the groups, with the low opacity.
			holder.itemView.setAlpha(0.3f);
			// With no valid member, both the button and the spinner are hidden, so the card cannot
			// be toggled.
			holder.powerState.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.cloud.setVisibility(View.GONE);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				groupFragment.onItemClick(item);
			}

		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return groupFragment.onItemLongClick(item);
			}

		});

		holder.powerState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle reads the current state from the drawable level, not from
				// preferences: any level above 0 means switching off.
				Drawable d = holder.powerState.getDrawable();
				int level = d.getLevel();
				int updateLevel;
				if (level > 0) {
					d.setLevel(0);
					holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
					updateLevel = 0;
				} else {
					d.setLevel(1);
					holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
					updateLevel = 1;
				}

				List<Device> devices = new ArrayList<Device>();
				boolean isMeshUsed = false;
				short meshId = 0;
				BluefiDevice bridgeWifiBLE = null;
				for (DeviceItem device : item.deviceItems) {
					if (device.device.isValid()) {
						// Every valid member has its cached level updated, including members
						// skipped below.
						groupFragment.mPreferences.edit().putInt(device.device.uuid, updateLevel).apply();
						// A Bluefi bridge needs mesh to be enabled. With mesh enabled, only the
						// first mesh device joins the list, since once isMeshUsed is true the
						// group-wide mesh id covers the rest. With mesh disabled, every mesh
						// device joins; non-mesh devices always join.
						if (device.device.isBluefiBridgeDevice() && DeviceManager.getInstance().isMeshEnabled()) {
							if (!(device.device instanceof BluefiDevice)) {
								Log.e(getClass().getName(), "powerState.setOnClickListener() device is not a BluefiDevice : " + device.device);
								continue;
							}
							bridgeWifiBLE = (BluefiDevice) device.device;
							devices.add(device.device);
							// The group id is narrowed to a short to serve as the mesh id.
							meshId = (short) item.groupId;
							isMeshUsed = true;
						} else if (DeviceUtils.isMeshDevice(device.device) && !(isMeshUsed && DeviceManager.getInstance().isMeshEnabled())) {
							devices.add(device.device);
							meshId = (short) item.groupId;
							isMeshUsed = true;
						} else if (!DeviceUtils.isMeshDevice(device.device)) {
							devices.add(device.device);
						}
					}
				}

				// Is bluefi bridge there ?
				// If yes, set the command to all devices using its functions.
				// Else, set the command to all devices locally.
				if (bridgeWifiBLE != null) {
					groupFragment.getControlHelper().writeWithMeshId(bridgeWifiBLE, meshId, "power_state", updateLevel);

					for (Device device : devices) {
						if (!DeviceUtils.isMeshDevice(device)) {
							groupFragment.getControlHelper().write(device,
								"power_state", updateLevel);
						}
					}
				} else {
					// Without a bridge, mesh devices get a mesh-id write when mesh is enabled
					// (only one is listed then); all other devices get plain writes.
					for (Device device : devices) {
						if (DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(device)) {
							groupFragment.getControlHelper().writeWithMeshId(device, meshId, "power_state", updateLevel);
						} else {
							groupFragment.getControlHelper().write(device,
								"power_state", updateLevel);
						}
					}
				}

				// The redraw recomputes the button from the preference values just written.
				notifyDataSetChanged();
			}

		});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = mInflater.inflate(R.layout.card_group, parent, false);
		return new ViewHolder(convertView);
	}

	public void setItems(ArrayList<GroupItem> items) {
		// Stores the caller's list reference rather than copying it.
		mItems = items;

		notifyDataSetChanged();
	}

}
