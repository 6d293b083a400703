/*
 * Shows a list of switch actions with a checkbox each, backed by the byte array of the device's
 * "switch_binding" setting. onCreate builds the adapter, onViewCreated finds the ListView, and
 * onActivityCreated fills the rows and requests the setting; each new connection requests it
 * again. onRead copies the returned integers into mValue and refreshes the list. Ticking or
 * unticking a row changes that row's bytes in mValue and writes the whole array back. Checkboxes
 * stay disabled until the first read arrives.
 */
package com.melmelio.smart.control.switches;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionsFragment extends SwitchSettingsFragment {

    /**
     * One byte per binding index, or null before the first read. Item ids index it directly, so
     * the array read from the device must be longer than the largest id used, 13.
     */
    public byte[] mValue;

    public Adapter mAdapter;
    public ListView mListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing first keeps the five rows from being added twice when the view is rebuilt while
        // the adapter from onCreate still exists.
        mAdapter.clear();
        mAdapter.add(new Item(R.drawable.ic_action_turn, R.string.action_turn, R.string.action_turn_summary, 6));
        // Flip flop covers two binding indices, 8 and 9, which are read and written together.
        mAdapter.add(new Item(R.drawable.ic_action_flip_flop, R.string.action_flip_flop, R.string.action_flip_flop_summary, 8, 9));
        mAdapter.add(new Item(R.drawable.ic_action_hold_vertical_movement, R.string.action_hold_vertical_movement,
                R.string.action_hold_vertical_movement_summary, 12));
        mAdapter.add(new Item(R.drawable.ic_action_hold_horizontal_movement, R.string.action_hold_horizontal_movement,
                R.string.action_hold_horizontal_movement_summary, 13));
        mAdapter.add(new Item(R.drawable.ic_action_hold_shake, R.string.action_hold_shake, R.string.action_hold_shake_summary, 10));

        TextView descriptionView = (TextView) LayoutInflater.from(getActivity())
                .inflate(R.layout.list_item_description, mListView, false);
        descriptionView.setText(R.string.actions_description);

        // The header is not selectable and is added before setAdapter, which older platform
        // versions require for list headers.
        mListView.addHeaderView(descriptionView, null, false);
        mListView.setAdapter(mAdapter);

        readCharacteristic();
   }

    @Override
    public void onConnected(DeviceController controller) {
        readCharacteristic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actions, container, false);
    }

    @Override
    public void onRead(DeviceController controller, String setting, Object... values) {
        if ("switch_binding".equals(setting)) {
            // values[0] is taken to be an ArrayList of Integer; any other type fails here with a
            // ClassCastException.
            ArrayList<Integer> array = (ArrayList<Integer>) values[0];

            mValue = new byte[array.size()];
            for (int i = 0; i < mValue.length; i++) {
                // byteValue keeps only the low 8 bits, so 255 becomes -1; writeCharacteristic
                // masks it back to 255.
                mValue[i] = array.get(i).byteValue();
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    private void readCharacteristic() {
        mDeviceController.read("switch_binding");
    }

    private void writeCharacteristic() {
        ArrayList<Integer> array = new ArrayList<>();
        for (byte b : mValue) {
            // Masking with 0xFF sends each byte as 0 to 255 instead of a negative int.
            array.add(b & 0xFF);
        }

        mDeviceController.write("switch_binding", array);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ListView) view.findViewById(android.R.id.list);
    }

    private class Adapter extends ArrayAdapter<Item> {

        public LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);

            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_action, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Item item = getItem(position);
            if (item != null) {
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
                holder.summary.setText(item.summary);
                holder.checkBox.setEnabled(mValue != null);
                // Removing the old listener first stops a recycled row's listener from firing, and
                // writing to the device, while setChecked rebinds the row.
                holder.checkBox.setOnCheckedChangeListener(null);
                if (mValue != null) {
                    // An action is enabled when none of its binding bytes is set to 1
                    boolean check = true;
                    for (int i : item.ids) {
                        // For flip flop with mValue[8] = 0 and mValue[9] = 1 the box ends
                        // unchecked; it is checked only when neither byte is 1.
                        check &= mValue[i] != 1;
                    }

                    holder.checkBox.setChecked(check);
                } else {
                    holder.checkBox.setChecked(false);
                }

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        for (int i : item.ids) {
                            // Checked stores 0 and unchecked stores 1 in every index of the item,
                            // then the full array is written, not just the changed bytes.
                            mValue[i] = (byte) (isChecked ? (byte) 0 : (byte) 1);
                        }

                        writeCharacteristic();
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the view tag so recycled rows skip findViewById.
         */
        private class ViewHolder {

            public ImageView icon;
            public TextView title;
            public TextView summary;
            public CheckBox checkBox;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);
                summary = (TextView) view.findViewById(R.id.summary);
                checkBox = (CheckBox) view.findViewById(R.id.check_box);
            }
        }
    }

    /**
     * Equality and hashCode look only at ids, so two items with the same indices but different
     * text count as equal in ArrayAdapter lookups such as getPosition or remove.
     */
    private static class Item {

        public int icon;
        public int title;
        public int summary;
        public int[] ids;

        public Item(int icon, int title, int summary, int... ids) {
            this.icon = icon;
            this.title = title;
            this.summary = summary;
            this.ids = ids;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Item)) {
                return false;
            }

            Item item = (Item) o;
            return Arrays.equals(ids, item.ids);
        }

        @Override
        public int hashCode() {
            return 17 * 31 + Arrays.hashCode(ids);
        }
    }
}
