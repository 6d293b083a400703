/*
 * Round-trips schedules through Protocol's byte encoding: getDataForSchedule encodes a timer and a
 * program, getScheduleFromData decodes them, and the test compares their fields. The program test
 * then rewrites only the first byte and shows that the decoded class follows that byte, not the
 * rest of the payload.
 */
package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.Hour;

import org.junit.Test;

public class ProtocolTest
{
    @Test
    public void aTimerComesBackFromItsNineBytes()
    {
        // An enabled timer of 600 with no days set; remainingTime is expected to come back equal
        // to the timeout.
        byte[] data = Protocol.getDataForSchedule(new ScheduleTimer(true, 600, new boolean[7], false));

        // The cast throws ClassCastException if the decoder picks another schedule class from byte
        // 0.
        ScheduleTimer timer = (ScheduleTimer) Protocol.getScheduleFromData(data);
        assertTrue(timer.enabled);
        assertFalse(timer.turnOn);
        assertEquals(600, timer.timeout);
        assertEquals(600, timer.remainingTime);
    }

    @Test
    public void aProgramComesBackFromItsNineBytesAndItsIndexTellsItFromANightlight()
    {
        boolean[] days = {true, false, true, false, false, false, true};
        // Days 0, 2 and 6 on, start 07:45, white mode, scene 40 and brightness 60; every one of
        // these must survive the bytes.
        byte[] data = Protocol.getDataForSchedule(new Program(true, new Hour(7, 45), days, false, Schedule.SCHEDULE_MODE_WHITE, 40, 60));

        Program program = (Program) Protocol.getScheduleFromData(data);
        assertTrue(program.enabled);
        assertEquals(7, program.startTime.hourOfDay);
        assertEquals(45, program.startTime.minute);
        assertArrayEquals(days, program.daysOfWeek);
        assertFalse(program.turnOn);
        assertEquals(Schedule.SCHEDULE_MODE_WHITE, program.mode);
        assertEquals(40, program.scene);
        assertEquals(60, program.brightness);

        // Byte 0 is type (bits 0-2) and index (bits 3-7): 0x41 is type 1, index 8, a nightlight
        data[0] = 0x41;
        // The payload is the program's own and only byte 0 changed, yet the result is a
        // Nightlight.
        assertTrue(Protocol.getScheduleFromData(data) instanceof Nightlight);
    }
}
