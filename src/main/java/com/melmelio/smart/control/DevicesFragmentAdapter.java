/*
 * Feeds a RecyclerView from one mixed list in which String entries are room headers and DeviceItem
 * entries are device cards. getItemViewType maps each entry to a view type, onCreateViewHolder
 * inflates the matching card, and onBindViewHolder dispatches to a typed overload. Room cards
 * rebuild a GroupItem on every bind from the DeviceItems whose room equals the header, and their
 * on/off buttons call setPowerState. Device cards restore the power icon from the fragment's
 * preferences keyed by device uuid, and show battery, cloud and energy-overload badges. Writes go
 * through the fragment's control helper, and single-row refreshes go through the fragment's
 * updateOnlyTheItemGiven.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;

public class DevicesFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "com.melmelio.smart.control.DevicesFragmentAdapter";

    /**
     * Both layout ids are public, static and non-final, so onCreateViewHolder inflates whatever
     * they hold at that moment.
     */
    public static int LAYOUT_CARD_DEVICE = R.layout.card_device;
    public static int LAYOUT_CARD_ROOM = R.layout.card_room;

    public LayoutInflater mInflater;
    /**
     * Holds String headers and DeviceItem cards in display order; an entry of any other type gets
     * view type 0, for which onCreateViewHolder creates no holder.
     */
    public ArrayList<Object> mItems;

    public DevicesFragment devicesFragment;

    private class RoomViewHolder extends RecyclerView.ViewHolder {
        public Button title;
        public Button on;
        public Button off;
        public ProgressBar progressBar;

        public RoomViewHolder(View itemView) {
            super(itemView);
            title = (Button) itemView.findViewById(R.id.title);
            on = (Button) itemView.findViewById(R.id.on);
            off = (Button) itemView.findViewById(R.id.off);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView battery;
        public ImageView image;
        public TextView displayName;
        public ImageButton powerState;
        public ProgressBar progressBar;
        public ImageView cloud;
        public ImageView energyOverload;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            battery = (ImageView) itemView.findViewById(R.id.battery);
            image = (ImageView) itemView.findViewById(R.id.image);
            displayName = (TextView) itemView.findViewById(R.id.display_name);
            powerState = (ImageButton) itemView.findViewById(R.id.power_state_card);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_card);
            cloud = (ImageView) itemView.findViewById(R.id.cloud);
            energyOverload = (ImageView) itemView.findViewById(R.id.energy_overload);
        }
    }

    public DevicesFragmentAdapter(Context context, DevicesFragment devicesFragment) {
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<Object>();
        this.devicesFragment = devicesFragment;
    }

    /**
     * Saves the value under each valid device's uuid, then sends "power_state" writes. Mesh
     * devices are addressed through the room's mesh address rather than one by one when mesh is
     * enabled. Example with mesh enabled: plug A (not mesh) and non-Bluefi mesh lamps B and C give
     * the list [A, B]. The result is write(A) plus writeWithMeshId(B, roomAddress). C only gets
     * its preference saved, because the mesh flag was already set when C was reached.
     */
    private void setPowerState(GroupItem groupItem, int value) {
        List<Device> devices = new ArrayList<Device>();
        BluefiDevice bluefiDevice = null;
        boolean isMeshOperationFound = false;
        short meshAddress = 0;
        for (DeviceItem item: groupItem.deviceItems) {
            if (item.device.isValid()) {
                devicesFragment.getPreferences().edit().putInt(item.device.uuid, value).apply(); // Save setting
                // A Bluefi mesh device with mesh enabled becomes the device that carries the room
                // command; if several match, the last one wins.
                if (item.device.isBluefiDevice() && DeviceUtils.isMeshDevice(item.device) && DeviceManager.getInstance().isMeshEnabled()) { // Bluefi
                    bluefiDevice = (BluefiDevice) item.device;
                    devices.add(item.device);
                    isMeshOperationFound = true;
                    meshAddress = (short) RoomUtils.getRoomAddress(devicesFragment.getActivity(), groupItem.displayName);
                } else if (DeviceUtils.isMeshDevice(item.device) && (!isMeshOperationFound || !DeviceManager.getInstance().isMeshEnabled())) { // Telink
                    devices.add(item.device);
                    isMeshOperationFound = true;
                    meshAddress = (short) RoomUtils.getRoomAddress(devicesFragment.getActivity(), groupItem.displayName);
                } else if (!DeviceUtils.isMeshDevice(item.device)) { // All others
                    devices.add(item.device);
                }
            }
        }

        // With a Bluefi carrier, a single mesh write reaches the room's mesh devices, so only the
        // non-mesh devices in the list still need their own writes.
        if (bluefiDevice != null) {
            // Write the mesh command only one time
            devicesFragment.getControlHelper().writeWithMeshId(bluefiDevice, meshAddress, "power_state", value);
            for (int i = 0; i < devices.size(); i++) {
                // Write the no mesh devices
                Device device = devices.get(i);
                if (!DeviceUtils.isMeshDevice(device)) {
                    devicesFragment.getControlHelper().write(device, "power_state", value);
                }
            }
        } else {
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                // Without a Bluefi carrier, mesh devices take the mesh-id path only while mesh is
                // enabled; otherwise every device gets a direct write.
                if (DeviceUtils.isMeshDevice(device) && DeviceManager.getInstance().isMeshEnabled()) {
                    devicesFragment.getControlHelper().writeWithMeshId(device, meshAddress, "power_state", value);
                } else {
                    devicesFragment.getControlHelper().write(device, "power_state", value);
                }
            }
        }

        // Rebinds every card so the room and device cards are redrawn after the writes.
        notifyDataSetChanged();
    }

    /**
     * Refreshes only the newly appended last position through the fragment instead of notifying a
     * full data change.
     */
    public void add(String room) {
        mItems.add(room);
        devicesFragment.updateOnlyTheItemGiven(mItems.size() - 1);
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object object) {
        return mItems.contains(object);
    }

    /**
     * Linear scan using equals on the device; returns the first matching card, or null when none
     * matches.
     */
    public DeviceItem getDeviceItemOfDevice(Device device) {
        for (Object object : mItems) {
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) object;
                if (deviceItem.device.equals(device)) {
                    return deviceItem;
                }
            }
        }
        return null;
    }

    public Object getItem(int location) {
        return mItems.get(location);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof String) {
            return R.id.view_type_header;
        } else if (item instanceof DeviceItem) {
            return R.id.view_type_device;
        }

        return 0;
    }

    public ArrayList<Object> getItems() {
        return mItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object object = getItem(position);

        if (object instanceof String) {
            String room = (String) object;
            onBindViewHolder((RoomViewHolder) holder, room);
        } else if (object instanceof DeviceItem) {
            DeviceItem deviceItem = (DeviceItem) object;
            onBindViewHolder((DeviceViewHolder) holder, deviceItem);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == R.id.view_type_header) {
            View view = mInflater.inflate(LAYOUT_CARD_ROOM, parent, false);
            return new RoomViewHolder(view);

        } else if (viewType == R.id.view_type_device) {
            View view = mInflater.inflate(LAYOUT_CARD_DEVICE, parent, false);
            return new DeviceViewHolder(view);
        }

        return null;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it change what
     * the adapter shows.
     */
    public void setItems(ArrayList<Object> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void add(final DeviceItem item) {
        mItems.add(item);
        devicesFragment.updateOnlyTheItemGiven(mItems.size() - 1);
    }

    /**
     * The room's GroupItem is rebuilt from a scan of all items on each bind. This makes the cost
     * grow with list size but keeps membership current with mItems.
     */
    public void onBindViewHolder(RoomViewHolder holder, final String room) {
        final GroupItem groupItem = new GroupItem(null, room, null, RoomUtils.getRoomAddress(devicesFragment.getActivity(), room), 0);
        for (int i = 0; i < mItems.size(); i++) {
            Object object = mItems.get(i);
            if (object instanceof DeviceItem) {
                DeviceItem item = (DeviceItem) object;
                if (room.equals(item.room)) {
                    groupItem.deviceItems.add(item);
                }
            }
        }

        holder.title.setText(room);

        // Check the device from groupItem
        int validDevices = 0;
        int connectingDevices = 0;
        for (DeviceItem item : groupItem.deviceItems) {
            // Only valid devices count toward the card state; invalid ones stay in the group but
            // are skipped here and in setPowerState.
            if (item.device.isValid()) {
                validDevices++;
                if (devicesFragment.getControlHelper().isConnecting(item.device)) {
                    connectingDevices++;
                }
                // One valid member that is not disco-mode compatible makes the whole group
                // incompatible.
                if (groupItem.isDiscoModeCompatible && !item.isDiscoModeCompatible) {
                    groupItem.isDiscoModeCompatible = false;
                }
            }
        }

        // Adapt view with validDevices found
        if (validDevices > 0) {
            holder.itemView.setAlpha(1.0f);
            // The spinner replaces the buttons only when every valid device is still connecting.
            // Example: 3 valid and 3 connecting shows the spinner; 3 valid and 2 connecting shows
            // on/off.
            if (connectingDevices == validDevices) {
                holder.on.setVisibility(View.INVISIBLE);
                holder.off.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.on.setVisibility(View.VISIBLE);
                holder.off.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            }
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
        } else {
            // A room with no valid devices is dimmed to 30% and loses its buttons and chevron. Its
            // title stays clickable.
            holder.itemView.setAlpha(0.3f);
            holder.on.setVisibility(View.GONE);
            holder.off.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Click listeners
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                devicesFragment.onItemClick(groupItem);
            }
        });
        holder.on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPowerState(groupItem, 1);
            }
        });
        holder.off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPowerState(groupItem, 0);
            }
        });
    }

    public void onBindViewHolder(final DeviceViewHolder holder, @SuppressLint("RecyclerView") final DeviceItem item) {
        // Hidden first because a recycled holder may still show a previous device's battery; it
        // reappears only when a level in range is parsed below.
        holder.battery.setVisibility(View.GONE);
        holder.displayName.setText(item.displayName);
        String image = item.image;
        // A stored image string is used as a URI; otherwise a cover resource chosen from the
        // device is shown.
        if (image != null) {
            holder.image.setImageURI(Uri.parse(image));
        } else {
            // This DeviceUtils is the app's own, not the com.melmelio.core one imported above.
            holder.image.setImageResource(com.melmelio.smart.control.util.DeviceUtils.getCover(item.device));
        }
        // Click listener for the whole view
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                devicesFragment.onItemClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return devicesFragment.onItemLongClick(item);
            }
        });

        // Click listener for the power state
        holder.powerState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean on;

                Drawable drawable = holder.powerState.getDrawable();
                if (drawable.getLevel() > 0) {
                    drawable.setLevel(0);
                    view.setBackgroundResource(R.drawable.circle_shape_off);
                    on = false;
                } else {
                    drawable.setLevel(1);
                    view.setBackgroundResource(R.drawable.circle_shape_on);
                    on = true;
                }
                int value = on ? 1 : 0;
                devicesFragment.mPreferences.edit().putInt(item.device.uuid, value).apply(); // Save setting

                devicesFragment.getControlHelper().write(item.device, "power_state", value);

                devicesFragment.updateOnlyTheItemGiven(devicesFragment.getRecyclerView().getChildAdapterPosition(holder.itemView));
            }
        });

        // Battery
        byte[] scanRecord = item.device.scanRecord;
        if (scanRecord != null) {
            // A null packet, or no scan record at all, leaves the battery icon hidden.
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(scanRecord, (byte) 0xFF);
            if (advertisingPacket != null) {
                // -1 is both the starting value and the fallback passed to the parser. Mesh
                // devices are never parsed, so they keep -1 and show no battery icon.
                int batteryLevel = -1;
                if (!DeviceUtils.isMeshDevice(item.device)) {
                    batteryLevel = ManufacturerSpecificData.getBatteryLevel(advertisingPacket.data, batteryLevel);
                }
                if (batteryLevel >= 0 && batteryLevel <= 100) {
                    holder.battery.setVisibility(View.VISIBLE);
                    // Four drawable levels by threshold. Example: 30 gives level 0, 65 gives 1, 85
                    // gives 2, and 95 or 100 gives 3.
                    if (batteryLevel < 50) {
                        holder.battery.getDrawable().setLevel(0);
                    } else if (batteryLevel < 80) {
                        holder.battery.getDrawable().setLevel(1);
                    } else if (batteryLevel < 90) {
                        holder.battery.getDrawable().setLevel(2);
                    } else {
                        holder.battery.getDrawable().setLevel(3);
                    }
                }
            }
        }

        // On|Off
        Drawable drawable = holder.powerState.getDrawable();
        // A device with no saved value defaults to 1, so it is shown as on.
        boolean on = devicesFragment.mPreferences.getInt(item.device.uuid, 1) == 1;
        if (on) {
            drawable.setLevel(1);
            holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
        } else {
            drawable.setLevel(0);
            holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
        }

        // May be cleared further down for Bluefi mesh devices.
        boolean controllable = item.device.isControllable();

        // Debug my plug
        if (item.displayName.equalsIgnoreCase("EGLO PLUG Plus Ear")) {
            Log.e("VERBOSE", "My plug update");
        }

        // Energy Overload
        boolean energyOverload = false;
        if (item.device.isBluefiDevice()) {
            BluefiController bluefiController = (BluefiController) item.device.getController();
            // The overload badge depends only on the gateway controller reporting exactly 1.
            if (bluefiController != null && bluefiController.getGatewareController().getEnergyOverload() == 1) {
                energyOverload = true;
            }
            // Device telink controller not ready ... => product not controllable
            if (bluefiController != null && item.device.getDeviceDescriptor().isMeshDevice && bluefiController.getMeshDeviceController() == null) {
                Log.e("VERBOSE", "Device telink controller not found => Device cannot be controlled");
                controllable = false;
            }
            // Device telink controller ready
            if (bluefiController != null && bluefiController.getMeshDeviceController() != null && bluefiController.getMeshDeviceController().getDevice().isMeshEntryPoint()) {
                item.device.setMeshEntryPoint(true);
            } else {
                item.device.setMeshEntryPoint(false);
            }
        }

        boolean cloudVisible = item.device.isCloudVisible();

        // A card stays fully opaque if the device can be controlled directly or is reachable
        // through the cloud.
        if (controllable || cloudVisible) {
            holder.itemView.setAlpha(1.0f);
            // Controlling the power state
            if (devicesFragment.getControlHelper().isConnecting(item.device)) {
                holder.powerState.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                cloudVisible = false;
            } else {
                holder.powerState.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            // Neither controllable nor cloud-visible: the card is dimmed and offers no power
            // toggle, though clicks and long clicks still reach the fragment.
            holder.itemView.setAlpha(0.3f);
            holder.powerState.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        // Visibility is set in both branches so a recycled holder never keeps an earlier device's
        // cloud badge.
        if (cloudVisible) {
            holder.cloud.setVisibility(View.VISIBLE);
        } else {
            holder.cloud.setVisibility(View.GONE);
        }

        // Set in both branches for the same reason, so the overload badge tracks only this device.
        if (energyOverload) {
            holder.energyOverload.setVisibility(View.VISIBLE);
        } else {
            holder.energyOverload.setVisibility(View.GONE);
        }

    }
}
