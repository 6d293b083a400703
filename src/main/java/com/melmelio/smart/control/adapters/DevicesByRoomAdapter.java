/*
 * Backs a RecyclerView that lists devices grouped under room headers, with one fixed header view
 * at adapter position 0, so adapter position p shows mItems entry p-1. setItems sorts devices and
 * puts a room name String before each room's first device, while addItems appends one room at a
 * time; in room mode no String headers are stored. Row taps flip a checked flag through
 * setItemChecked, which cascades from a room to its selectable devices or recomputes a room's box
 * from its devices, reporting each device change to the fragment when one was given. The
 * constructors choose between scanned-device selection, group editing capped at seven groups per
 * device, and a room listing without checkboxes.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DevicesByRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public Context mContext;
  public Fragment mFragment;
  public boolean mCheckMaxGroups;
  /**
   * True only through the fragment constructor; it switches device rows to scan mode, where
   * unknown-model devices can be dropped and their addresses collected.
   */
  public boolean mCheckDevicesScanned;
  /**
   * Group being edited; its current members stay selectable even when they already belong to seven
   * or more groups.
   */
  public GroupItem mGroupItem;
  /**
   * Hardware addresses of unknown-model devices unchecked in scan mode; null unless the fragment
   * constructor or setUnknownRemovedAddress supplied a list.
   */
  public ArrayList<String> mUnknownRemovedAddress;

  /**
   * Row at adapter position 0; must be set through setHeaderView before the first layout, because
   * the header holder wraps this view directly.
   */
  public View mHeaderView;
  public LayoutInflater mInflater;
  /**
   * Room name Strings and DeviceItems in display order, without the header row.
   */
  public ArrayList<Object> mItems;
  /**
   * Checked flags keyed by mItems index minus one, so the first entry uses key -1; isItemChecked,
   * setItemChecked and the getPosition(item) - 1 writes all apply the same shift.
   */
  public SparseBooleanArray mCheckedPositions;
  /**
   * When true, room Strings are never stored and device checkboxes are hidden.
   */
  public boolean mIsRoom;

  /**
   * The fragment given to the constructor is cast to this interface on every device change, so it
   * must implement it.
   */
  public interface OnDeviceItemClickListener {
    public void onDeviceItemClick(DeviceItem deviceItem, boolean isChecked);
  }

  private class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View v) {
      super(v);
    }
  }

  private class RoomHeaderViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout linearLayout;
    public TextView textView;
    public CheckBox checkBox;
    public RoomHeaderViewHolder(View v) {
      super(v);
      linearLayout = (LinearLayout) v.findViewById(R.id.line);
      textView = (TextView) v.findViewById(R.id.password);
      checkBox = (CheckBox) v.findViewById(R.id.check_box);
    }
  }

  private class DeviceViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout linearLayout;
    public ImageView imageView;
    public TextView displayName;
    public TextView maxGroups;
    public CheckBox checkBox;
    public DeviceViewHolder(View v) {
      super(v);
      linearLayout = (LinearLayout) v.findViewById(R.id.line);
      imageView = (ImageView) v.findViewById(R.id.image_view);
      displayName = (TextView) v.findViewById(R.id.text_view);
      maxGroups = (TextView) v.findViewById(R.id.max_groups);
      checkBox = (CheckBox) v.findViewById(R.id.check_box);
    }
  }

  public DevicesByRoomAdapter(Context context) {
    this(context, false, false, null);
  }

  /**
   * Scan mode: device changes are reported to the fragment, and unknown-model devices that get
   * unchecked are recorded in a fresh address list.
   */
  public DevicesByRoomAdapter(Context context, Fragment fragment) {
    this(context, false, false, null);
    mFragment = fragment;
    mCheckDevicesScanned = true;
    mUnknownRemovedAddress = new ArrayList<>();
  }

  /**
   * With checkMaxGroups, devices already in seven or more groups are disabled unless groupItem
   * contains them.
   */
  public DevicesByRoomAdapter(Context context, boolean isRoom,
                              boolean checkMaxGroups, GroupItem groupItem) {
    mContext = context;
    mFragment = null;
    mInflater = LayoutInflater.from(context);
    mItems = new ArrayList<>();
    mCheckedPositions = new SparseBooleanArray();
    mIsRoom = isRoom;
    mCheckMaxGroups = checkMaxGroups;
    mCheckDevicesScanned = false;
    mGroupItem = groupItem;
    mUnknownRemovedAddress = null;
  }

  /**
   * Outside room mode only; in room mode the list holds devices alone.
   */
  private void add(String room) {
    if (!mIsRoom) {
      mItems.add(room);
    }
  }

  private void add(DeviceItem deviceItem) {
    mItems.add(deviceItem);
  }

  /**
   * Example: with the cap on, a device in 6 groups is selectable, while one in 7 is selectable
   * only if mGroupItem already contains it.
   */
  private boolean isDeviceSelectable(DeviceItem deviceItem) {
    return !mCheckMaxGroups ||
           GroupUtils.getGroupsCount(mContext, deviceItem) < 7 ||
           (mGroupItem != null && mGroupItem.deviceItems.contains(deviceItem));
  }

  /**
   * Sets each device after the room header and notifies the fragment once per device. The walk
   * ends at the next room header and skips unselectable devices, which keep their state. If
   * the room is absent, indexOf gives -1 and the walk starts at the
   * first item.
   */
  private void setDevicesChecked(String room, boolean isChecked) {
    int deviceIndex = getPosition(room);
    for (Object item : mItems) {
      if (getPosition(item) <= deviceIndex) {
        continue;
      } else if (item instanceof DeviceItem) {
        DeviceItem deviceItem = (DeviceItem) item;
        if (!isDeviceSelectable(deviceItem)) {
          continue;
        }
        mCheckedPositions.put(getPosition(item) - 1, isChecked);
        updateItem(item);
        if (mFragment != null) {
          ((OnDeviceItemClickListener) mFragment).onDeviceItemClick(deviceItem, isChecked);
        }
      } else {
        break;
      }
    }
  }

  /**
   * A room counts as checked only when every selectable device up to the next room String is
   * checked; unselectable devices are ignored, so a room whose devices are all disabled ends up
   * checked. Example: room at index 3 with devices at 4 and 5, and 5 unchecked, stores false under
   * key 2.
   */
  private void setRoomChecked(String room) {
    int roomIndex = getPosition(room);
    boolean isChecked = true;
    for (Object item : mItems) {
      if (getPosition(item) <= roomIndex) {
        continue;
      } else if (item instanceof DeviceItem &&
                 isDeviceSelectable((DeviceItem) item) &&
                 !isItemChecked(getPosition(item))) {
        isChecked = false;
        break;
      } else if (item instanceof String) {
        break;
      }
    }
    mCheckedPositions.put(roomIndex - 1, isChecked);
    updateItem(room);
  }

  public boolean isRoomAdapter() {
    return mIsRoom;
  }

  public void setUnknownRemovedAddress(ArrayList<String> unknownRemovedAddress) {
    mUnknownRemovedAddress = unknownRemovedAddress;
    notifyDataSetChanged();
  }

  /**
   * Appends one room: the header comes from the first device's room and is added without looking
   * for an existing one, and devices keep the caller's order. An empty list changes nothing and
   * sends no notification.
   */
  public void addItems(ArrayList<DeviceItem> deviceItems) {
    if (deviceItems.size() == 0) {
      return ;
    }
    add(deviceItems.get(0).room);
    for (DeviceItem deviceItem : deviceItems) {
      add(deviceItem);
    }
    notifyDataSetChanged();
  }

  public void clear() {
    mItems.clear();
    notifyDataSetChanged();
  }

  public boolean contains(Object object) {
    return mItems.contains(object);
  }

  /**
   * New list of the devices in display order, with room headers left out.
   */
  public ArrayList<DeviceItem> getDeviceItems() {
    ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    for (Object item : mItems) {
      if (item instanceof DeviceItem) {
        deviceItems.add((DeviceItem) item);
      }
    }
    return deviceItems;
  }

  /**
   * Takes an adapter position: 0 is the header row and yields null, and any other p yields mItems
   * entry p-1.
   */
  public Object getItem(int index) {
    return (index == 0 ? null : mItems.get(index - 1));
  }

  /**
   * Linear scan by device uuid; returns null when no device matches.
   */
  public DeviceItem getItem(String uuid) {
    for (DeviceItem deviceItem : getDeviceItems()) {
      if (deviceItem.device.uuid.equals(uuid)) {
        return deviceItem;
      }
    }
    return null;
  }

  @Override
  public int getItemCount() {
    return 1 + mItems.size();
  }

  @Override
  public int getItemViewType(int position) {
    Object item = getItem(position);
    if (position < 1) {
      return R.id.view_type_header;
    } else if (item instanceof String) {
      return R.id.view_type_room_header;
    } else if (item instanceof DeviceItem) {
      return R.id.view_type_device;
    }
    return 0;
  }

  /**
   * Index in mItems, not adapter position; -1 when absent, and the first match when an equal item
   * appears twice.
   */
  public int getPosition(Object object) {
    return mItems.indexOf(object);
  }

  /**
   * Takes an mItems index, as the binders pass it, and reads key index - 1; keys never set read as
   * false.
   */
  public boolean isItemChecked(int position) {
    return mCheckedPositions.get(position - 1);
  }

  /**
   * position is the mItems index. The checkbox itself is not clickable, so taps on the row are the
   * only path into setItemChecked.
   */
  private void onBindViewHolder(final RoomHeaderViewHolder holder, final String room, final int position) {
    holder.textView.setText(room);
    holder.checkBox.setClickable(false);
    holder.checkBox.setChecked(isItemChecked(position));
    if (mIsRoom) {
      holder.checkBox.setVisibility(View.GONE);
    } else {
      holder.checkBox.setVisibility(View.VISIBLE);
      // An unchecked room named with the unknown-device string is dimmed to 0.3 and gets no
      // listener, so it cannot be checked from this row.
      holder.itemView.setAlpha((room.equals(mContext.getString(R.string.unknown_device)) &&
                                !isItemChecked(position) ? 0.3f : 1));
      holder.linearLayout.setOnClickListener((room.equals(mContext.getString(R.string.unknown_device)) &&
                                              !isItemChecked(position) ? null : new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          boolean isChecked = !isItemChecked(position);
          holder.checkBox.setChecked(isChecked);
          setItemChecked(position, isChecked);
        }
      }));
    }
  }

  private void onBindViewHolder(final DeviceViewHolder holder, final DeviceItem item, final int position) {
    // Icon order: unknown model gets the help icon, then a stored image URI if present, then the
    // model cover from DeviceUtils.
    if (item.device.modelName.equals(mContext.getString(R.string.unknown))) {
      holder.imageView.setImageResource(R.drawable.ic_menu_help);
    } else if (item.image != null) {
      holder.imageView.setImageURI(Uri.parse(item.image));
    } else {
      holder.imageView.setImageResource(DeviceUtils.getCover(item.device));
    }
    holder.displayName.setText(item.displayName);
    holder.checkBox.setClickable(false);
    holder.checkBox.setChecked(isItemChecked(position));
    // Scan mode dims invalid devices and unchecked unknown-model devices; the unchecked unknown
    // ones also get no listener.
    if (mCheckDevicesScanned) {
      holder.itemView.setAlpha((!item.device.isValid() ||
                                (item.device.modelName.equals(mContext.getString(R.string.unknown)) &&
                                 !isItemChecked(position)) ? 0.3f : 1));
      holder.itemView.setOnClickListener((item.device.modelName.equals(mContext.getString(R.string.unknown)) &&
                                          !isItemChecked(position) ? null : new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          boolean isChecked = !isItemChecked(position);
          holder.checkBox.setChecked(isChecked);
          // Unchecking an unknown-model device records its hardware address and disables the row
          // at once, so it cannot be rechecked here; later binds keep it disabled while it stays
          // unchecked.
          if (!isChecked && item.device.modelName.equals(mContext.getString(R.string.unknown))) {
            mUnknownRemovedAddress.add(item.device.hardwareAddress);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setAlpha(0.3f);
          }
          setItemChecked(position, isChecked);
        }
      }));
    } else if (!mIsRoom) {
      // Group editing: devices over the cap show the max-groups label instead of a checkbox and
      // ignore taps.
      if (isDeviceSelectable(item)) {
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.maxGroups.setVisibility(View.GONE);
        holder.itemView.setAlpha(1);
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            boolean isChecked = !isItemChecked(position);
            holder.checkBox.setChecked(isChecked);
            setItemChecked(position, isChecked);
          }
        });
      } else {
        holder.maxGroups.setVisibility(View.VISIBLE);
        holder.checkBox.setVisibility(View.GONE);
        holder.itemView.setAlpha(0.3f);
        holder.linearLayout.setOnClickListener(null);
      }
    } else {
      // Room mode shows devices without a checkbox.
      holder.checkBox.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Position 0 only holds the prebuilt header view, so there is nothing to bind; other rows pass
    // their mItems index (position - 1) to the typed binders.
    if (position == 0) {
      return ;
    }
    Object object = getItem(position);
    if (object instanceof String) {
      onBindViewHolder((RoomHeaderViewHolder) holder, (String) object, position - 1);
    } else if (object instanceof DeviceItem) {
      onBindViewHolder((DeviceViewHolder) holder, (DeviceItem) object, position - 1);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    View v = null;
    // The header holder reuses mHeaderView itself rather than inflating a layout.
    if (viewType == R.id.view_type_header) {
      viewHolder = new HeaderViewHolder(mHeaderView);
    } else if (viewType == R.id.view_type_room_header) {
      v = mInflater.inflate(R.layout.list_item_room_header, parent, false);
      viewHolder = new RoomHeaderViewHolder(v);
    } else if (viewType == R.id.view_type_device) {
      v = mInflater.inflate(R.layout.list_item_device, parent, false);
      viewHolder = new DeviceViewHolder(v);
    }
    return viewHolder;
  }

  public void setHeaderView(View view) {
    mHeaderView = view;
    notifyDataSetChanged();
  }

  /**
   * position is an mItems index: the flag goes to key position - 1 and the item is mItems entry
   * position. A room cascades to its selectable devices; a device is reported to the fragment,
   * then its room's box is recomputed, and the touched row is refreshed last. Example: tapping the
   * device at index 5 stores key 4, reports the device, then re-derives its room.
   */
  public void setItemChecked(int position, boolean isChecked) {
    mCheckedPositions.put(position - 1, isChecked);
    Object object = getItem(position + 1);
    if (object instanceof String) {
      setDevicesChecked((String) object, isChecked);
    } else if (object instanceof DeviceItem) {
      if (mFragment != null) {
        ((OnDeviceItemClickListener) mFragment).onDeviceItemClick((DeviceItem) object, isChecked);
      }
      setRoomChecked(((DeviceItem) object).room);
    }
    updateItem(object);
  }

  /**
   * Sorts the caller's list in place by room, then display name, both ignoring case, so each
   * room's devices sit together. Example: (Kitchen, Lamp) and (bedroom, Strip) give "bedroom",
   * Strip, "Kitchen", Lamp outside room mode. clear() empties mItems but not mCheckedPositions, so
   * earlier flags stay on their index slots.
   */
  public void setItems(ArrayList<DeviceItem> deviceItems) {
    clear();
    Collections.sort(deviceItems, new Comparator<DeviceItem>() {
         @Override
         public int compare(DeviceItem deviceItem1, DeviceItem deviceItem2) {
           int result = deviceItem1.room.compareToIgnoreCase(deviceItem2.room);
           return (result == 0 ? deviceItem1.displayName.compareToIgnoreCase(deviceItem2.displayName) : result);
         }
       });
    for (DeviceItem deviceItem : deviceItems) {
      String room = deviceItem.room;
      if (!contains(room)) {
        add(room);
      }
      add(deviceItem);
    }

    notifyDataSetChanged();
  }

  /**
   * Adds one for the header row to turn the mItems index into an adapter position; an item not in
   * the list gives -1 + 1 = 0 and refreshes the header.
   */
  public void updateItem(Object object) {
    notifyItemChanged(1 + getPosition(object));
  }
}
