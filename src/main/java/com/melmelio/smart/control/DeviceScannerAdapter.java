/*
 * Holds a list of devices for a RecyclerView without duplicates, as judged by equals, and tracks
 * one selected position, -1 meaning none, which is drawn with a highlight colour. Each bound
 * holder keeps its Device, so the click and long click listeners given at construction can read
 * which device was pressed. add and remove send range notifications, so observers see insertions
 * and removals, while clear, clearSelection and setSelected refresh the whole list. An optional
 * layout passed to the constructor replaces the default row layout.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;

public class DeviceScannerAdapter extends RecyclerView.Adapter<DeviceScannerAdapter.DeviceViewHolder> {
    public static final int ITEM_LAYOUT_ID = R.layout.list_item_device_scanner;
    public LayoutInflater mInflater;
    public Context mContext;
    public int mDefaultBackgroundColor;
    public ArrayList<Device> mItems;
    public IOnSelected mIOnSelected;
    public int mSelectedPosition = -1;
    /**
     * -1 selects ITEM_LAYOUT_ID in onCreateViewHolder; the constructor replaces it with the first
     * extra argument, and any later ones are ignored.
     */
    public Integer mLayout = -1;
    public View.OnClickListener mClickListener;
    public View.OnLongClickListener mLongClickListener;

    public DeviceScannerAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, Integer... element) {
        mContext = context;
        mItems = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mClickListener = clickListener;
        mLongClickListener = longClickListener;

        if (element.length != 0) {
            mLayout = element[0];
        }
    }

    /**
     * A device equal to one already listed is skipped; otherwise the insert is reported at the new
     * last index, for example index 2 when two devices were listed.
     */
    public void add(Device device) {
        if (!mItems.contains(device)) {
            mItems.add(device);
            notifyItemInserted(mItems.size() - 1);
        }
    }

    /**
     * notifyDataSetChanged does not call onItemRangeRemoved, so range-based observers are not told
     * about the emptied list.
     */
    public void clear() {
        mItems.clear();
        mSelectedPosition = -1;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        mSelectedPosition = -1;
        notifyDataSetChanged();
    }

    public Device getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns the live list, not a copy; changing it directly sends no notifications.
     */
    public ArrayList<Device> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        return mItems;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Device device = getItem(position);
        holder.device = device;
        // The click listener is set even when null, while a null long click listener is not set.
        holder.itemView.setOnClickListener(mClickListener);

        if (mLongClickListener != null) {
            holder.itemView.setOnLongClickListener(mLongClickListener);
        }

        holder.icon.setImageResource(DeviceUtils.getIcon(device));
        String friendlyName = DeviceUtils.getFriendlyName(device);
        String commercialName = DeviceUtils.getCommercialName(device);
        holder.friendlyNameTextView.setText(friendlyName);

        // A custom row layout without R.id.model_name leaves this view null, so the commercial
        // name is skipped.
        if (holder.modelNameTextView != null) {
            holder.modelNameTextView.setText(commercialName);
        }

        if (mSelectedPosition == position) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selectable));
        } else {
            holder.itemView.setBackgroundColor(mDefaultBackgroundColor);
        }
    }


    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        if (mLayout != -1) {
            v = mInflater.inflate(mLayout, parent, false);
        } else {
            v = mInflater.inflate(ITEM_LAYOUT_ID, parent, false);
        }

        // The row background must be a ColorDrawable or absent, otherwise this cast throws; the
        // colour read from the most recently created row becomes the unselected background for all
        // rows.
        ColorDrawable viewColor = (ColorDrawable) v.getBackground();

        if (viewColor != null) {
            mDefaultBackgroundColor = viewColor.getColor();
        } else {
            mDefaultBackgroundColor = ContextCompat.getColor(mContext, android.R.color.transparent);
        }

        return new DeviceViewHolder(v);
    }

    public boolean isSelected() {
        return mSelectedPosition != -1;
    }

    public void registerOnSelectedEvent(IOnSelected listener) {
        mIOnSelected = listener;
    }

    public void remove(Device device) {
        int position = mItems.indexOf(device);

        if (position != -1) {
            mItems.remove(device);

            // Keeps the selection on the same device: with position 3 selected, removing position
            // 1 moves it to 2, while removing position 3 clears it.
            if (position == mSelectedPosition) {
                mSelectedPosition = -1;
            } else if (position < mSelectedPosition) {
                mSelectedPosition--;
            }

            notifyItemRemoved(position);
        }
    }

    public void setSelected(int position) {
        // No bounds check is made; the listener is told after the list has been refreshed.
        mSelectedPosition = position;
        notifyDataSetChanged();

        if (mIOnSelected != null) {
            mIOnSelected.onSelected(position);
        }
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public Device device;
        public ImageView icon;
        public TextView friendlyNameTextView;
        public TextView modelNameTextView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            friendlyNameTextView = (TextView) itemView.findViewById(R.id.friendly_name);
            modelNameTextView = (TextView) itemView.findViewById(R.id.model_name);
        }
    }

    public interface IOnSelected {
        public void onSelected(int position);
    }
}
