/*
 * Callback contract for handing over a location receiver and location-service state changes.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;

public interface LocationServiceListener {
    void setLocationReceiver(BroadcastReceiver receiver);
    void onLocationServiceStateUpdated(boolean stateUpdated);
}
