package com.melmelio.smart.control;

import android.view.Window;

/**
 * Reads and sets the status bar colour of a window (API 21 and later).
 */
public class WindowCompat {

    public static void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public static int getStatusBarColor(Window window) {
        return window.getStatusBarColor();
    }
}
