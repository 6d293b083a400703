/*
 * Declares playback control for a rendering zone. Transport, seek, repeat and shuffle commands
 * report through a GWListener. The getters read the zone's current state and the current track's
 * metadata and audio format.
 */
package com.melmelio.gateware.resource.renderingzone.playback;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Playback of a rendering zone: transport commands, play modes and the current track's details.
 * Commands report through the given GWListener.
 */
public interface IPlaybackResource extends IGWResource {

    void play(GWListener listener);

    void playURI(String uri, GWListener listener);

    void pause(GWListener listener);

    void stop(GWListener listener);

    void next(GWListener listener);

    void prev(GWListener listener);

    /**
     * The repeat mode is passed and read as a plain string, and no set of values is fixed here.
     */
    void setRepeatMode(String repeatMode, GWListener listener);

    String getRepeatMode();

    void setShuffleValue(boolean isShuffleOn, GWListener listener);

    boolean getShuffleValue();

    String[] getAllowedActions();

    String getSourceName();

    /**
     * Seek takes its target in seconds as an int.
     */
    void seek(int seconds, GWListener listener);

    int getPlaybackPosition();

    PlaybackState getPlaybackState();

    int getDuration();

    /**
     * The thumbnail URI is chosen by a size string passed in.
     */
    String getThumbUri(String size);

    String getUri();

    String getTitle();

    String getMediaProvider();

    String getMediaType();

    String getAlbumName();

    String getCreator();

    int getBitRate();

    int getSampleRate();

    int getBitPerSample();

    int getChannelCount();

    String getCodecName();

    String getDlnaFlags();

    int getPlaybackErrorCode();

    String getPlaybackErrorMsg();
}
