/*
 * Declares a rendering zone's song queue. Position changes, moves, additions and removals report
 * through a GWListener, and getters give the current position, track count, version and song
 * limit.
 */
package com.melmelio.gateware.resource.renderingzone.songqueue;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

import org.json.JSONArray;

/**
 * Song queue of a rendering zone. Changes report through the given GWListener.
 */
public interface ISongQueueResource extends IGWResource {

    void setPositionInQueue(int position, GWListener listener);

    int getPositionInQueue();

    /**
     * Positions travel as int arrays, so one call can move or remove several tracks at once.
     */
    void moveTracksInQueue(int[] songQueuePositions, GWListener listener);

    void addTracksInQueue(int queuePosition, JSONArray tracksToAdd, GWListener listener);

    void removeTracksFromQueue(int[] songQueuePositions, GWListener listener);

    void requestSongQueue(GWListener listener);

    int getCount();

    boolean isSonqQueueActive();

    int getVersion();

    int getMaxSongs();
}
