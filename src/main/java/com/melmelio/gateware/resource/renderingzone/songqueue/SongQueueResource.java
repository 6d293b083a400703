/*
 * Controls a zone's song queue and reads its summary values. setPositionInQueue, addTracksInQueue
 * and removeTracksFromQueue send JSON bodies with sendPut. moveTracksInQueue and requestSongQueue
 * instead send to the resource URL with "?action=move" or "?action=list" through sendPutToUrl.
 * Getters read totals, flags and limits from mMessage and return 0 for missing keys. Positions are
 * passed through as given, with no range checks.
 */
package com.melmelio.gateware.resource.renderingzone.songqueue;

import app.feature.CommonHelper;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongQueueResource extends GWResource implements ISongQueueResource {
    public static final String TAG = "AGWSongQueueResource";

    public static final String SONG_QUEUE_SONGS        = "songs";
    public static final String SONG_QUEUE_ADD          = "add";
    public static final String SONG_QUEUE_REMOVE       = "remove";
    public static final String SONG_QUEUE_LIST         = "list";
    public static final String SONG_QUEUE_POSITION     = "position";
    public static final String SONG_QUEUE_TOTAL        = "total";
    public static final String SONGS_QUEUE_POSITIONS   = "songs_positions";
    public static final String SONG_QUEUE_ACTIVE       = "active";
    public static final String SONG_QUEUE_VERSION      = "version";
    public static final String SONG_QUEUE_MAX_SONGS    = "maxSongs";

    public SongQueueResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, null, parentDevice, gatewareManager);
    }

    @Override
    public void setPositionInQueue(int position, GWListener listener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(SONG_QUEUE_POSITION, position);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(obj.toString(), listener);
    }

    @Override
    public int getPositionInQueue() {
        return mMessage.optInt(SONG_QUEUE_POSITION);
    }

    @Override
    public void moveTracksInQueue(int[] songQueuePositions, GWListener listener) {
        // The move goes to the resource URL with "?action=move" appended.
        String url = CommonHelper.concatStrings(getUrl(), "?action=move");
        JSONArray jArray = new JSONArray();
        // A null array sends an empty list. For example, {2,5} becomes {"songs_positions":[2,5]}.
        if(songQueuePositions!=null) {
            for(int i=0; i<songQueuePositions.length; i++) {
                jArray.put(songQueuePositions[i]);
            }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put(SONGS_QUEUE_POSITIONS, jArray);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPutToUrl(url,obj.toString(), listener);
    }

    @Override
    public void addTracksInQueue(int queuePosition, JSONArray tracksToAdd, GWListener listener) {
        // The body nests as {"add":{"position":p,"songs":[...]}}, and the tracks array is placed
        // in it unchanged. A null tracksToAdd makes org.json drop the "songs" key.
        JSONObject obj = new JSONObject();
        JSONObject objAdd = new JSONObject();
        try {
            objAdd.put(SONG_QUEUE_POSITION, queuePosition);
            objAdd.put(SONG_QUEUE_SONGS, tracksToAdd);
            obj.put(SONG_QUEUE_ADD, objAdd);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(obj.toString(), listener);
    }

    @Override
    public void removeTracksFromQueue(int[] songQueuePositions, GWListener listener) {
        JSONArray jArray = new JSONArray();
        // A null array sends {"remove":[]}.
        if(songQueuePositions!=null) {
            for(int i=0; i<songQueuePositions.length; i++) {
                jArray.put(songQueuePositions[i]);
            }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put(SONG_QUEUE_REMOVE, jArray);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(obj.toString(), listener);
    }

    @Override
    public void requestSongQueue(GWListener listener) {
        String url = CommonHelper.concatStrings(getUrl(), "?action=list");
        // Logs at error level and needs a non-null parent device, or the call to getName fails.
        Log.e(TAG, CommonHelper.newBuilder("requestSongQueue parentName:").append(getParentDevice().getName())
                .append("; url:").append(url).toString());
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(SONG_QUEUE_LIST, new JSONArray());
        } catch (JSONException e) { e.printStackTrace(); }
        // Sends an empty "list" array and, unlike the other commands, passes an extra true
        // argument to sendPutToUrl.
        sendPutToUrl(url,jObj.toString(), listener, true);
    }

    @Override
    public int getCount() {
        // Returns the queue total reported by the device, or 0 when absent.
        return mMessage.optInt(SONG_QUEUE_TOTAL);
    }

    @Override
    public boolean isSonqQueueActive() {
        // Only the value 1 counts as active.
        return mMessage.optInt(SONG_QUEUE_ACTIVE)==1;
    }

    @Override
    public int getVersion() {
        return mMessage.optInt(SONG_QUEUE_VERSION);
    }

    @Override
    public int getMaxSongs() {
        return mMessage.optInt(SONG_QUEUE_MAX_SONGS);
    }

}
