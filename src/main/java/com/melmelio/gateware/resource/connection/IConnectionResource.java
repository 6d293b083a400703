package com.melmelio.gateware.resource.connection;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * @ingroup GWConnection
 * @brief Resource that links a device to its connectivity gateway.
 *
 * Only ConnectionResource drives the link itself. The provisioning and cloud resources share the
 * type but not these calls: for them connect and disconnect report -10001 as the devices do when
 * they hold no connection resource, and the state is Unknown.
 */
public interface IConnectionResource extends IGWResource {

    /**
     * Asks the device to connect. The outcome goes to the listener.
     */
    default void connect(GWListener listener) {
        listener.onError(-10001, "Connection on " + getReference() + ": unable to find connection resource");
    }

    /**
     * Asks the device to disconnect. The outcome goes to the listener.
     */
    default void disconnect(GWListener listener) {
        listener.onError(-10001, "Disconnection on " + getReference() + ": unable to find connection resource");
    }

    /**
     * @return the last known connection state
     */
    default ConnectionState getState() {
        return ConnectionState.Unknown;
    }
}
