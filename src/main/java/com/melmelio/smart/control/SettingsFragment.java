/*
 * Builds the settings screen from the preferences XML and wires its entries. The rooms, rescue and
 * bridges entries each open their own activity. The two mesh switches are linked so that turning
 * automatic mesh on disables the manual mesh switch. onCreate records both mesh values as stored
 * at creation, and onPause calls MeshUtils to reactivate the mesh only when either stored value
 * has changed.
 */
package com.melmelio.smart.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.gateware.GatewareActivity;

//Fragment used for managing interactions for and presentation of a Preference object.
public class SettingsFragment extends PreferenceFragment
{

    // Keys and defaults of preferences
    public static final String KEY_SETUP_WIZARD = "pref_setup_wizard";
    /**
     * These keys must match the preferences XML; findPreference returns null for an unknown key,
     * and the listener setup below depends on each one being found.
     */
    public static final String KEY_RESCUE_PEBBLE = "rescue_pebble";
    public static final String KEY_MANAGE_ROOMS = "manage_rooms";
    public static final String KEY_RULES = "pref_rules";
    public static final String KEY_MANAGE_BRIDGES = "manage_bridges";
    public static final boolean DEFAULT_SETUP_WIZARD = true;

    public boolean initialAutoMesh;
    public boolean initialSetupMesh;

    @Override
    public void onCreate(Bundle savedInstances)
    {
        super.onCreate(savedInstances);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Must run before any findPreference call, which finds only preferences that have already
        // been added.
        addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen tempScreen = this.getPreferenceScreen();

        // In demo mode both mesh preferences are disabled.
        if (BuildConfig.DEMO_MODE) {
            // This runs before the enabled state is set from the stored auto-mesh value below, and
            // that later call decides pref_enable_mesh's final enabled state.
            this.getPreferenceScreen().findPreference("pref_auto_mesh").setEnabled(false);
            this.getPreferenceScreen().findPreference("pref_enable_mesh").setEnabled(false);
        }

        // Each of these click handlers opens its screen and returns true to mark the click as
        // handled.
        findPreference(KEY_MANAGE_ROOMS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), RoomsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        findPreference(KEY_RESCUE_PEBBLE).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), RescuePebbleActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // initialAutoMesh and initialSetupMesh record the stored pref_auto_mesh and pref_enable_mesh
        // values at creation. onPause compares them with the stored values to decide whether to call
        // MeshUtils.activateMesh.
        Preference autoMeshPref = findPreference("pref_auto_mesh");
        initialAutoMesh = prefs.getBoolean("pref_auto_mesh", true);
        autoMeshPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // Called before the new value is saved, so it reads the value from the argument
                // rather than from preferences.
                boolean newValue = (Boolean) object;
                Preference enableMeshPref = SettingsFragment.this.getPreferenceScreen().findPreference("pref_enable_mesh");
                // With auto-mesh on, the manual switch is disabled and cannot be selected; turning
                // auto-mesh off enables it again.
                enableMeshPref.setEnabled(!newValue);
                enableMeshPref.setSelectable(!newValue);
                // Returning true lets the new value be saved.
                return true;
            }
        });

        Preference setupMeshPref = findPreference("pref_enable_mesh");
        initialSetupMesh = prefs.getBoolean("pref_enable_mesh", false);
        // The starting state follows the stored auto-mesh value, which defaults to true when
        // unset (preferences.xml, Mesh.DEFAULT_AUTO_MESH, MeshUtils.activateMesh).
        setupMeshPref.setEnabled(!prefs.getBoolean("pref_auto_mesh", true));

        findPreference(KEY_MANAGE_BRIDGES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), GatewareActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Mesh is reactivated when either recorded flag differs from the stored pref_auto_mesh
        // (default true) or pref_enable_mesh (default false).
        if (initialAutoMesh != prefs.getBoolean("pref_auto_mesh", true)
                || initialSetupMesh != prefs.getBoolean("pref_enable_mesh", false))
        {
            // For example, if auto-mesh was on and manual mesh off at creation, toggling auto-mesh
            // off and back on leaves both values equal to their recorded ones, so the mesh is not
            // reactivated.
            MeshUtils.activateMesh(getActivity());
        }
    }

}
