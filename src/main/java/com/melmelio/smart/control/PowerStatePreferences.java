/*
 * Holds only the shared preferences file name for power state.
 */
package com.melmelio.smart.control;

public class PowerStatePreferences {

  public static final String PREFS_NAME = "com.melmelio.smart.control.PowerStatePreferences";
}
