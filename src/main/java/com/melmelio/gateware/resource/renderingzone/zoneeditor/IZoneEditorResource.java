package com.melmelio.gateware.resource.renderingzone.zoneeditor;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Sets which speakers, given by UDN, make up a rendering zone.
 */
public interface IZoneEditorResource extends IGWResource {

    void setSpeakersByUDN(String[] speakers, GWListener listener);
}
