/*
 * Device reachable three ways: a direct BLE link, a sibling mesh entry looked up in DeviceManager
 * under the uuid plus "_telink", or the gateway scan flag. The link checks (isCloudVisible,
 * isControllable, isValid) combine these paths in different orders, and the transient flag lets a
 * device count as controllable and valid with no link at all. Link changes call notifyChange so
 * observers update. Parceling adds the transient flag after the base Device fields.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;

public class BluefiDevice extends Device {

    /**
     * When true, isControllable and isValid report true even when no link flag is set.
     */
    public boolean isTransient = false;
    public String bleAddress;

    public BluefiDevice() {
    }

    public BluefiDevice(String uuid) {
        super(uuid);
    }

    public BluefiDevice(String uuid, String name) {
        super(uuid, name);
    }

    public BluefiDevice(String uuid, String name, String modelName) {
        super(uuid, name, modelName);
    }

    public BluefiDevice(String uuid, String name, String modelName, String version,
                        String manufacturer, int productId, byte[] accessKey, byte[] longTermKey,
                        short shortId, String BLEAddress) {
        super(uuid, name, modelName, version, manufacturer, productId, accessKey, longTermKey, shortId);
        this.bleAddress = BLEAddress;
    }

    @Override
    public String getBleAddress() {
        return this.bleAddress;
    }

    @Override
    public void setLinkedByScan(boolean isLinkedByScan) {
        this.linkedByScan = isLinkedByScan;
        // A scan link stays fresh for 15000 ms from now; after expirationTime the base class can
        // treat it as stale.
        if (isLinkedByScan)
            this.expirationTime = System.currentTimeMillis() + 15000L;
        else {
            //Connection lost: forget the BLE address
            this.setBleAddress(null);
            // Runs after the address is cleared so the connection type is worked out without the
            // dropped BLE path.
            updateConnectionType();
        }
        // Fires on both branches, so observers see a link gained as well as a link lost.
        notifyChange(this);
    }

    //Falls back to the Bluetooth address
    @Override
    public String getHardwareAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    @Override
    public boolean getLinkedByMesh() {
        //checks if the corresponding telink connection is active too
        Device wattDevice = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        if (wattDevice != null) {
            return wattDevice.getLinkedByMesh();
        }
        return false;
    }

    @Override
    public boolean getLinkedByScan() {
        return linkedByScan;
    }

    @Override
    public boolean isCloudVisible() {
        // A bridge device that has a local BLE or mesh link reports false here. Only when both are
        // down does the gateway scan flag decide, which is the same answer a non-bridge device
        // gets directly.
        if (isBluefiBridgeDevice()) {
            if (getLinkedByScan()) { //No BLE transport to Device from Bridge
                return false;
            } else if (getLinkedByMesh()) { //Check BLE transport mesh -> device
                return false;
            }
            return getIsLinkedByGatewareScan(); //Check Mesh->Bridge
        }
        return getIsLinkedByGatewareScan();
    }


    public boolean isProvisioned() {
        // Reads provisioning from the attached controller, cast to BluefiController; with no
        // controller the answer is false.
        return (mController != null && ((BluefiController) mController).isProvisioned());
    }

    @Override
    public boolean isControllable() {
        // BLE paths count only for bridge devices, and the mesh path also needs DeviceUtils to
        // class it as a mesh device; otherwise only the gateway scan or the transient flag can
        // make it controllable.
        if (isBluefiBridgeDevice()) {
            //Check BLE directly
            if (getLinkedByScan())
                return true;
                //Check BLE indirectly
            else if (DeviceUtils.isMeshDevice(this) && getLinkedByMesh())
                return true;
        }
        //Check Wifi directly
        return linkedByGatewareScan || isTransient;
    }

    @Override
    public boolean isValid() {
        //Check DirectBlue
        if (getBleAddress() != null) {
            return true;
        } else {
            //Check DirectBlue or Mesh
            if (getLinkedByScan() || (DeviceUtils.isMeshDevice(this) && getLinkedByMesh()))
                return true;
                //Check Wifi
            else return linkedByGatewareScan || isTransient;
        }
    }

    @Override
    public void resetBLELink() {
        super.resetBLELink();
        // Also resets the "_telink" sibling, so its mesh link does not outlive this device's BLE
        // reset.
        Device wattDevice = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        if (wattDevice != null) {
            wattDevice.resetBLELink();
        }
    }

    @Override
    public void setModelName(String modelName) {
        this.modelName = modelName;
        // Changing the model also swaps the descriptor, keeping the two in step.
        this.deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
    }

    public void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    public boolean isTransient() {
        return isTransient;
    }

    //Parcelable Stuff
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the base fields; the Parcel constructor must read this byte in the same
        // position.
        out.writeByte((byte) (isTransient ? 1 : 0));
    }

    //Parcelable Stuff
    public BluefiDevice(Parcel in) {
        super(in);
        isTransient = in.readByte() != 0;
    }

    /**
     * Typed as a Creator of Device so it fits where the base type's creator is expected, while
     * still building BluefiDevice instances.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public BluefiDevice createFromParcel(Parcel in) {
            return new BluefiDevice(in);
        }

        @Override
        public BluefiDevice[] newArray(int size) {
            return new BluefiDevice[size];
        }
    };
}
