/*
 * Plays a track from the phone's music library on the disco tab and checks that the waveform of
 * the playing audio sets the light's colour. The media store, media player, audio manager and
 * visualizer are all set up through Robolectric before the fragment is used. The track is then
 * picked from the chooser dialog, disco mode is turned on, and one waveform capture is fed to the
 * visualizer.
 */
package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.melmelio.smart.control.R;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

/**
 * Registers the shadow below for this class, so any Visualizer the fragment makes reports these
 * limits.
 */
@Config(shadows = DiscoLocalMusicTest.VisualizerLimits.class)
public class DiscoLocalMusicTest extends LightScreenTest
{
    /** The phone's audio effect limits, which Robolectric's Visualizer leaves to native code. */
    @Implements(Visualizer.class)
    public static class VisualizerLimits extends ShadowVisualizer
    {
        @Implementation
        protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }

        /**
         * Capture rates are in millihertz, so the highest rate is 20 Hz.
         */
        @Implementation
        protected static int getMaxCaptureRate() { return 20000; }
    }

    @Test
    public void aTrackPickedFromThePhonesMusicPlaysAndItsWaveformDrivesTheLightsColour() throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // the platform's part: the media store lists one track, the player knows the file, the output mix plays it
        MatrixCursor tracks = new MatrixCursor(new String[]{"_id", "artist", "artist_id", "album", "album_id", "title", "_data"});
        tracks.addRow(new Object[]{1, "Band", 1, "Album", 1, "Song", "/sdcard/Music/song.mp3"});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                // Only the external audio list is answered; every other query gets null.
                return uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? tracks : null;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        Uri song = Uri.fromFile(new File("/sdcard/Music/song.mp3"));
        // The same three-minute file (180000 ms, no preparation delay) is registered both as a Uri
        // read through the activity's resolver and as a bare path, so the player finds it
        // whichever form the fragment hands it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, song), new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);

        DiscoFragment disco = fragment(DiscoFragment.class);
        disco.getView().findViewById(R.id.local_music_btn).performClick();
        // The track list is not filled in one idle. This waits, sleeping 20 ms and idling the main
        // looper each round, until the adapter holds the track or about 2 s have passed.
        for (int i = 0; i < 100 && disco.mAdapter.getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The chooser is the latest dialog; tapping row 0 picks the one track, which must be
        // playing right after the tap.
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        assertTrue(disco.mMediaPlayer.isPlaying());

        disco.enableDiscoModeButton.performClick();
        ShadowVisualizer visualizer = shadowOf(disco.mVisualizer);
        // the first sample, -43 of -128..127, is a third of the way: a 120° hue
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Only the first sample is set; returning 0 reports success to the visualizer.
                waveform[0] = -43;
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        // Advances the main looper's clock by 100 ms so that work posted with a delay after the
        // capture also runs.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0xFF00FF00, light.node(0x0102).color);
    }
}
