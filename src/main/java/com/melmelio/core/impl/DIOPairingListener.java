/*
 * Receives a pairing result: success, or failure with an error string.
 */
package com.melmelio.core.impl;

public interface DIOPairingListener {
    void onPairingSuccess();
    void onPairingError(String error);
}
