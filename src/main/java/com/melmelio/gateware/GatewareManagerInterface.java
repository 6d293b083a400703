/*
 * Declares what a gateware manager must offer: the names of its configuration and certificate
 * files, setup of provider and remote resources, device lookup, L4H cloud and MQTT account queries
 * and disconnects, scanning, diagnostics, resetting and stopping. Operations that finish later
 * report back through a GWListener. GatewareScannerAbstract drives a manager through startScan,
 * stopFramework, reset, the L4H calls and getDeviceList.
 */
package com.melmelio.gateware;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HCloudRemoteResource;
import com.melmelio.gateware.resource.provisioning.L4HMQTTRemoteResource;

import java.util.Map;

public interface GatewareManagerInterface {

    /**
     * Interface fields are implicitly public static final; GatewareScannerAbstract uses these
     * names, through GatewareManager, as the destinations when it copies raw resources.
     */
    String kConfigFileName_Ca_Cert = "ca-cert.pem";
    String kConfigFileName_Client_Cert = "client-cert.pem";
    String kConfigFileName_Client_Key = "client-key.pem";
    String kConfigFileName_GatewareServer = "GatewareServer.ini";
    String kConfigFileName_Gateware = "Gateware.ini";
    String kConfigFileName_Path = "ConfigPath.ini";

    public void addProviderResource(GatewareManager.ProviderType providerType, GWResource resource);

    public void diagnostic(String path, GWListener listener);

    public String getBaseURL();

    public IGWDevice getDeviceByReference(String ref);

    /**
     * GatewareScannerAbstract.getDevices returns this map unchanged to its callers.
     */
    public Map<String, IGWDevice> getDeviceList();

    boolean isStopping();

    public String l4hCloudAccountType();

    public void l4hCloudDisconnect(GWListener listener);

    public String l4hMQTTAccountType();

    public void l4hMQTTUnprovision(GWListener listener);

    public void pushUri(String uri, GWListener listenerPush);

    public void requestObserve(String uri);

    public void reset();

    public void scan(final int i, final GWListener listener);

    public void setDeviceProviderResource(final DeviceProvisioningResource res);

    /**
     * GatewareScannerAbstract registers itself here so that added devices reach onDeviceAdded, and
     * passes null before stopFramework to detach.
     */
    public void setGWDeviceListener(GWDeviceListener listener);

    public void setL4HCloudRemoteResource(L4HCloudRemoteResource res);

    public void setL4HMQTTRemoteResource(L4HMQTTRemoteResource res);

    public void stopFramework(GWListener listener);

    public void unprovisionDevice(final GWDevice device, final GWListener listener);
}
