/*
 * Parcelable shell that writes nothing to a Parcel and reads nothing back, so a parcel round trip
 * yields a new BaseDevice with no state; CREATOR rebuilds instances through the Parcel
 * constructor.
 */
package com.melmelio.smart.control.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseDevice implements Parcelable, Cloneable {
    public BaseDevice(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<BaseDevice> CREATOR = new Creator<BaseDevice>() {
        @Override
        public BaseDevice createFromParcel(Parcel in) {
            return new BaseDevice(in);
        }

        @Override
        public BaseDevice[] newArray(int size) {
            return new BaseDevice[size];
        }
    };
}
