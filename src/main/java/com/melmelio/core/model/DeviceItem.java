/*
 * Wraps a Device with display data (name, room, image, room uuid) as the device side of Item.
 * Identity is the wrapped device's uuid alone, so two wrappers with different display data are
 * equal and hash the same. Parceling writes the device and then the four strings in a fixed order
 * that the Parcel constructor reads back.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceItem implements Parcelable, Item {
    public Device device;
    public String displayName;
    public String room;
    public String image;
    public String roomUuid;
    public boolean isDiscoModeCompatible;

    /**
     * Display fields start null and the disco flag starts false; callers fill them in afterwards.
     */
    public DeviceItem(Device device) {
        this.device = device;
        this.room = null;
        this.image = null;
        this.displayName = null;
        this.roomUuid = null;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DeviceItem)) {
            return false;
        }
        DeviceItem deviceItem = (DeviceItem) object;
        // Compares only the device uuids; two null uuids count as equal.
        return device.uuid == null ? deviceItem.device.uuid == null : device.uuid.equals(deviceItem.device.uuid);
    }

    @Override
    public int hashCode() {
        // Matches equals: 31 * 17 = 527 plus the uuid's hash, or exactly 527 when the uuid is
        // null.
        return 31 * 17 + ((this.device.uuid == null) ? 0 : this.device.uuid.hashCode());
    }

    @Override
    public String toString() {
        return super.toString() + " For " + this.device;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isDevice() {
        return true;
    }

    // Parcelable Stuff
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The device goes first and is read back with Device's class loader; the strings follow in
        // the order the constructor reads them.
        out.writeParcelable(this.device, flags);
        out.writeString(this.displayName);
        out.writeString(this.room);
        out.writeString(this.image);
        out.writeString(this.roomUuid);
    }

    public DeviceItem(Parcel in) {
        this.device = in.readParcelable(Device.class.getClassLoader());
        this.displayName = in.readString();
        this.room = in.readString();
        this.image = in.readString();
        this.roomUuid = in.readString();
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };
}
