/*
 * Records microphone audio on its own thread and measures each buffer's loudness in decibels
 * relative to full scale. It passes the samples, the level and a rolling loudness range to an
 * AudioListener. run() loops until stopRunning() clears the flag or the listener is null, then
 * releases the recorder.
 */
package com.melmelio.smart.control.lights.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordingThread extends Thread {

    public static final int DEFAULT_SAMPLING_RATE = 44100;
    /**
     * Max starts at -90 and min at 0, so the first level at or below 0 dB moves both; levels here
     * never exceed 0.
     */
    public static double DEFAULT_MAX_VOLUME = -90.0;
    public static double DEFAULT_MIN_VOLUME = 0;

    public boolean mShouldContinue = true;
    public AudioListener audioListener;

    public int currentSamplingRate = DEFAULT_SAMPLING_RATE;
    public int mBufferSize;
    public short[] mAudioBuffer;

    public long lastAudioReadTimestamp = 0L;
    public long MIN_DURATION_BETWEEN_AUDIO_READ = 200L;

    public double maxDbLevel = DEFAULT_MAX_VOLUME;
    public double minDbLevel = DEFAULT_MIN_VOLUME;

    /**
     * Second range gathered during the current window; it replaces the reported range when the
     * window ends.
     */
    public double previousMaxDbLevel = DEFAULT_MAX_VOLUME;
    public double previousMinDbLevel = DEFAULT_MIN_VOLUME;

    public long lastMinMaxResetTimestamp = 0L;
    public long MIN_MAX_WINDOW_DURATION = 10000L;

    public RecordingThread(AudioListener audioListener) {

        currentSamplingRate = getValidSampleRate();

        mBufferSize = AudioRecord.getMinBufferSize(currentSamplingRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports bytes and each 16-bit sample takes two, so 1600 is widened to
        // 2048 bytes, giving a 1024-sample buffer.
        if ((mBufferSize >= 1024) && (mBufferSize < 2048))
            mBufferSize = 2048;
        mAudioBuffer = new short[mBufferSize / 2];

        this.audioListener = audioListener;
    }

    // Return decibel level of the sound
    private double getDecibelLevel(short[] audioData) {

        double power = 0.0D;
        for (short buffer : audioData) {
            double amp = buffer / 32768.0D;
            power += amp * amp;
        }
        // RMS of samples scaled to [-1, 1], in dB: full scale gives 0, half amplitude about -6,
        // all zeros negative infinity.
        double avgPower = 20.0D * Math.log10(Math.sqrt(power / audioData.length));
        return avgPower;
    }

    private synchronized boolean shouldContinue() {
        return mShouldContinue;
    }

    public int getValidSampleRate() {
        // Returns the first rate, in this order, whose minimum buffer size is positive, since
        // error codes are negative.
        for (int rate : new int[]{44100, 22050, 11025, 16000, 8000}) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return rate;
            }
        }
        return DEFAULT_SAMPLING_RATE;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(-16);

        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, currentSamplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        record.startRecording();

        while (shouldContinue()) {

            if (audioListener == null) break;

            // The timestamp moves only after a delivery, so a skipped reading lets the next read
            // happen at once.
            if (System.currentTimeMillis() - lastAudioReadTimestamp < MIN_DURATION_BETWEEN_AUDIO_READ)
                continue;

            record.read(mAudioBuffer, 0, mBufferSize / 2);

            double decibelLevel = getDecibelLevel(mAudioBuffer);
            if (Double.isInfinite(decibelLevel)) continue;
            if (decibelLevel > maxDbLevel) maxDbLevel = decibelLevel;
            if (decibelLevel < minDbLevel) minDbLevel = decibelLevel;

            if (decibelLevel > previousMaxDbLevel) previousMaxDbLevel = decibelLevel;
            if (decibelLevel < previousMinDbLevel) previousMinDbLevel = decibelLevel;

            // A first reading of -40 sets both max and min to -40, so nothing is sent until a
            // later level differs.
            if (maxDbLevel == Double.NEGATIVE_INFINITY || minDbLevel == Double.MAX_VALUE
                    || maxDbLevel == minDbLevel) continue;

            if (audioListener != null)
                audioListener.updateAudioData(mAudioBuffer, decibelLevel, minDbLevel, maxDbLevel);
            lastAudioReadTimestamp = System.currentTimeMillis();

            // The reset timestamp starts at 0, so the first delivery ends a window; after that,
            // every 10 seconds the reported range becomes the last window's.
            if (lastAudioReadTimestamp - lastMinMaxResetTimestamp >= MIN_MAX_WINDOW_DURATION) {
                maxDbLevel = previousMaxDbLevel;
                minDbLevel = previousMinDbLevel;
                previousMaxDbLevel = DEFAULT_MAX_VOLUME;
                previousMinDbLevel = DEFAULT_MIN_VOLUME;
                lastMinMaxResetTimestamp = lastAudioReadTimestamp;
            }
        }
        record.stop();
        record.release();
    }

    public void setAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }

    /**
     * Synchronized with shouldContinue so the recording thread sees the cleared flag, ends its
     * loop and releases the recorder.
     */
    public synchronized void stopRunning() {
        mShouldContinue = false;
    }
}
