/*
 * Three callbacks for the started, stopping and stopped stages.
 */
package com.melmelio.smart.control.common.model;

public interface GatewareListener {
    void onStarted();

    void onStopping();

    void onStopped();
}
