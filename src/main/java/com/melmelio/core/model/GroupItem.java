/*
 * Group side of Item: uuid, display name, image, numeric group id, type and a list of member
 * DeviceItems. Identity is the uuid alone. Parceling writes the members with writeList between
 * groupId and type, and the private Parcel constructor reads them back with DeviceItem's class
 * loader in the same order. Groups start disco-compatible until something clears the flag.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupItem implements Parcelable, Item {
    public String uuid;
    public String displayName;
    public String image;

    public int groupId;
    public ArrayList<DeviceItem> deviceItems;
    public int type;

    public boolean isDiscoModeCompatible = true;

    public GroupItem(String uuid, String displayName, String image, int groupId, int type) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.image = image;
        this.groupId = groupId;
        // Every group starts with its own empty member list.
        this.deviceItems = new ArrayList<DeviceItem>();
        this.type = type;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof GroupItem)) {
            return false;
        }
        GroupItem g = (GroupItem) object;
        // Only the uuid counts; name, members and type are ignored, and two null uuids are equal.
        return uuid == null ? g.uuid == null : uuid.equals(g.uuid);
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: 527 plus the uuid hash, or 527 when the uuid is null.
        return 31 * 17 + ((this.uuid == null) ? 0 : this.uuid.hashCode());
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public boolean isDevice() {
        return false;
    }

    // Parcelable Stuff
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid);
        out.writeString(displayName);
        out.writeString(image);
        out.writeInt(groupId);
        // The member list sits between groupId and type; the reader must follow the same order.
        out.writeList(deviceItems);
        out.writeInt(type);
    }

    private GroupItem(Parcel in) {
        uuid = in.readString();
        displayName = in.readString();
        image = in.readString();
        groupId = in.readInt();
        // readList fills an existing list, so a fresh one is made first.
        deviceItems = new ArrayList<DeviceItem>();
        in.readList(deviceItems, DeviceItem.class.getClassLoader());
        type = in.readInt();
    }

    public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };
}
