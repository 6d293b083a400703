/*
 * Declares reading a speaker's channel mapping as a string array and setting it through a
 * GWListener.
 */
package com.melmelio.gateware.resource.speaker.channelmapping;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Which channels a speaker plays.
 */
public interface IChannelMappingResource extends IGWResource {

    String[] getChannelMapping();

    void setChannelMapping(String[] channelMapping, GWListener listener);
}
