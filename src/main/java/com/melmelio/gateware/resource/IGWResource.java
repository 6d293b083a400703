/*
 * Read-only view of a resource: its reference, resource type and parent device.
 */
package com.melmelio.gateware.resource;

import com.melmelio.gateware.resource.device.IGWDevice;

public interface IGWResource {

	public String getReference();

	public String getResourceType();

	public IGWDevice getParentDevice();

}
