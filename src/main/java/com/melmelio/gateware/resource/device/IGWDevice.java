package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.IGWResource;

import java.util.Map;

/**
 * This generic interface defines the getters available on a GatewareSDK device
 */
public interface IGWDevice extends IGWResource {

    /**
     * Philips Hue provider type
     */
    public static final String PROVIDER_HUE = "Hue";

    /**
     * Lightify provider type
     */
    public static final String PROVIDER_LIGHTIFY = "Lightify";

    /**
     * UPnP provider type
     */
    public static final String PROVIDER_UPNP = "UPnPLight";

    /**
     * L4H actuator provider type
     */
    public static final String PROVIDER_L4H_ACTUATOR = "L4HActuator";

    /**
     * L4H dio_1 provider type
     */
    public static final String PROVIDER_L4H_DIO1 = "L4HDIO1";

    /**
     * @return the device id
     */
    public String getID();

    /**
     * @return the device name
     */
    public String getName();

    /**
     * @return the device IP address
     */
    public String getIpAddress();

    /**
     * @return the message content
     */
    public String getMessage();

    /**
     * @return the resource represents the device capabilities
     */
    public String getResources();

    /**
     * @return indicate provider type
     */
    public String getProvider();

    /**
     * @return indicates if the connection is alive
     */
    public boolean isReachable();

    /***
     * Retrieves the list of resources belonging to the device
     *
     * @return list of resources keyed with a string value
     */
    public Map<String, IGWResource> getResourceList();

    /**
     * @return the base path
     */
    public String getRoutePath();

}
