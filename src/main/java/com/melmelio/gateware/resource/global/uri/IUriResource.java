package com.melmelio.gateware.resource.global.uri;

import com.melmelio.gateware.resource.IGWResource;

/**
 * Resource holding the URI a device is reached at.
 */
public interface IUriResource extends IGWResource {

    String getIP();

    String getPort();

    String getMessagePort();
}
