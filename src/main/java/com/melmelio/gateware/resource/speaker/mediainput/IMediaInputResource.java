package com.melmelio.gateware.resource.speaker.mediainput;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Input sources of a speaker and the one selected.
 */
public interface IMediaInputResource extends IGWResource {

    SourceState[] getAvailableSource();

    void setSource(int sourceNumber, GWListener listener);
}
