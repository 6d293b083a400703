/*
 * Callback through which a changed plug schedule is handed over.
 */
package com.melmelio.smart.control.plugs;

import com.melmelio.core.model.schedules.PlugSchedule;

public interface OnSchedulerChangeListener {
    public void onScheduleChange(PlugSchedule schedule);
}
