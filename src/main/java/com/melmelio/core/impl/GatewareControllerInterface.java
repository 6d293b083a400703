package com.melmelio.core.impl;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.device.IGWDevice;

/**
 * This interface described the common method for all gateware device controller.
 *
 */
public interface GatewareControllerInterface {
    /**
     * <p>
     * We save the WifiProvision listener for unregistering observer later
     */
    void resetProvisioningListener();

    /**
     * The method is used to send the unprovisioning command to the Bridge Master
     *
     * @param pL4HUnprovisioningListener Listener that receive events after unprovisioning
     */
    void unprovision(L4HUnprovisioningListener pL4HUnprovisioningListener);


    /**
     * Gathers information about remote bridge as well its remotes or groups and save it under the bridge remote bulb
     *
     * @param l4HProvisioningListener Callback
     */
    void completeWifiProvisioning(WifiProvisioningListener l4HProvisioningListener);


    /**
     * Check if there is master-bridge in provisioned devices
     *
     * @return boolean
     */
    boolean isWifiConnected();

    /**
     * Returns the device handled by this controller. The bridge it is linked to comes from
     * getMasterBridgeDevice, and the gateware resource is given separately through
     * setGatewareDevice.
     */
    Device getDevice();

    /**
     * Return the Master Bridge to which this device is linked
     */
    Device getMasterBridgeDevice();

    /**
     * @param device, the associated device
     */
    void setGatewareDevice(IGWDevice device);


}
