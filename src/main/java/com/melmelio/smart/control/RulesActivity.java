/*
 * Hosts RulesFragment and, on creation, asks it to load the rules of every device by passing a
 * null uuid and a null type. The activity also provides an up button and an options menu.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.melmelio.core.model.GroupItem;

public class RulesActivity extends ToolbarActivity {

    /**
     * Static and not final, so any code can change this value before setContentView() runs.
     */
    public static int LAYOUT_ID = R.layout.activity_rules;
    public RulesFragment ruleFragment;

    @Override
    public void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Butterknife injection
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is declared in this activity's layout. Passing null for the uuid makes the
        // fragment keep rules for all devices.
        ruleFragment = (RulesFragment) getFragmentManager().findFragmentById(R.id.rules_fragment);
        ruleFragment.loadRules(null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.activity_rules, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.add:
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports only whether the group has a uuid.
     */
    public boolean onItemClick(GroupItem groupItem) {
        boolean isValid = groupItem.uuid != null;

        return isValid;
    }

}
