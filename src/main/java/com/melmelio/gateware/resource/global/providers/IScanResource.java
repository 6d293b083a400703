package com.melmelio.gateware.resource.global.providers;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Provider resource that can run a device scan.
 */
public interface IScanResource extends IGWResource {

    /**
     * @return true when the provider has a scanner link
     */
    boolean hasScan();

    void scan(int value, GWListener listener);
}
