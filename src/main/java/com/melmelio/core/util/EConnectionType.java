/*
 * Lists connection kinds and lets them travel in an Android Parcel as their ordinal followed by
 * their type text.
 */
package com.melmelio.core.util;

import android.os.Parcel;
import android.os.Parcelable;

public enum EConnectionType implements Parcelable
{
    /**
     * Parcels hold the ordinal, so reordering these constants changes which constant a parcel
     * decodes to.
     */
    B("B"), BLE("BLE"), WIFI("WIFI"), GATEWARE("GATEWARE");
    
    public String type;

    private EConnectionType(String pType)
    {
        this.type = pType;
    }
    
    public String getType()
    {
        return this.type;
    }
    
    public void setType(String pType)
    {
        this.type = pType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {
        pDest.writeInt(ordinal());
        pDest.writeString(this.type);
    }

    public static final Parcelable.Creator<EConnectionType> CREATOR = new Creator<EConnectionType>()
    {
        @Override
        public EConnectionType createFromParcel(Parcel pSource)
        {
            // Reads must follow the write order. The decoded text is stored into the shared enum
            // constant, so every holder of that constant sees it.
            final EConnectionType eConnectionType = EConnectionType.values()[pSource.readInt()];
            eConnectionType.setType(pSource.readString());
            return eConnectionType;
        }

        @Override
        public EConnectionType[] newArray(int pSize)
        {
            return new EConnectionType[pSize];
        }
    };
}
