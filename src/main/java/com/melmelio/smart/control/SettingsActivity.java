/*
 * Shows the settings screen as a toolbar activity with up navigation that hosts SettingsFragment
 * and registers only the BLE scanner.
 */
package com.melmelio.smart.control;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

public class SettingsActivity extends ToolbarActivity
{
    @Override
    public String[] onRegisterScanner() {
        return new String[] {"BLE_SCANNER"};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryPointNeeded = true;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation; after recreation the platform fragment
        // manager restores it.
        if (savedInstanceState == null) {
            Fragment fragment = new SettingsFragment();
            //get the FragmentManager and start a transaction
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_settings);
    }

}
