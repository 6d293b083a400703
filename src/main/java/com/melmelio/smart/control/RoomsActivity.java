/*
 * Lists the rooms stored in the rooms table, each with a cover picture, its name and a device
 * count, and opens GroupSettingsActivity to edit a tapped room or to set up a new one from the add
 * menu item. requery rebuilds the whole adapter from the database, once in onCreate and again on
 * every DATA_CHANGED broadcast, whose receiver stays registered until onDestroy. While the screen
 * is resumed, a local broadcast carrying a Device replaces the matching DeviceItem inside each
 * listed room. The database helper mHelper is inherited, not declared here.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.RoomUtils;

import java.util.ArrayList;
import java.util.UUID;

public class RoomsActivity extends ToolbarActivity {

    /**
     * Checked only when adding from the menu, against the number of listed rooms. Rooms of type 0
     * are never listed, so they don't count toward the 32.
     */
    public static final int MAX_ROOMS = 32;
    public RecyclerView mRecyclerView;
    public Adapter mAdapter;
    public View mEmptyView;

    /**
     * Every DATA_CHANGED broadcast triggers a full requery. The receiver is registered from
     * onCreate to onDestroy, so it also fires while the activity is paused or stopped.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requery();
        }
    };

    /**
     * Registered through LocalBroadcastManager only between onResume and onPause, so device
     * updates sent while the screen is in the background are not seen here.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent must carry a Device under the "DEVICE" extra, because its uuid is read
            // straight away.
            Device device = intent.getParcelableExtra("DEVICE");

            Cursor cursor = mHelper.query("devices", new String[]{"displayName"}, "uuid LIKE ?", new String[]{device.uuid}, null);

            // A device with no stored row changes nothing. The cursor is closed below in either
            // case.
            if (cursor.moveToFirst()) {
                // The replacement wraps device.clone() and takes its name from the database row,
                // not from the broadcast.
                DeviceItem updated = new DeviceItem(device.clone());
                updated.displayName = cursor.getString(cursor.getColumnIndex("displayName"));

                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    GroupItem item = mAdapter.getItem(i);
                    // indexOf relies on DeviceItem.equals to find the same device in this room's
                    // list.
                    int index = item.deviceItems.indexOf(updated);
                    // An item is swapped only when its validity differs from the broadcast
                    // device's. A device listed in several rooms is swapped in each of them, with
                    // one refresh per swap.
                    if (index != -1 && item.deviceItems.get(index).device.isValid() != device.isValid()) {
                        // Removing and then inserting at the same index keeps the device's place
                        // in the room's list.
                        item.deviceItems.remove(index);
                        item.deviceItems.add(index, updated);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            cursor.close();
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_rooms);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAdapter = new Adapter(this);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mEmptyView = findViewById(android.R.id.empty);

        // The LinearLayoutManager only supplies the orientation for the divider. The later
        // setLayoutManager call replaces it with a one-column grid, which is what actually lays
        // out the rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mRecyclerView.setAdapter(mAdapter);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh is switched off, so the list changes only through the two receivers.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setActivated(false);

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered after mAdapter and both views are assigned, because a broadcast runs requery,
        // and requery uses all three.
        registerReceiver(mReceiver, intentFilter);

        requery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.activity_rooms, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister broadcast receiver
        unregisterReceiver(mReceiver);
    }

    /**
     * Rebuilds the adapter from scratch: it reads the rooms sorted by name ignoring case, loads
     * each listed room's devices, then chooses between the list and the empty view.
     */
    private void requery() {
        mAdapter.clear();

        Cursor groupCursor = mHelper.query("rooms", new String[]{"uuid", "displayName", "image", "address", "type"}, null, null, "displayName COLLATE NOCASE ASC");

        while (groupCursor.moveToNext()) {
            String uuid = groupCursor.getString(groupCursor.getColumnIndex("uuid"));
            String displayName = groupCursor.getString(groupCursor.getColumnIndex("displayName"));
            String image = groupCursor.getString(groupCursor.getColumnIndex("image"));
            String address = groupCursor.getString(groupCursor.getColumnIndex("address"));
            // The address column holds the group id as text, for example "12" gives 12 and null
            // gives 0. Integer.parseInt throws NumberFormatException on non-numeric text, and
            // nothing here catches it.
            int groupId = (address != null) ? Integer.parseInt(address) : 0;
            int roomType = groupCursor.getInt(groupCursor.getColumnIndex("type"));
            GroupItem item = new GroupItem(uuid, displayName, image, groupId, roomType);

            // Rooms of type 0 are skipped entirely: their devices are not loaded and they never
            // reach the adapter.
            if (item.type != 0) {
                // Each device whose roomUuid matches becomes a DeviceItem without a display name.
                // Only the local receiver fills that name in.
                Cursor deviceCursor = mHelper.query("devices", new String[]{"uuid", "friendlyName", "modelName", "roomUuid"}, "roomUuid LIKE ?", new String[]{item.uuid}, null);

                while (deviceCursor.moveToNext()) {
                    Device device = new Device(deviceCursor.getString(deviceCursor.getColumnIndex("uuid")), deviceCursor.getString(deviceCursor.getColumnIndex("friendlyName")), deviceCursor.getString(deviceCursor.getColumnIndex("modelName")));
                    item.deviceItems.add(new DeviceItem(device));
                }

                deviceCursor.close();

                // Each add notifies the adapter, so a full requery refreshes once per listed room.
                mAdapter.add(item);
            }
        }

        groupCursor.close();

        // With no listed rooms the list is hidden and the empty view is shown. Otherwise the
        // reverse happens.
        if (mAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, which mirrors registering after super.onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The local action string is the fully qualified class name of SmartControlApplication, so
        // only broadcasts sent with that action reach mReceiverLocal.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // At 32 or more listed rooms, a non-cancelable dialog is shown instead of creating
                // a room.
                if (mAdapter.getItemCount() >= MAX_ROOMS) {
                    new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.popup_max_rooms))
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .show();
                } else {
                    String uuid = UUID.randomUUID().toString();
                    // A random uuid, the default name, no image, a free group id from GroupUtils
                    // and type 1, which onBindViewHolder draws with the living-room cover. Nothing
                    // here writes the room to the database.
                    GroupItem room = new GroupItem(uuid, getString(R.string.default_room), null, GroupUtils.getFreeGroupId(this), 1);
                    Intent intent = new Intent(this, GroupSettingsActivity.class);
                    // The cast selects the Parcelable overload of putExtra. The receiving activity
                    // reads group_item, and new_room marks the item as not yet stored.
                    intent.putExtra("group_item", (Parcelable) room);
                    intent.putExtra("new_room", true);
                    startActivity(intent);
                }
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the settings screen only for a group with a uuid, and returns whether it did.
     */
    public boolean onItemClick(GroupItem groupItem) {
        boolean isValid = groupItem.uuid != null;

        if (isValid) {
            Intent intent = new Intent(this, GroupSettingsActivity.class);
            intent.putExtra("group_item", (Parcelable) groupItem);
            startActivity(intent);
        }

        return isValid;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView textView;
        public CheckBox checkBox;
        public TextView textDevices;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            textDevices = (TextView) itemView.findViewById(R.id.text_devices);
        }
    }

    /**
     * Holds the listed rooms in query order. add and clear each notify a change to the whole data
     * set.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        public LayoutInflater mInflater;
        public ArrayList<GroupItem> mItems;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<GroupItem>();
        }

        public void add(GroupItem item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.list_item_room, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Final, so the click listener below can capture the item of this bind.
            final GroupItem item = mItems.get(position);

            // A stored image string is parsed as a Uri. Otherwise the type picks a bundled cover:
            // for example, type 4 gives the bedroom cover, and any type outside 1 to 13 gives the
            // "other" cover.
            if (item.image != null) {
                holder.imageView.setImageURI(Uri.parse(item.image));
            } else {
                int drawableResId = (item.type == 1) ? R.drawable.cover_living_room :
                    (item.type == 2) ? R.drawable.cover_hall :
                    (item.type == 3) ? R.drawable.cover_office :
                    (item.type == 4) ? R.drawable.cover_bedroom :
                    (item.type == 5) ? R.drawable.cover_kitchen :
                    (item.type == 6) ? R.drawable.cover_dining_room :
                    (item.type == 7) ? R.drawable.cover_bathroom :
                    (item.type == 8) ? R.drawable.cover_media_room :
                    (item.type == 9) ? R.drawable.cover_hallway :
                    (item.type == 10) ? R.drawable.cover_staircase :
                    (item.type == 11) ? R.drawable.cover_garden :
                    (item.type == 12) ? R.drawable.cover_swimming_pool :
                    (item.type == 13) ? R.drawable.cover_garage :
                    R.drawable.cover_other;
                holder.imageView.setImageResource(drawableResId);
            }

            holder.textView.setText(item.displayName);

            // A new listener is set on every bind, so a recycled row opens the room it currently
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });

            holder.checkBox.setVisibility(View.GONE);

            // The count comes from RoomUtils on every bind, not from item.deviceItems.
            // getQuantityString picks the plural form from the count and also uses the count as
            // its format argument.
            int devices = RoomUtils.getNumberOfDevicesInRoom(getApplicationContext(), item, true);
            holder.textDevices.setText(getResources().getQuantityString(R.plurals.devices_count, devices, devices));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public GroupItem getItem(int position) {
            return mItems.get(position);
        }
    }

}
