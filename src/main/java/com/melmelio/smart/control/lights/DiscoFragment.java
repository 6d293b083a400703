/*
 * Drives connected lights from sound, taken either from the microphone through a RecordingThread
 * or from a locally played track through a Visualizer on the output mix. Toggling disco mode
 * starts a heartbeat Timer that writes set_disco_mode to every controller, then starts whichever
 * source readAudioFromMicrophone selects. Samples reach updateAudioData or onWaveFormDataCapture
 * and become brightness or hue writes, depending on which mode check box is checked. Picking a
 * track from the MediaStore list clears readAudioFromMicrophone, so disco mode is turned off
 * first. Two cursor loaders feed MusicCursorAdapter with tracks and album art.
 */
package com.melmelio.smart.control.lights;

import app.feature.CommonHelper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.MusicDialog;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.audio.AudioListener;
import com.melmelio.smart.control.lights.audio.RecordingThread;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoFragment extends DeviceControlFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        AudioListener, Visualizer.OnDataCaptureListener {

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to decide whether to toggle disco mode or open the music dialog.
     */
    public static final int REQUEST_PERMISSION_AUDIO = 1;
    public static final int REQUEST_PERMISSION_STORAGE = 2;
    public static final int LAYOUT_ID = R.layout.fragment_disco;

    /**
     * Loader ids: 0 loads the track list into the adapter's main cursor, and 1 loads album rows
     * used only to find thumbnails.
     */
    public static final int MEDIA_STORE_AUDIO_MEDIA = 0;
    public static final int MEDIA_STORE_AUDIO_ALBUMS = 1;

    /**
     * Visualizer capture rates are in milliHertz, so 5000 asks for five captures a second;
     * startVisualizer lowers it if the hardware maximum is smaller.
     */
    public static final int CAPTURE_RATE = 5000;
    /**
     * Starting noise floor in dB. updateAudioData drops any sample quieter than
     * currentMinNoiseFilterLevel, which begins at this value.
     */
    public static int DEFAULT_MIN_DB_LEVEL = -50;

    /**
     * Used both as the Timer period (times 1000 ms) and as the value written to set_disco_mode on
     * each tick.
     */
    public int HEARTBEAT_FREQUENCY = 30; //seconds

    /**
     * Chooses which audio source startDiscoMode starts and stopDiscoMode stops. play() sets it to
     * false so the Visualizer follows the chosen track.
     */
    public boolean readAudioFromMicrophone = true;
    /**
     * While this is true, onPause and onResume leave the media player alone, so a track keeps
     * driving the lights in the background.
     */
    public boolean isDiscoModeEnabled = false;
    public Timer heartbeatTimer;

    public final Handler mHandler = new Handler();
    public LinearLayout mainLayout;
    public LinearLayout disabledLayout;
    public ImageView enableDiscoModeButton;
    public Button browseMusicBtn;
    public ArrayList<DeviceController> controllers;
    public CheckedTextView mColorModeCheckBox;
    public CheckedTextView mBrightnessModeCheckBox;
    public MediaPlayer mMediaPlayer;
    public Visualizer mVisualizer;
    public RecordingThread mRecordingThread;
    public MusicCursorAdapter mAdapter;
    public SeekBar noiseFilterSeekBar;
    public int currentMinNoiseFilterLevel = DEFAULT_MIN_DB_LEVEL;

    /**
     * Playback state captured in onPause so onResume knows whether to restart the track.
     */
    public boolean mPlaying;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Created before the view, so the loader callbacks have an adapter to fill whenever they
        // arrive.
        mAdapter = new MusicCursorAdapter();

        final View view = inflater.inflate(LAYOUT_ID, container, false);

        disabledLayout = (LinearLayout) view.findViewById(R.id.disabled_layout);
        mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);
        enableDiscoModeButton = (ImageView) view.findViewById(R.id.enable_microphone_button);
        mBrightnessModeCheckBox = (CheckedTextView) view.findViewById(R.id.brightness_mode);
        mColorModeCheckBox = (CheckedTextView) view.findViewById(R.id.color_mode);
        controllers = mActivity.getControllers();
        browseMusicBtn = (Button) view.findViewById(R.id.browse_music_btn);
        browseMusicBtn.setOnClickListener(this);
        view.findViewById(R.id.local_music_btn).setOnClickListener(this);

        noiseFilterSeekBar = (SeekBar) view.findViewById(R.id.noise_filer_seekbar);
        noiseFilterSeekBar.getProgressDrawable().setColorFilter( getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
        // Progress 0..40 maps to a floor of -30..-70 dB through progress = |level| - 30, so the
        // default of -50 shows as 20.
        noiseFilterSeekBar.setMax(40);
        noiseFilterSeekBar.setProgress(Math.abs(currentMinNoiseFilterLevel) - 30);
        noiseFilterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reverses the mapping: progress 10 gives 40, which is stored as -40 dB. The value
                // is only taken when the user releases the thumb, not while dragging.
                int positiveProgress = seekBar.getProgress() + 30;
                currentMinNoiseFilterLevel = positiveProgress * -1;//Convert it to a negative number
            }
        });

        // When the activity asks for disco mode to be hidden, the controls are replaced by the
        // disabled layout.
        if (mActivity.isHideDiscoMode()) {
            mainLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            disabledLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        enableDiscoModeButton.setOnClickListener(this);
        mBrightnessModeCheckBox.setOnClickListener(this);
        mColorModeCheckBox.setOnClickListener(this);

        // Color mode becomes the default when any controller exposes a "color" property. Otherwise
        // brightness is forced on and both boxes are hidden, since there is nothing to choose
        // between.
        boolean hasColor = false;
        for (DeviceController controller : getControllers()) {
            if (CommonHelper.controllerHasProperty(controller, "color")) {
                hasColor = true;
            }
        }

        if (hasColor) {
            mColorModeCheckBox.setChecked(true);
            mBrightnessModeCheckBox.setChecked(false);
            mColorModeCheckBox.setEnabled(true);
        } else {
            mBrightnessModeCheckBox.setChecked(true);
            mColorModeCheckBox.setChecked(false);
            mColorModeCheckBox.setEnabled(false);
            mColorModeCheckBox.setVisibility(View.GONE);
            mBrightnessModeCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: a track that was playing when the fragment paused with disco mode off left
        // mPlaying true, so it restarts here. With disco mode on, the track was never paused.
        if (!isDiscoModeEnabled && mPlaying) {
            start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved before pausing, because pause() would make isPlaying() return false.
        mPlaying = isPlaying();

        if (!isDiscoModeEnabled && mPlaying) {
            pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the heartbeat and audio source first, because stopDiscoMode still needs
        // enableDiscoModeButton. The player is released afterwards and nulled so later calls see
        // no player.
        stopDiscoMode();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void openSettings() {
        // Opens this app's system settings page; it is offered when microphone permission was
        // denied.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Asks for light_mode, the value setBrightness uses to choose between white and color
        // brightness.
        controller.read("light_mode");
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

        // The work runs 100 ms later on the handler's thread and reads the check boxes at that
        // moment, not at capture time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isEnabled()) {
                    // Maps the first waveform byte from -128..127 onto 0..1. For example, a byte
                    // of 0 gives 128/255 ≈ 0.502, which becomes brightness 50 or a hue of about
                    // 181 degrees.
                    final float partialMagn = ((float) (((byte) waveform[0]) + 128)) / 255;

                    for (DeviceController controller : getControllers()) {
                        if (mBrightnessModeCheckBox.isChecked()) {
                            int newBrightnessScore = (int) (partialMagn * 100f);
                            setBrightness(controller, newBrightnessScore);
                        } else if (mColorModeCheckBox.isChecked()) {
                            int color = Color.HSVToColor(new float[] { partialMagn * 360, 1, 1 });
                            controller.write("color", color);
                        }
                    }
                }
            }
        }, 100);
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

    }

    /**
     * True only if the activity is attached, at least one controller reports 1 as the first
     * power_state value, and AudioManager says music is active. The loop stops at the first
     * powered controller.
     */
    private boolean isEnabled() {
        boolean isEnabled = false;

        DeviceControlActivity dca = (DeviceControlActivity) getActivity();
        if (dca != null) {
            boolean powerState = false;
            for (DeviceController controller : getControllers()) {
                Object[] seriesArrayState = controller.getValues("power_state");
                if (seriesArrayState != null) {
                    if (((Integer) seriesArrayState[0]).intValue() == 1) {
                        powerState = true;
                        break;
                    }
                }
            }

            if (powerState) {
                AudioManager audioManager = (AudioManager) dca.getSystemService(Context.AUDIO_SERVICE);
                isEnabled = audioManager.isMusicActive();
            }
        }
        return isEnabled;
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    /**
     * Runs the task at once and then every HEARTBEAT_FREQUENCY seconds on the Timer's own thread,
     * writing set_disco_mode = 30 by default to each controller.
     */
    private void startHeartbeatTimer() {
        TimerTask restartHeartbeatTask = new TimerTask() {
            @Override
            public void run() {
                for (DeviceController controller : getControllers()) {
                    controller.write("set_disco_mode", HEARTBEAT_FREQUENCY);
                }
            }
        };
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(restartHeartbeatTask, 0, 1000 * HEARTBEAT_FREQUENCY);
    }

    /**
     * Cancels the Timer if one exists, then writes set_disco_mode 0 to every controller even when
     * no Timer ran.
     */
    private void stopHeartbeatTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        for (DeviceController controller : getControllers()) {
            controller.write("set_disco_mode", 0);
        }
    }

    /**
     * Returns false when there is no player, or when MediaPlayer throws IllegalStateException
     * because it is in a state where the query is not allowed.
     */
    private boolean isPlaying() {
        if (mMediaPlayer == null) { return false; }

        try {
            return mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same guard as isPlaying, with 0 as the fallback position.
     */
    private int getCurrentPosition() {
        if (mMediaPlayer == null) { return 0; }

        try {
            return mMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True as soon as one controller is connected; an empty controller list gives false.
     */
    private boolean isConnected() {
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) { return true; }
        }
        return false;
    }

    /**
     * pause, start and stop share one pattern: each does nothing without a player, and an
     * IllegalStateException from a call in the wrong player state is printed and swallowed.
     */
    private void pause() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void start() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void stop() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onCompletion(mp);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops rather than releases, so the player object lives on until play() or onDestroyView
        // releases it.
        stop();
    }

    private void startDiscoMode() {
        // At least one connected controller is needed; otherwise neither the heartbeat nor an
        // audio source starts.
        if (!isConnected()) {
            Log.e(DiscoFragment.class.getName(), "startDiscoMode() NOT CONNECTED => Cannot start disco mode");
            return;
        }

        startHeartbeatTimer();
        // The Visualizer branch can still start nothing, because startVisualizer returns early
        // when no track is playing.
        if(readAudioFromMicrophone) {
            startRecordingThead();
        } else {
            startVisualizer();
        }
    }

    private void stopDiscoMode() {
        // Resets the flag and icon itself, so the state is right when called from onDestroyView as
        // well as from toggleDiscoMode.
        isDiscoModeEnabled = false;
        enableDiscoModeButton.setImageResource(R.drawable.ic_icons8_mute_unmute);
        stopHeartbeatTimer();

        if (readAudioFromMicrophone) {
            stopRecordingThead();
        } else {
            stopVisualizer();
        }
    }

    private void toggleDiscoMode() {
        // Flips the flag and icon and logs a DiscoMode event only when turning on. It then starts
        // or stops the audio and tells each controller the new disco state.
        if (isDiscoModeEnabled) {
            isDiscoModeEnabled = false;
            enableDiscoModeButton.setImageResource(R.drawable.ic_icons8_mute_unmute);
        } else {
            isDiscoModeEnabled = true;
            enableDiscoModeButton.setImageResource(R.drawable.ic_icons8_microphone);
            Answers.getInstance().logCustom(new CustomEvent("DiscoMode"));
        }

        if (isDiscoModeEnabled) {
            startDiscoMode();
            for (DeviceController controller : getControllers()) {
                controller.setDiscoModeOn(true);
            }
        } else {
            stopDiscoMode();
            for (DeviceController controller : getControllers()) {
                controller.setDiscoModeOn(false);
            }
        }
    }

    private void setBrightness(DeviceController controller, int newBrightnessScore) {
        // If the controller reports light_mode, 0 selects white_brightness and 1 selects
        // color_brightness, and other values write nothing. Without a light_mode value it falls
        // back to whichever of the two properties the controller has, preferring white.
        Object[] seriesArrayState = controller.getValues("light_mode");
        if (seriesArrayState != null) {
            if (((Integer) seriesArrayState[0]).intValue() == 0) {
                controller.write("white_brightness", newBrightnessScore);
            } else if (((Integer) seriesArrayState[0]).intValue() == 1) {
                controller.write("color_brightness", newBrightnessScore);
            }
        } else if (CommonHelper.controllerHasProperty(controller, "white_brightness")) {
            controller.write("white_brightness", newBrightnessScore);
        } else if (CommonHelper.controllerHasProperty(controller, "color_brightness")) {
            controller.write("color_brightness", newBrightnessScore);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startRecordingThead() {
        // Stopping first ensures only one RecordingThread feeds updateAudioData at a time.
        stopRecordingThead();

        mRecordingThread = new RecordingThread(this);
        mRecordingThread.start();
    }

    private void stopRecordingThead() {
        // Stops the thread, drops its listener and clears the field, so a repeated stop does
        // nothing.
        if(mRecordingThread != null) {
            mRecordingThread.stopRunning();
            mRecordingThread.setAudioListener(null);
            mRecordingThread = null;
        }
    }

    private void startVisualizer() {
        try {
            // The Visualizer only starts while a track is playing. Any RuntimeException from
            // creating or configuring it is printed, and disco mode continues with only the
            // heartbeat.
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) { return; }

            stopVisualizer();

            mVisualizer = new Visualizer(0);//create a new Visualizer for the system sound

            // The smallest supported capture size is enough, since onWaveFormDataCapture reads
            // only the first waveform byte.
            int captureSize = Visualizer.getCaptureSizeRange()[0];
            int captureRate = Math.min(CAPTURE_RATE, Visualizer.getMaxCaptureRate());//Get the hardware limit
            mVisualizer.setCaptureSize(captureSize);// set the buffer size to the minimum value
            // Requests both waveform and FFT callbacks at captureRate; only the waveform callback
            // drives the lights.
            mVisualizer.setDataCaptureListener(this, captureRate, true, true);
            mVisualizer.setEnabled(true); //all tasks are done, turn the capture on
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    private void stopVisualizer() {
        if (mVisualizer != null) {//turn off the visualiser before releasing it
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Disconnect-on-pause is turned off before leaving for the external music player and
        // turned back on if no player exists. The dialog's OK button only logs.
        if (v.getId() == R.id.browse_music_btn) {
            try {
                mActivity.setDisconnectOnPause(false);
                Intent mIntent = new Intent("android.intent.action.MUSIC_PLAYER");
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(DiscoFragment.class.getName(), "No activity found to play music");

                mActivity.setDisconnectOnPause(true);
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.no_music_player_found))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e(getClass().getName(),
                                      "No activity found to play music displayed");
                            }
                        }).show();
            }
        } else if (v.getId() == R.id.local_music_btn) {
            // If storage permission is already granted, the dialog opens directly. Otherwise the
            // request continues in onRequestPermissionsResult, which opens it on a grant.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION_STORAGE);
            } else {
                showMusicDialog();
            }
        } else if (v == enableDiscoModeButton) {
            // On Android 6.0 and later the microphone permission is checked at runtime, and when
            // it is missing the toggle waits for onRequestPermissionsResult. Older versions toggle
            // directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_PERMISSION_AUDIO);
                } else {
                    toggleDiscoMode();
                }
                return;
            } else {
                toggleDiscoMode();
            }

        } else if (v == mBrightnessModeCheckBox) {
            // The two boxes act as radio buttons: clicking one checks it and unchecks the other.
            mBrightnessModeCheckBox.setChecked(true);
            mColorModeCheckBox.setChecked(false);
        } else if (v == mColorModeCheckBox) {
            mColorModeCheckBox.setChecked(true);
            mBrightnessModeCheckBox.setChecked(false);
            // Color mode writes only hue, so brightness is set to 100 on each controller when
            // switching to it.
            for (DeviceController controller : controllers) {
                setBrightness(controller, 100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_AUDIO:
            // If request is cancelled, the result arrays are empty.
            if (Arrays.equals(grantResults, new int[1])) {
                toggleDiscoMode();
            } else {
                // If user denied the permission, offer to open the app settings
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.pop_up_disco_open_app_settings))
                                                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog,
                                                                      int which) {
                                                                  openSettings();
                                                              }
                                                          }).setNegativeButton(android.R.string.cancel, null)
                                                          .setCancelable(false)
                                                          .show();
                }
            }
            return;
        case REQUEST_PERMISSION_STORAGE:
            // Same single-grant check. A denial or cancellation simply leaves the dialog closed.
            if (Arrays.equals(grantResults, new int[1])) {
                showMusicDialog();
            }
            return;
        }
    }

    /**
     * Lists the music of the phone (MediaStore); the track picked plays here, and disco mode then
     * follows it through the Visualizer instead of the microphone.
     */
    private void showMusicDialog() {
        // initLoader reuses an existing loader with the same id, so opening the dialog again does
        // not create new loaders.
        getLoaderManager().initLoader(MEDIA_STORE_AUDIO_MEDIA, null, this);
        getLoaderManager().initLoader(MEDIA_STORE_AUDIO_ALBUMS, null, this);
        final MusicDialog dialog = new MusicDialog(getActivity(), mAdapter);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the adapter's track cursor, whose DATA column holds
                // the file path handed to play().
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                play(cursor.getString(cursor.getColumnIndex(AudioColumns.DATA)));
                dialog.mAlertDialog.dismiss();
            }
        });
        dialog.show();
    }

    private void play(String path) {
        // The audio source may only change while disco mode is off (see startDiscoMode).
        if (isDiscoModeEnabled) {
            toggleDiscoMode();
        }
        // The previous player is released before being replaced, so only one player holds audio
        // resources.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // MediaPlayer.create returns null when the file cannot be prepared; the method then
        // returns with readAudioFromMicrophone unchanged.
        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(path)));
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // The next disco mode start follows this track through the Visualizer instead of the
        // microphone.
        readAudioFromMicrophone = false;
        start();
    }

    @Override
    public void updateAudioData(short[] data, final double magnitudeInDB,
            double minimumDBLevel, double maximumDBLevel) {

        // Samples quieter than the noise floor are dropped, leaving the lights at their last
        // written values.
        if(magnitudeInDB < currentMinNoiseFilterLevel) {
            return;
        }

        // Normalizes the magnitude into the given range. With min -90, max 0 and magnitude -45 the
        // ratio is 0.5, which gives brightness 50 or hue 180. Values outside the range are not
        // clamped.
        double magnitudeRatio = (magnitudeInDB - minimumDBLevel) / (maximumDBLevel - minimumDBLevel);
        for (DeviceController controller : controllers) {
            if (mBrightnessModeCheckBox.isChecked()) {
                final int newBrightnessScore = (int) (magnitudeRatio * 100d);
                setBrightness(controller, newBrightnessScore);
            } else if (mColorModeCheckBox.isChecked()) {
                final int color = Color.HSVToColor(new float[] { (float) magnitudeRatio * 360, 1, 1});
                controller.write("color", color);

                // On Lollipop and later the toggle button is tinted with the current color. The
                // view change is posted through runOnUiThread and skipped when the fragment has no
                // activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableDiscoModeButton.setColorFilter(color);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Track query: only rows flagged IS_MUSIC, sorted by title, including DATA for the file
        // path and ALBUM_ID for the thumbnail lookup.
        if (id == MEDIA_STORE_AUDIO_MEDIA) {
            Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] { BaseColumns._ID, AudioColumns.ARTIST, AudioColumns.ARTIST_ID, AudioColumns.ALBUM, AudioColumns.ALBUM_ID, AudioColumns.TITLE, AudioColumns.DATA };
            String selection = AudioColumns.IS_MUSIC + " != 0";
            String sortOrder = AudioColumns.TITLE + " ASC";

            return new CursorLoader(getActivity(), baseUri, projection, selection, null, sortOrder);
        } else if (id == MEDIA_STORE_AUDIO_ALBUMS) {
            // Album query: only the id and album art path that setViewImage needs.
            Uri baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String[] projection = { BaseColumns._ID, AlbumColumns.ALBUM, AlbumColumns.ALBUM_ART };

            return new CursorLoader(getActivity(), baseUri, projection, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // The track cursor goes through swapCursor, and the album cursor through changeAlbums,
        // which closes the cursor it replaces.
        if (loader.getId() == MEDIA_STORE_AUDIO_MEDIA) {
            mAdapter.swapCursor(data);
        } else if (loader.getId() == MEDIA_STORE_AUDIO_ALBUMS) {
            mAdapter.changeAlbums(data);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // On reset both cursors are detached; changeAlbums(null) also sets the album column
        // indexes to -1.
        if (loader.getId() == MEDIA_STORE_AUDIO_MEDIA) {
            mAdapter.swapCursor(null);
        } else if (loader.getId() == MEDIA_STORE_AUDIO_ALBUMS) {
            mAdapter.changeAlbums(null);
        }
    }

    /**
     * Shows title, artist and an album thumbnail per track. ALBUM_ID is bound to the thumbnail
     * ImageView, so setViewImage receives the album id as its value.
     */
    public class MusicCursorAdapter extends SimpleCursorAdapter {
        public Cursor mAlbums;

        public int mIdColumn;
        public int mAlbumArtColumn;

        public MusicCursorAdapter() {
            super(getActivity(), R.layout.list_item_music, null,
                  new String[] { AudioColumns.ALBUM_ID, AudioColumns.TITLE, AudioColumns.ARTIST },
                  new int[] { R.id.thumbnail, R.id.title, R.id.artist }, 0);
        }

        @Override
        public void setViewImage(ImageView v, String value) {
            // Scans the whole album cursor from the start for the row whose _ID equals the album
            // id, once for every bound row, so the cost grows with the number of albums.
            if (mAlbums != null) {
                mAlbums.moveToFirst();
                while (!mAlbums.isAfterLast() && !TextUtils.equals(mAlbums.getString(mIdColumn), value)) {
                    mAlbums.moveToNext();
                }

                if (!mAlbums.isAfterLast()) {
                    String path = mAlbums.getString(mAlbumArtColumn);
                    if (path != null) {
                        // check if file exists
                        File imgFile = new File(path);
                        if (imgFile.exists()) {
                            Uri uri = Uri.fromFile(imgFile);
                            try {
                                Log.e(this, path);
                                Picasso.with(getContext()).load(uri).into(v);
                                return;
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Reached when there is no album cursor, no matching row, no art path, no file on
            // disk, or an OutOfMemoryError while loading.
            v.setImageResource(R.drawable.ic_music);
        }

        public void changeAlbums(Cursor albums) {
            // The replaced album cursor is closed here, while swapAlbums itself leaves closing to
            // the caller.
            Cursor oldCursor = swapAlbums(albums);

            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        public Cursor swapAlbums(Cursor newCursor) {
            // Swapping in the same cursor returns null, so changeAlbums does not close a cursor
            // that is still in use.
            if (newCursor == mAlbums) {
                return null;
            }

            Cursor oldCursor = mAlbums;
            mAlbums = newCursor;

            if (newCursor != null) {
                mIdColumn = newCursor.getColumnIndex(BaseColumns._ID);
                mAlbumArtColumn = newCursor.getColumnIndex(AlbumColumns.ALBUM_ART);
            } else {
                // -1 marks the columns as absent while no album cursor is set.
                mIdColumn = -1;
                mAlbumArtColumn = -1;
            }

            notifyDataSetChanged();
            return oldCursor;
        }
    }
}
