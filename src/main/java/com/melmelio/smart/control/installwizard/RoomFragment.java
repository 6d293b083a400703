/*
 * Runs the wizard step where the user picks the room for a device, either an existing room from
 * the database or a named suggestion that becomes a new room. requery() fills one adapter with
 * stored rooms and another with suggestions, then pre-selects one entry. Both adapters share the
 * fragment's mNewRoom flag and the room EditText. Binding a selected row or clicking a row writes
 * "room", and "roomUuid" when the row is a stored room, into the activity's values, and sets its
 * room type. Typing in the field passes the name to the activity and checks whether a new name is
 * already taken.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomFragment extends Fragment implements TextWatcher {
    /**
     * Shared by both adapters: true while the chosen entry is a suggestion (no uuid), false while
     * it is a stored room. Bind and click logic use it to decide which adapter shows the
     * highlight.
     */
    public boolean mNewRoom = false;
    public DeviceWizardActivity mDeviceWizardActivity;
    public EditText mRoom;
    public TextInputLayout mRoomInputLayout;
    public RecyclerView mRecyclerViewRooms;
    public RecyclerView mRecyclerViewSuggestions;
    public Adapter mRoomsAdapter;
    public Adapter mSuggestionsAdapter;
    public Button mNext;

    /**
     * Runs after onViewCreated, so mRoom is already found when each Adapter constructor reads its
     * key listener; the adapters must exist before requery() fills them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRoomsAdapter = new Adapter(getActivity());
        mSuggestionsAdapter = new Adapter(getActivity());

        mRoom.addTextChangedListener(this);

        mRecyclerViewRooms.setHasFixedSize(true);
        mRecyclerViewRooms.setNestedScrollingEnabled(false);
        // A one-column grid, so each room takes a full-width row.
        mRecyclerViewRooms.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewRooms.setAdapter(mRoomsAdapter);

        mRecyclerViewSuggestions.setHasFixedSize(true);
        mRecyclerViewSuggestions.setNestedScrollingEnabled(false);
        mRecyclerViewSuggestions.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewSuggestions.setAdapter(mSuggestionsAdapter);

        requery();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here, before onViewCreated, which uses it to find the activity's Next button.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_room, container, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRoom.removeTextChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRoomInputLayout = (TextInputLayout) view.findViewById(R.id.room_input_layout);
        mRoom = (EditText) view.findViewById(R.id.room);
        mRecyclerViewRooms = (RecyclerView) view.findViewById(R.id.rooms);
        mRecyclerViewSuggestions = (RecyclerView) view.findViewById(R.id.suggestions);
        // Next belongs to the activity's layout, not to this fragment's view.
        mNext = (Button) mDeviceWizardActivity.findViewById(R.id.next);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit passes the current text to the activity as the custom room name, whichever
        // step is showing.
        String roomName = mRoom.getText().toString();
        mDeviceWizardActivity.updateCustomRoomName(mRoom.getText().toString());

        // Next and the error are only touched while this step is the current one. An empty name
        // leaves both as they were.
        if (mDeviceWizardActivity.getCurrentFragment() instanceof RoomFragment) {
            if (!roomName.isEmpty()) {
                // Only a new room name must be free. Choosing a stored room always enables Next,
                // because its name is its own.
                if (mNewRoom && !RoomUtils.isFreeRoomName(getContext(), roomName)) {
                    mNext.setEnabled(false);
                    mRoomInputLayout.setError(getString(R.string.room_already_exists, roomName));
                } else {
                    mNext.setEnabled(true);
                    mRoomInputLayout.setError(null);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Reloads both lists from scratch and chooses the initial selection; it must run after both
     * adapters exist.
     */
    private void requery() {
        mRoomsAdapter.clear();
        mSuggestionsAdapter.clear();

        // Read rooms from db.
        String[] projection = new String[]{"uuid", "displayName", "image", "address", "type"};
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Rooms come back sorted by display name, ignoring case, so the first row pre-selected
        // below is the alphabetically first room.
        Cursor cursor = databaseHelper.query("rooms", projection, null, null, "displayName COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String sAddress = cursor.getString(cursor.getColumnIndex("address"));
            // A null address becomes 0; otherwise the stored string is parsed as a decimal int.
            int address = (sAddress != null) ? Integer.parseInt(sAddress) : 0;
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            GroupItem item = new GroupItem(uuid, displayName, image, address, type);

            // Rows with type 0 are read but never listed.
            if (item.type != 0) {
                mRoomsAdapter.add(item);
            }
        }

        cursor.close();
        // The cursor is closed before its helper, once every row has been copied into GroupItems.
        databaseHelper.close();

        // Add suggestions.
        if (mRoomsAdapter.getItemCount() < 32) {
            // Suggestions are offered only while fewer than 32 rooms are listed. Each gets a null
            // uuid and a type from its 1-based place in the resource array, so the third
            // suggestion has type 3.
            int index = 1;
            for (String suggestion : getRoomSuggestions()) {
                GroupItem item = new GroupItem(null, suggestion, null, 0, index++);
                mSuggestionsAdapter.add(item);
            }
        }

        // Select first item.
        if (mRoomsAdapter.getItemCount() == 0) {
            // With no stored rooms the first suggestion is selected, so the wizard starts with a
            // new room. Otherwise the first stored room is selected.
            mNewRoom = true; // mNewRoom needs to be set before that!
            mSuggestionsAdapter.setPosition(0);
        } else {
            mNewRoom = false;
            mRoomsAdapter.setPosition(0);
        }
    }

    private List<String> getRoomSuggestions() {
        List<String> roomSuggestions = new ArrayList<>();
        // Copies the resource array into a new ArrayList that the caller may change.
        roomSuggestions.addAll(Arrays.asList(getResources().getStringArray(R.array.room_suggestions)));
        return roomSuggestions;
    }

    /**
     * Lists GroupItems for one of the two lists and keeps its own selected position. A row shows
     * as chosen only when its kind (suggestion or stored room) matches the fragment-wide mNewRoom.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        public LayoutInflater mInflater;
        public ArrayList<GroupItem> mItems;
        /**
         * -1 until setPosition or a click chooses a row, so no row is selected at first.
         */
        public int mPosition;
        /**
         * The view last given the highlight colour, so the next click can reset it to the window
         * background.
         */
        public View oldItemView;
        /**
         * Saved so that mRoom can be made read-only with a null key listener and editable again
         * later.
         */
        public KeyListener mKeyListener;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
            mPosition = -1;
            mKeyListener = mRoom.getKeyListener();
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

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int i) {
            // Holders are never reused, so each bound view keeps its own background and listener,
            // and oldItemView keeps pointing at a view still shown.
            holder.setIsRecyclable(false);
            // A row counts as selected only if its index is mPosition and its kind matches
            // mNewRoom. Example: a room list has mPosition 0 and mNewRoom true after suggestion 2
            // was clicked. Room row 0 has a uuid, so (false)==(true) fails and only suggestion row
            // 2 is highlighted.
            final GroupItem item = mItems.get(i);

            // Set selection.
            if (i == mPosition && (item.uuid == null) == mNewRoom) {
                ((DeviceWizardActivity) getActivity()).setRoomType(item.type);

                // A stored room records its uuid. A suggestion clears any uuid left by an earlier
                // choice, so the activity treats it as new.
                if (item.uuid != null) {
                    ((DeviceWizardActivity) getActivity()).getValues().put("roomUuid", item.uuid);
                } else {
                    ((DeviceWizardActivity) getActivity()).getValues().remove("roomUuid");
                }

                ((DeviceWizardActivity) getActivity()).getValues().put("room", item.displayName);

                holder.itemView.setBackgroundColor(getResources().getColor(R.color.accent));
                oldItemView = holder.itemView;

                // A suggestion puts its name into an editable field with the cursor at the end. A
                // stored room leaves the text alone and makes the field read-only.
                if (mNewRoom) {
                    mRoom.setText(item.displayName);
                    mRoom.setSelection(mRoom.getText().length());
                    mRoom.setKeyListener(mKeyListener);
                } else {
                    mRoom.setKeyListener(null);
                }
            }

            // Set image.
            if (item.uuid == null) {
                // Suggestions always show the add icon. A stored room shows its own image URI if
                // it has one; otherwise a cover chosen by type 1 to 13, and cover_other for any
                // other type.
                holder.imageView.setImageResource(android.R.drawable.ic_menu_add);
            } else if (item.image != null) {
                holder.imageView.setImageURI(Uri.parse(item.image));
            } else {
                holder.imageView.setImageResource(
                        (item.type == 1) ? R.drawable.cover_living_room :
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
                                                                                                                        (item.type == 13) ? R.drawable.cover_garage : R.drawable.cover_other);
            }

            // Set display name.
            holder.textView.setText(item.displayName);
            // A click makes this row the selection and updates the field, the activity values and
            // the highlight in one step.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean newRoom = true;
                    // At this point mNewRoom already matches the clicked row, so the highlight
                    // check further down holds for it.
                    mNewRoom = item.uuid == null; // mNewRoom needs to be set before that!
                    ((DeviceWizardActivity) getActivity()).setRoomType(item.type);

                    if (mNewRoom) {
                        // Rebinding the other list redraws it against the new mNewRoom, so its old
                        // selection is no longer highlighted.
                        mRoomsAdapter.notifyDataSetChanged();
                        ((DeviceWizardActivity) getActivity()).getValues().remove("roomUuid");
                        mRoom.setEnabled(true);
                        mRoom.requestFocus();
                        mRoom.setText(item.displayName);
                        mRoom.setSelection(mRoom.getText().length());
                        mRoom.setKeyListener(mKeyListener);
                    } else {
                        mSuggestionsAdapter.notifyDataSetChanged();
                        ((DeviceWizardActivity) getActivity()).getValues().put("roomUuid", item.uuid);
                        // A stored room's name is shown disabled and read-only, so onTextChanged
                        // sees its name but cannot make Next depend on a changed name.
                        mRoom.setEnabled(false);
                        mRoom.setText(item.displayName);
                        mRoom.setKeyListener(null);
                    }

                    ((DeviceWizardActivity) getActivity()).getValues().put("room", item.displayName);

                    // Clears the previous highlight within this adapter before colouring the
                    // clicked row.
                    if (oldItemView != null) {
                        oldItemView.setBackgroundColor(getResources().getColor(R.color.window_background));
                    }
                    if ((item.uuid == null) == mNewRoom) {
                        holder.itemView.setBackgroundColor(getResources().getColor(R.color.accent));
                    }

                    oldItemView = holder.itemView;
                    // The adapter position is read at click time, not the bind index i, so it
                    // stays correct if rows moved since binding.
                    mPosition = holder.getAdapterPosition();
                    // newRoom is always true here, so this sets mNewRoom to whether the clicked
                    // row has no uuid, the same value set at the start of the click.
                    mNewRoom = (item.uuid != null) ? false : newRoom;
                }
            });

            // Hide the check box.
            holder.checkBox.setVisibility(View.GONE);

            // Set info.
            if (item.uuid == null) {
                // Suggestions show no device count.
                holder.textDevices.setVisibility(View.GONE);
            } else {
                // Counts this room's devices on every bind and shows the count with a plural
                // string.
                int numberOfDevicesInRoom = RoomUtils.getNumberOfDevicesInRoom(getActivity(), item, true);
                holder.textDevices.setText(getResources().getQuantityString(R.plurals.devices_count, numberOfDevicesInRoom, numberOfDevicesInRoom));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every row, in either list, uses the same list_item_room layout.
            View view = mInflater.inflate(R.layout.list_item_room, viewGroup, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }
    }

    /**
     * Holds the four views of one list_item_room row, looked up once when the holder is made.
     */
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
}
