/*
 * Declares a zone holding an array of ISpeakerDevice members, one of them returned by
 * getMasterSpeaker. It exposes the current track metadata, playback details, queue position,
 * volume and mute state. Commands return void and report through a GWListener. They cover
 * transport, volume, mute, repeat and shuffle, seeking, setting speakers by UDN, and editing the
 * song queue.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.audio.AudioMuteState;
import com.melmelio.gateware.resource.renderingzone.playback.PlaybackState;

import org.json.JSONArray;

public interface IRenderingZoneDevice extends IGWDevice {

    String getSourceName();

    int getVolume();

    AudioMuteState getMuteState();

    boolean getShuffleValue();

    String getRepeatMode();

    int getMaxSongs();

    boolean isSonqQueueActive();

    ISpeakerDevice[] getSpeakers();

    String[] getSpeakersUdn();

    ISpeakerDevice getMasterSpeaker();

    int getPositionInQueue();

    String getTitle();

    String getAlbumName();

    String getCreator();

    String getThumbUri();

    String getThumbUri(String size);

    String getUri();

    String getMediaType();

    // playback related info
    int getSampleRate();

    String getCodecName();

    int getBitPerSample();

    int getBitRate();

    int getChannelCount();

    String getDlnaFlags();

    int getDuration();

    int getPlaybackErrorCode();

    String getPlaybackErrorMsg();

    int getPlaybackPosition();

    PlaybackState getPlaybackState();

    String getMediaProvider();

    int getCount();

    int getVersion();

    String[] getAllowedActions();

    /**
     * ISpeakerDevice also declares reachableChanged and relationChanged, so both zones and
     * speakers expose these flags.
     */
    boolean reachableChanged();

    boolean relationChanged();

    boolean speakerIsMaster(String udn);

    // Actions
    void play(GWListener gwListener);

    void playURI(String uri, GWListener gwListener);

    void pause(GWListener gwListener);

    void stop(GWListener gwListener);

    void next(GWListener gwListener);

    void prev(GWListener gwListener);

    void setVolume(int volume, GWListener gwListener);

    void setMute(boolean mute, GWListener gwListener);

    void setRepeatMode(String repeat, GWListener gwListener);

    void setShuffleValue(boolean shuffle, GWListener gwListener);

    void setPositionInQueue(int position, GWListener gwListener);

    /**
     * The parameter name gives milliseconds, but getPlaybackPosition and getDuration state no
     * unit, so check the implementation before mixing these values.
     */
    void seek(int timeInMillisecond, GWListener gwListener);

    void setSpeakersByUDN(String[] uDnList, GWListener gwListener);

    /**
     * Takes one insertion index plus a JSONArray, while the remove and move commands below take
     * arrays of indexes instead.
     */
    void addTracksInQueue(int index, JSONArray jssArray, GWListener gwListener);

    void removeTracksFromQueue(int[] indexes, GWListener gwListener);

    void moveTracksInQueue(int[] indexes, GWListener gwListener);

    void requestSongQueue(GWListener gwListener);
}
