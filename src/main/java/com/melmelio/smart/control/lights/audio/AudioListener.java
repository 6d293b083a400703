/*
 * Callback that receives each captured audio buffer with its loudness range.
 */
package com.melmelio.smart.control.lights.audio;

public interface AudioListener {

    void updateAudioData(short[] audioData, double decibelLevel, double minDbLevel, double maxDbLevel);
}
