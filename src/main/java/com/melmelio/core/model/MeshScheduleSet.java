/*
 * Holds plug schedules keyed by an integer id and counts how many of them are enabled.
 */
package com.melmelio.core.model;

import com.melmelio.core.model.schedules.PlugSchedule;

import java.util.Collection;
import java.util.HashMap;

public class MeshScheduleSet {
    public HashMap<Integer, PlugSchedule> scheduleMap = new HashMap<>();

    /**
     * A full pass over the map each call; an empty map gives 0.
     */
    public int activeProgramCount() {
        int c = 0;
        Collection<PlugSchedule> schedules = scheduleMap.values();
        for (PlugSchedule s : schedules) {
            if (s.enabled) {
                c++;
            }
        }
        return c;
    }
    public void addSchedule(int id, PlugSchedule schedule) {
        // Adding under an id already in use replaces the earlier schedule.
        scheduleMap.put(id, schedule);
    }
}
