/*
 * Starts the gateware, connects it to the L4H cloud with a session token and the app's account
 * type, and then opens the rules screen. The list must hold two rules, with "Hall light at night"
 * switched on. Tapping its switch must leave the first rule that loadRules returns for the sensor
 * inactive. The main looper is idled after each step so the gateware callbacks and the list
 * loading run before the next check.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RulesActivityTest {

    @Test
    public void theRulesOfTheCloudAreListedAndASwitchTurnsOneOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRun.startGateware();
        GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        // Both outcomes are ignored; the connection shows up only through the rules the screen
        // lists afterwards.
        manager.handleL4HCloudConnectAction("r:session", app.getString(R.string.cloud_account_type), new GWListener() {
            public void onSuccess(JSONObject json) { }
            public void onError(int code, String message) { }
        });
        shadowOf(Looper.getMainLooper()).idle();

        RulesActivity screen = Robolectric.buildActivity(RulesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.items_list);
        // A RecyclerView creates no child rows until it is measured and laid out, so a 1080×2000
        // pass is forced before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = null;
        // The row is picked by its description, so the check does not depend on the order of the
        // two rules.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Hall light at night".equals(((TextView) list.getChildAt(i).findViewById(R.id.rule_description_text_view)).getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        assertTrue(((android.widget.Checkable) row.findViewById(R.id.rule_switch)).isChecked());

        row.findViewById(R.id.rule_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The flag starts true, so assertFalse passes only if the callback ran and read active as
        // false.
        final boolean[] active = {true};
        // The query names the sensor device and language; the first entry of array_response is
        // read as the rule that was switched.
        manager.loadRules("deviceID=L4HSensor_5CCF7F0A0B0E,lang=en", new GWListener() {
            public void onSuccess(JSONObject json) { active[0] = json.optJSONArray("array_response").optJSONObject(0).optBoolean("active"); }
            public void onError(int code, String message) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(active[0]);
    }
}
