/*
 * Constant keys and defaults for mesh settings in shared preferences, stored under a file named
 * after this class.
 */
package com.melmelio.core.model;

public class Mesh {
    /**
     * The file name is the class's full name, so renaming or moving the class changes which
     * preferences are read.
     */
    public static final String PREFS_NAME = Mesh.class.getName();
    public static final String KEY_SETUP_MESH = "pref_enable_mesh";
    public static final boolean DEFAULT_SETUP_MESH = false;
    public static final String KEY_AUTO_MESH = "pref_auto_mesh";
    public static final boolean DEFAULT_AUTO_MESH = true;

    public static final String PREF_MESH_NAME = "mesh_name";
    public static final String PREF_MESH_PASSWORD = "mesh_password";
    public static final String PREF_LONG_TERM_KEY = "long_term_key";
}
