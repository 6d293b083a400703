package com.melmelio.core;

import android.content.Context;

/**
 * Application singleton implementation
 */
public enum SingletonApplication {
    INSTANCE;

    public Context applicationContext;

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Initializes the application context
     *
     * @param ctx a context whose application context is kept
     */
    public void init(Context ctx) {
        // Keeps the application context rather than ctx, so a passed Activity is not retained.
        // Must run before any DeviceController or DeviceScanner is built.
        applicationContext = ctx.getApplicationContext();
    }
}
