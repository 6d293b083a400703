/*
 * Connects the schedule dialog's layout to the fields of a ScheduleDialogFragment, following the
 * Butterknife Unbinder contract. The constructor looks up every required view by id in the given
 * source view, casts it to the field's type and assigns it directly on the target. Later, unbind()
 * clears the same fields and detaches the target. The two calls must pair up: one construction,
 * then at most one unbind.
 */
package com.melmelio.smart.control.lights;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;

public class ScheduleDialogFragment_ViewBinding implements Unbinder {

  /**
   * Holds the fragment between construction and unbind(); unbind() treats null as "already
   * cleared".
   */
  public ScheduleDialogFragment target;

  /**
   * Runs on the UI thread because it reads the view hierarchy. Each findRequiredViewAsType call
   * searches source for the id and casts the result to the given class. It fails, using the quoted
   * field description in its message, when the id is missing or the view has another type, so
   * every id below must exist in the layout that was inflated.
   */
  @UiThread
  public ScheduleDialogFragment_ViewBinding(ScheduleDialogFragment target, View source) {
    this.target = target;

    target.mEnable = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'mEnable'",
        SwitchCompat.class);
    target.mLayoutStartTime = Utils.findRequiredViewAsType(source, R.id.layout_start_time, "field 'mLayoutStartTime'",
        RelativeLayout.class);
    target.mTextStartTime = Utils.findRequiredViewAsType(source, R.id.text_start_time, "field 'mTextStartTime'",
        TextView.class);
    target.mStartTime = Utils
        .findRequiredViewAsType(source, R.id.start_time, "field 'mStartTime'", TextView.class);
    target.mLayoutEndTime = Utils.findRequiredViewAsType(source, R.id.layout_end_time, "field 'mLayoutEndTime'",
        RelativeLayout.class);
    target.mTextEndTime = Utils.findRequiredViewAsType(source, R.id.text_end_time, "field 'mTextEndTime'",
        TextView.class);
    target.mEndTime = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTime'", TextView.class);
    target.mLayoutDawnDuration = Utils.findRequiredViewAsType(source, R.id.layout_dawn_duration,
        "field 'mLayoutDawnDuration'", LinearLayout.class);
    target.mTextDawn = Utils
        .findRequiredViewAsType(source, R.id.text_dawn, "field 'mTextDawn'", TextView.class);
    target.mDawnDuration = Utils.findRequiredViewAsType(source, R.id.dawn_duration, "field 'mDawnDuration'",
        SeekBar.class);
    target.mLayoutScheduler = Utils.findRequiredViewAsType(source, R.id.layout_scheduler, "field 'mLayoutScheduler'",
        RelativeLayout.class);
    // The scheduler is a custom view class, so the layout must declare a
    // PresenceSimulatorScheduler at this id, not a plain view.
    target.mScheduler = Utils.findRequiredViewAsType(source, R.id.scheduler, "field 'mScheduler'",
        PresenceSimulatorScheduler.class);

    target.mLayoutRandomScheduler = Utils.findRequiredViewAsType(source, R.id.layout_random_scheduler, "field 'mLayoutRandomScheduler'",
            RelativeLayout.class);
    target.mRandomScheduler = Utils.findRequiredViewAsType(source, R.id.random_schedule_switch, "field 'mRandomScheduler'",
            SwitchCompat.class);

    target.mLayoutOnOff = Utils.findRequiredViewAsType(source, R.id.layout_turn_on_off, "field 'mLayoutOnOff'",
        RelativeLayout.class);
    target.mOnOff = Utils.findRequiredViewAsType(source, R.id.turn_on_off, "field 'mOnOff'", SwitchCompat.class);
    // The seven day labels map in order: day_1 is Monday and day_7 is Sunday. Code reading these
    // fields depends on that order.
    target.mondayTextView = Utils.findRequiredViewAsType(source, R.id.day_1, "field 'mondayTextView'", TextView.class);
    target.tuesdayTextView = Utils.findRequiredViewAsType(source, R.id.day_2, "field 'tuesdayTextView'", TextView.class);
    target.wednesdayTextView = Utils.findRequiredViewAsType(source, R.id.day_3, "field 'wednesdayTextView'", TextView.class);
    target.thursdayTextView = Utils.findRequiredViewAsType(source, R.id.day_4, "field 'thursdayTextView'", TextView.class);
    target.fridayTextView = Utils.findRequiredViewAsType(source, R.id.day_5, "field 'fridayTextView'", TextView.class);
    target.saturdayTextView = Utils.findRequiredViewAsType(source, R.id.day_6, "field 'saturdayTextView'", TextView.class);
    target.sundayTextView = Utils.findRequiredViewAsType(source, R.id.day_7, "field 'sundayTextView'", TextView.class);
    target.mLayoutScene = Utils.findRequiredViewAsType(source, R.id.layout_scene, "field 'mLayoutScene'",
        LinearLayout.class);
    target.mColor = Utils.findRequiredViewAsType(source, R.id.color, "field 'mColor'", CardImageView.class);
    target.mSequence = Utils.findRequiredViewAsType(source, R.id.sequence, "field 'mSequence'", ImageView.class);
    target.mBrightness = Utils.findRequiredViewAsType(source, R.id.brightness, "field 'mBrightness'",
        SeekBar.class);
  }

  /**
   * Marked CallSuper so that any subclass that adds bindings still clears these ones.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and the field is cleared before the views are released, so a
    // second call reaches the null check and throws instead of running twice.
    ScheduleDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so the fragment no longer holds views
    // from a layout that has been torn down. A field added to the constructor needs a matching
    // line here.
    target.mEnable = null;
    target.mLayoutStartTime = null;
    target.mTextStartTime = null;
    target.mStartTime = null;
    target.mLayoutEndTime = null;
    target.mTextEndTime = null;
    target.mEndTime = null;
    target.mLayoutDawnDuration = null;
    target.mTextDawn = null;
    target.mDawnDuration = null;
    target.mLayoutScheduler = null;
    target.mScheduler = null;
    target.mLayoutRandomScheduler = null;
    target.mRandomScheduler = null;
    target.mLayoutOnOff = null;
    target.mOnOff = null;
    target.mondayTextView = null;
    target.tuesdayTextView = null;
    target.wednesdayTextView = null;
    target.thursdayTextView = null;
    target.fridayTextView = null;
    target.saturdayTextView = null;
    target.sundayTextView = null;
    target.mLayoutScene = null;
    target.mColor = null;
    target.mSequence = null;
    target.mBrightness = null;
  }
}
