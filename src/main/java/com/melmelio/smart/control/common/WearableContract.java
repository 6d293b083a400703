/*
 * Shared key names for the data item that WearableService publishes: PATH is the item's path, and
 * the other constants name its DataMap entries for devices, groups and mesh credentials.
 */
package com.melmelio.smart.control.common;

public class WearableContract {
    public static final String PATH = "/home";

    public static final String DEVICES = "devices";
    public static final String UUID = "uuid";
    public static final String FRIENDLY_NAME = "friendlyName";
    public static final String MODEL_NAME = "modelName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String ROOM = "room";
    public static final String ROOM_ADDRESS = "roomAddress";

    public static final String GROUPS = "groups";
    public static final String DEVICE_UUIDS = "deviceUuids";
    public static final String GROUP_ADDRESS = "groupAddress";

    public static final String MESH_NAME = "meshName";
    public static final String MESH_PASSWORD = "meshPassword";
    public static final String LONG_TERM_KEY = "longTermKey";

    /**
     * These two are also keys in the default SharedPreferences, which WearableService reads under
     * the same strings before copying the values into the DataMap.
     */
    public static final String KEY_AUTO_MESH = "pref_auto_mesh";
    public static final String KEY_SETUP_MESH = "pref_enable_mesh";
}
