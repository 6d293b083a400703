/*
 * Checks that Nightlight and Program parse a stored schedule JSON and encode their description
 * back to the same text. stored wraps a description as the light's resource holds it. Each test
 * parses it with getInstanceFromJSON, checks a few fields, and then compares the string from
 * encodeDescriptionAsJSON with the input's string, so every key and value format must survive the
 * round trip.
 */
package com.melmelio.core.model.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melmelio.core.model.Sequence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleCodecTest
{
    /** What a light's schedule resource holds: the description the app wrote, under "d". */
    private static JSONObject stored(boolean enabled, JSONObject description) throws Exception
    {
        return new JSONObject().put("enabled", enabled).put("d", description);
    }

    @Test
    public void aNightlightReadFromTheLightIsWrittenBackUnchanged() throws Exception
    {
        // weekDays holds seven flags starting at index 0, so '0111110' leaves days 0 and 6 off.
        JSONObject description = new JSONObject("{'start':'20:15','stop':'07:05','stopOnOff':true,"
                + "'weekDays':'0111110','targetState':{'mode':'color','dimmingSetting':40,'rgbValue':[0,0,255]}}");

        Nightlight nightlight = Nightlight.getInstanceFromJSON(stored(true, description));

        assertTrue(nightlight.enabled);
        assertEquals(20, nightlight.startTime.hourOfDay);
        // '07:05' gives minute 5; encoding must write the leading zeros back for the string
        // comparison to pass.
        assertEquals(5, nightlight.endTime.minute);
        assertFalse(nightlight.daysOfWeek[0]);
        assertTrue(nightlight.daysOfWeek[1]);
        // The whole string is compared, so stopOnOff, the colour mode and the rgbValue array must
        // all be written back.
        assertEquals(description.toString(), nightlight.encodeDescriptionAsJSON().toString());
    }

    @Test
    public void aSequenceProgramKeepsItsSequenceAndDurations() throws Exception
    {
        JSONObject description = new JSONObject("{'start':'06:00','startOnOff':false,'weekDays':'1000001',"
                + "'targetState':{'mode':'sequence','dimmingSetting':80,'id':3,'colorDuration':5,'transitionDuration':2}}");

        // Stored with enabled false; startOnOff false is what turnOn reflects.
        Program program = Program.getInstanceFromJSON(stored(false, description));

        assertFalse(program.turnOn);
        assertEquals(Schedule.SCHEDULE_MODE_SEQUENCE, program.mode);
        // id 3 is read as a Sequence with preset 2, yet the encoded text must still carry id 3
        // along with both durations.
        assertEquals(2, ((Sequence) program.scene).preset);
        assertEquals(description.toString(), program.encodeDescriptionAsJSON().toString());
    }
}
