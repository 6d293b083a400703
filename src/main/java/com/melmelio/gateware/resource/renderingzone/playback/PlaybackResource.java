/*
 * Sends playback commands for a rendering zone and reads its reported playback state. Each command
 * method builds a small JSON object and sends it with the base class's sendPut. The exception is
 * seek, which goes to the resource URL with "?action=playback" appended, through sendPutToUrl.
 * Getters read from mMessage, the JSON held by the GWResource base. Top-level keys carry state,
 * position, modes and allowed actions. A nested "track" object carries the media metadata and a
 * nested "error" object carries failures. Missing values come back as "", 0, false or null rather
 * than as exceptions.
 */
package com.melmelio.gateware.resource.renderingzone.playback;

import app.feature.CommonHelper;

import android.net.Uri;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackResource extends GWResource implements IPlaybackResource {
    public static final String TAG = "AGWZonePlaybackResource";

    /**
     * "state" is used both as the key for commands sent and as the key that getPlaybackState reads
     * back from the message.
     */
    public static final String PLAYBACK_DURATION   = "duration";
    public static final String PLAYBACK_POSITION   = "position";
    public static final String PLAYBACK_CMD        = "state";
    /**
     * Values written under the "state" key; next and prev further down reuse that key with "next"
     * and "prev".
     */
    public static final String STATE_PLAY_URI      = "playURI";
    public static final String STATE_CMD_PLAY      = "play";
    public static final String STATE_CMD_PAUSE     = "pause";
    public static final String STATE_CMD_STOP      = "stop";
    public static final String PLAYBACK_TOOGLE     = "toggle";
    public static final String PLAYBACK_PREV       = "prev";
    public static final String PLAYBACK_NEXT       = "next";
    public static final String PLAYBACK_REPEAT_MODE= "repeatMode";
    public static final String PLAYBACK_SHUFFLE_MODE= "shuffleMode";
    public static final String PLAYBACK_ALLOWED_ACTIONS = "allowed";
    public static final String PLAYBACK_SOURCE_NAME = "sourceName";

    /**
     * Keys inside the nested track object, mostly in the short forms the message uses.
     */
    public static final String PLAYBACK_TRACK = "track";
    public static final String PLAYBACK_MEDIA_PROVIDER = "mp";
    public static final String PLAYBACK_TITLE = "ti";
    public static final String PLAYBACK_MEDIA_TYPE = "mt";
    public static final String PLAYBACK_ALBUM_NAME = "an";
    public static final String PLAYBACK_CREATOR = "cr";
    public static final String PLAYBACK_THUMB_URI = "thumbnail_uri";
    public static final String PLAYBACK_BIT_RATE = "br";
    public static final String PLAYBACK_SAMPLE_RATE = "sf";
    public static final String PLAYBACK_BIT_PER_SAMPLE = "bs";
    public static final String PLAYBACK_CHANNELS_COUNT = "ac";
    public static final String CODEC_NAME = "ca";
    public static final String PLAYBACK_DLNA_FLAGS = "dl";
    /**
     * Keys of the nested error object, read by getPlaybackErrorCode and getPlaybackErrorMsg.
     */
    public static final String PLAYBACK_ERROR = "error";
    public static final String PLAYBACK_ERROR_CODE = "code";
    public static final String PLAYBACK_ERROR_MSG = "message";

    public PlaybackResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, null, parentDevice, gatewareManager);
    }

    @Override
    public void play(GWListener listener) {
        // Sends {"state":"play"}. The catch only prints the trace, so the send still happens with
        // whatever was put.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_CMD, STATE_CMD_PLAY);
        } catch (JSONException e) { e.printStackTrace(); }

        sendPut(jObj.toString(), listener);
    }
    @Override
    public void playURI(String uri, GWListener listener) {
        // Sends {"state":"playURI","uri":uri}. A null uri makes org.json drop the "uri" key, so
        // only the state would be sent.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_CMD, STATE_PLAY_URI);
            jObj.put("uri", uri);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }
    @Override
    public void pause(GWListener listener) {
        // Sends {"state":"pause"} the same way play does.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_CMD, STATE_CMD_PAUSE);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }

    @Override
    public void stop(GWListener listener) {
        // Sends {"state":"stop"}.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_CMD, STATE_CMD_STOP);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }

    @Override
    public void next(GWListener listener) {
        // Skip commands go through the same "state" key as play, pause and stop.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_CMD, PLAYBACK_NEXT);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }

    @Override
    public void prev(GWListener listener) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_CMD, PLAYBACK_PREV);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }

    @Override
    public void setRepeatMode(String repeatMode, GWListener listener) {
        // The mode string is sent unchanged, with no check against RepeatModeState or any other
        // set.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_REPEAT_MODE, repeatMode);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }

    @Override
    public String getRepeatMode() {
        // Returns "" when the message has no repeatMode key.
        return mMessage.optString(PLAYBACK_REPEAT_MODE);
    }

    @Override
    public void setShuffleValue(boolean isShuffleOn, GWListener listener) {
        JSONObject jObj = new JSONObject();
        try {
            // Shuffle goes out as the number 1 or 0, not as a JSON boolean.
            jObj.put(PLAYBACK_SHUFFLE_MODE, isShuffleOn?1:0);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPut(jObj.toString(), listener);
    }

    @Override
    public boolean getShuffleValue() {
        // Only the value 1 counts as on, so a missing key or any other number reads as false.
        return mMessage.optInt(PLAYBACK_SHUFFLE_MODE)==1;
    }

    @Override
    public String[] getAllowedActions() {
        // Stays null, not an empty array, when the allowed list is missing or has no elements, so
        // callers must check for null.
        String[] allowedActions = null;
        JSONArray jActions = mMessage.optJSONArray(PLAYBACK_ALLOWED_ACTIONS);
        if(jActions!=null && jActions.length()>0) {
            allowedActions = new String[jActions.length()];
            for(int i=0; i<jActions.length(); i++) {
                try {
                    allowedActions[i] = jActions.getString(i);
                } catch (JSONException e) {
                    // A slot whose element cannot be read as a string is left null while the rest
                    // are still filled.
                    e.printStackTrace();
                }
            }
        }
        return allowedActions;
    }

    @Override
    public String getSourceName() {
        return mMessage.optString(PLAYBACK_SOURCE_NAME);
    }

    @Override
    public void seek(int seconds, GWListener listener) {
        // Unlike the other commands, this goes to the resource URL plus "?action=playback", with
        // the target position in seconds as the body.
        String url = CommonHelper.concatStrings(getUrl(), "?action=playback");
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(PLAYBACK_POSITION, seconds);
        } catch (JSONException e) { e.printStackTrace(); }
        sendPutToUrl(url,jObj.toString(), listener);
    }

    @Override
    public int getPlaybackPosition() {
        // Reads the top-level position, which is 0 when absent.
        return mMessage.optInt(PLAYBACK_POSITION);
    }

    @Override
    public PlaybackState getPlaybackState() {
        // Matching ignores case, so "PLAYING" maps to Playing.
        PlaybackState state;

        String st = mMessage.optString(PLAYBACK_CMD);
        if(st.equalsIgnoreCase(PlaybackState.Transit.state())) {
            state = PlaybackState.Transit;
        } else if(st.equalsIgnoreCase(PlaybackState.Playing.state())) {
            state = PlaybackState.Playing;
        } else if(st.equalsIgnoreCase(PlaybackState.Paused.state())) {
            state = PlaybackState.Paused;
        } else if(st.equalsIgnoreCase(PlaybackState.Stopped.state())) {
            state = PlaybackState.Stopped;
        } else {
            // A missing key gives "" and lands here, as does any unmatched value such as the
            // command word "play".
            state = PlaybackState.Invalid;
        }
        return state;
    }

    @Override
    public int getDuration() {
        // Duration lives in the track object rather than at the top level. It is 0 when either the
        // track or the key is missing.
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?0:track.optInt(PLAYBACK_DURATION);
    }

    @Override
    public String getThumbUri(String size) {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        // The base URI comes from the track object, or is "" when there is no track.
        String uri = track==null?"":track.optString(PLAYBACK_THUMB_URI);
        // Size is appended only to a non-empty URI. For example, "img/t.jpg" with size "200"
        // becomes "img/t.jpg?size=200", while a null size returns the URI unchanged.
        if(!uri.isEmpty() && size!=null) {
            Uri.Builder buildUpon = Uri.parse(uri)
                    .buildUpon()
                    .appendQueryParameter("size", size);
            uri = buildUpon.build().toString();
        }
        return uri;
    }

    @Override
    public String getUri() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        // Reads the same "uri" key name that playURI sends.
        return track==null?"":track.optString("uri");
    }


    @Override
    public String getTitle() {
        // This and the other text track getters return "" both when the track object is missing
        // and when the key is missing, so the two cases look the same.
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(PLAYBACK_TITLE);
    }

    @Override
    public String getMediaProvider() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(PLAYBACK_MEDIA_PROVIDER);
    }

    @Override
    public String getMediaType() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(PLAYBACK_MEDIA_TYPE);
    }

    @Override
    public String getAlbumName() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(PLAYBACK_ALBUM_NAME);
    }

    @Override
    public String getCreator() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(PLAYBACK_CREATOR);
    }

    @Override
    public int getBitRate() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        // Numeric track getters return 0 for a missing track or key, so a reported 0 cannot be
        // told apart from an absent value.
        return track==null?0:track.optInt(PLAYBACK_BIT_RATE);
    }

    @Override
    public int getSampleRate() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?0:track.optInt(PLAYBACK_SAMPLE_RATE);
    }

    @Override
    public int getBitPerSample() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?0:track.optInt(PLAYBACK_BIT_PER_SAMPLE);
    }

    @Override
    public int getChannelCount() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?0:track.optInt(PLAYBACK_CHANNELS_COUNT);
    }

    @Override
    public String getCodecName() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(CODEC_NAME);
    }

    @Override
    public String getDlnaFlags() {
        JSONObject track = mMessage.optJSONObject(PLAYBACK_TRACK);
        return track==null?"":track.optString(PLAYBACK_DLNA_FLAGS);
    }

    @Override
    public int getPlaybackErrorCode() {
        JSONObject error = mMessage.optJSONObject(PLAYBACK_ERROR);
        // Returns 0 when the message carries no error object.
        return error==null?0:error.optInt(PLAYBACK_ERROR_CODE);
    }

    @Override
    public String getPlaybackErrorMsg() {
        JSONObject error = mMessage.optJSONObject(PLAYBACK_ERROR);
        // Returns "" when there is no error object or it has no message.
        return error==null?"":error.optString(PLAYBACK_ERROR_MSG);
    }

}
