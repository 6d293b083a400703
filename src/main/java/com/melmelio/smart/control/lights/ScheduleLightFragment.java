/*
 * Lists five light schedules for a device in a fixed-slot RecyclerView: timer at 0, nightlight at
 * 1, dawn simulator at 2, presence simulator at 3 and program at 4. onViewCreated builds the list
 * and adapter, and onActivityCreated fills five null placeholders that later results replace by
 * index. Schedules are read from the first controller one key at a time. A 400 ms Timer posts
 * mReadRunnable to the main handler, and the runnable requests the first key whose mRead flag is
 * still false. onRead stores the result, sets the flag and restarts the polling. Tapping a row
 * opens an editing dialog whose result comes back through onScheduleChange or onTimerChange, while
 * a toggle writes the schedule to the device.
 */
package com.melmelio.smart.control.lights;

import app.feature.CommonHelper;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesLightAdapter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduleLightFragment extends DeviceControlFragment implements
        SchedulesLightAdapter.OnScheduleClickListener, ScheduleDialogFragment.OnScheduleChangeListener,
        TimerDialogFragment.OnTimerChangeListener {

  public static int LAYOUT_ID = R.layout.fragment_schedules;

  public RecyclerView mRecyclerView;
  public SchedulesLightAdapter mAdapter;
  public TextView mEmptyView;
  public Handler mHandler = new Handler();
  public Timer mTimer;
  /**
   * One flag per key, set when its onRead arrives; nothing here resets them. Together they decide
   * which key mReadRunnable asks for next, in a fixed order: timer, nightlight, dawn simulator,
   * presence simulator, program.
   */
  public boolean mReadTimer;
  public boolean mReadDawnSimulator;
  public boolean mReadNightlight;
  public boolean mReadProgram;
  public boolean mReadPresenceSimulator;
  /**
   * Each tick re-sends the first unfinished read, so a key whose reply is slow gets requested
   * again every 400 ms until onRead sets its flag. When all five flags are true, the next tick
   * cancels the timer. Reads only happen while mActivity is set.
   */
  public Runnable mReadRunnable = new Runnable() {
    @Override
    public void run() {
      if (mActivity != null) {
        DeviceController controller = getControllers().get(0);
        if (!mReadTimer) {
          controller.read("timer");
        } else if (!mReadNightlight) {
          controller.read("nightlight");
        } else if (!mReadDawnSimulator) {
          controller.read("dawn_simulator");
        } else if (!mReadPresenceSimulator) {
          controller.read("presence_simulator");
        } else if (!mReadProgram) {
          controller.read("program");
        } else {
          mTimer.cancel();
        }
      }
    }
  };

  @Override public void onMtuChanged(int mtu, int status) {

  }

  /**
   * A group gets a fixed "no schedules" message. A single device shows the list only if its first
   * controller reports schedule support, and otherwise shows the update message in place of the
   * list.
   */
  private void setEmptyViewVisibility() {
    if (getItem().isGroup()) {
      mRecyclerView.setVisibility(View.GONE);
      mEmptyView.setText(R.string.no_schedules_group);
      mEmptyView.setVisibility(View.VISIBLE);
    } else {
      if (getControllers().get(0).getDevice().isScheduleSupported()) {
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
      } else {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setText(R.string.schedules_update);
        mEmptyView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Relies on onViewCreated having already created mRecyclerView and mAdapter.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setEmptyViewVisibility();

    mRecyclerView.setAdapter(mAdapter);
    // The adapter is cleared first so the five placeholders added below are the only items,
    // keeping indexes 0 to 4 aligned with the schedule types.
    mAdapter.clear();
    DeviceController controller = getControllers().get(0);
    if (controller.isConnected()) {
      onConnected(controller);
    } else if (controller instanceof BluefiController) {
      // A Bluefi controller reachable only over Wi-Fi issues one read directly, without starting
      // the polling timer. Later keys are then requested from onRead, which restarts the timer
      // after each of the first four results.
      if (((BluefiController) controller).isWifiConnected()) {
        if (!mReadTimer) {
          controller.read("timer");
        } else if (!mReadNightlight) {
          controller.read("nightlight");
        } else if (!mReadDawnSimulator) {
          controller.read("dawn_simulator");
        } else if (!mReadPresenceSimulator) {
          controller.read("presence_simulator");
        } else if (!mReadProgram) {
          controller.read("program");
        }
      }
    } else {
      Log.e(ScheduleLightFragment.class.getName(), "controller not connected : " + controller);
    }

    // Color is supported only if every controller has the "color" property. fixedWhite takes the
    // value of the last controller whose fixed white temperature is not -1; for example, values
    // -1, A, -1 give A, and if all are -1 it stays -1.
    boolean colorSupported = true;
    int fixedWhite = -1;
    for (DeviceController deviceController : getControllers()) {
      if (!CommonHelper.controllerHasProperty(deviceController, "color")) {
        colorSupported = false;
      }

      if (deviceController.getDevice().getFixedWhiteTemperature() != -1) {
        fixedWhite = deviceController.getDevice().getFixedWhiteTemperature();
      }

    }
    mAdapter.setColorSupported(colorSupported);
    mAdapter.setFixedWhite(fixedWhite);
    // Five placeholders, one per slot, so that replace(index, ...) in onRead and the listeners has
    // an item to overwrite.
    mAdapter.add(null);
    mAdapter.add(null);
    mAdapter.add(null);
    mAdapter.add(null);
    mAdapter.add(null);

  }

  /**
   * Polling starts only for devices that support schedules. Any earlier timer is cancelled so two
   * timers never post reads at the same time. A delay of 0 means the first read request is posted
   * right away.
   */
  @Override public void onConnected(DeviceController controller) {
    if (controller.getDevice().isScheduleSupported()) {
      mHandler = new Handler();
      if (mTimer != null) {
        mTimer.cancel();
      }
      mTimer = new Timer();
      mTimer.schedule(new TimerTask() {
        @Override public void run() {
          mHandler.post(mReadRunnable);
        }
      }, 0, 400);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(LAYOUT_ID, container, false);
  }

  /**
   * Both timers are stopped so no read is posted to a fragment that is being destroyed.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (mTimer != null) {
      mTimer.cancel();
    }
    if (mAdapter != null) {
      mAdapter.cancelTimer();
    }
  }

  /**
   * values[0] is cast to the type that matches the key. A null result still sets the read flag but
   * keeps the placeholder, so that key is not asked for again.
   */
  @Override public void onRead(DeviceController controller, String key, Object... values) {
    switch (key) {
      case "timer":
        mReadTimer = true;
        ScheduleTimer schedule = (ScheduleTimer) values[0];
        if (schedule != null) {
          mAdapter.replace(0, schedule);
        }

        break;
      case "nightlight":
        mReadNightlight = true;
        Nightlight nightlight = (Nightlight) values[0];
        if (nightlight != null) {
          mAdapter.replace(1, nightlight);
        }
        break;
      case "dawn_simulator":
        mReadDawnSimulator = true;
        DawnSimulator dawnSimulator = (DawnSimulator) values[0];
        if (dawnSimulator != null) {
          mAdapter.replace(2, dawnSimulator);
        }
        break;
      case "presence_simulator":
        mReadPresenceSimulator = true;
        PresenceSimulator presenceSimulator = (PresenceSimulator) values[0];
        if (presenceSimulator != null) {
          mAdapter.replace(3, presenceSimulator);
        }
        break;
      case "program":
        mReadProgram = true;
        Program program = (Program) values[0];
        if (program != null) {
          mAdapter.replace(4, program);
        }
        break;
    }
    // After any of the first four results, polling restarts with delay 0, so the next key is
    // requested right away instead of waiting for the old timer's next tick. For example, after
    // "timer" arrives the restarted runnable sees mReadTimer true and asks for "nightlight".
    // "program" is excluded; the still-running timer finds all flags set on its next tick and
    // cancels itself.
    if (key.equals("timer")
        || key.equals("nightlight")
        || key.equals("dawn_simulator")
        || key.equals("presence_simulator")) {
      if (mTimer != null) {
        mTimer.cancel();
      }
      mTimer = new Timer();
      mTimer.schedule(new TimerTask() {
        @Override public void run() {
          mHandler.post(mReadRunnable);
        }
      }, 0, 400);
    }
  }

  /**
   * Handles a dialog edit by marking the schedule as having unsaved changes before putting it back
   * in its slot. Timers come back through onTimerChange instead, so ScheduleTimer has no branch
   * here.
   */
  @Override public void onScheduleChange(Schedule schedule) {
    schedule.setHasChangeToSave(true);
    if (schedule instanceof Nightlight) {
      mAdapter.replace(1, schedule);
    } else if (schedule instanceof DawnSimulator) {
      mAdapter.replace(2, schedule);
    } else if (schedule instanceof PresenceSimulator) {
      mAdapter.replace(3, schedule);
    } else if (schedule instanceof Program) {
      mAdapter.replace(4, schedule);
    }
  }

  /**
   * Each schedule type opens its dialog as a child fragment. The timer uses its own dialog, and
   * the other four share ScheduleDialogFragment with a type constant.
   */
  @Override public void onScheduleClick(Object schedule) {
    if (schedule instanceof ScheduleTimer) {
      TimerDialogFragment.instantiate((ScheduleTimer) schedule)
          .show(getChildFragmentManager(), null);
    } else if (schedule instanceof Nightlight) {
      ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.NIGHTLIGHT, (Nightlight) schedule)
          .show(getChildFragmentManager(), null);
    } else if (schedule instanceof DawnSimulator) {
      ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.DAWN_SIMULATOR, (DawnSimulator) schedule)
          .show(getChildFragmentManager(), null);
    } else if (schedule instanceof PresenceSimulator) {
      ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PRESENCE_SIMULATOR, (PresenceSimulator) schedule)
          .show(getChildFragmentManager(), null);
    } else if (schedule instanceof Program) {
      ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.PROGRAM, (Program) schedule)
        .show(getChildFragmentManager(), null);
    }
  }

  /**
   * Writes the toggled schedule to the first controller under the same key used to read it. Only
   * the timer slot is refreshed in the adapter here. An analytics event is logged only when the
   * schedule ends up enabled, not when it is switched off.
   */
  @Override public void onScheduleToggle(Object schedule) {
    DeviceController controller = getControllers().get(0);
    if (schedule instanceof ScheduleTimer) {
      controller.write("timer", schedule);
      mAdapter.replace(0, schedule);
      if (((ScheduleTimer) schedule).enabled) {
        Answers.getInstance().logCustom(new CustomEvent("LightSchedule").putCustomAttribute("Type", "Timer"));
      }
    } else if (schedule instanceof Nightlight) {
      controller.write("nightlight", schedule);
      if (((Nightlight) schedule).enabled) {
        Answers.getInstance().logCustom(new CustomEvent("LightSchedule").putCustomAttribute("Type", "Nightlight"));
      }
    } else if (schedule instanceof DawnSimulator) {
      controller.write("dawn_simulator", schedule);
      if (((DawnSimulator) schedule).enabled) {
        Answers.getInstance().logCustom(new CustomEvent("LightSchedule").putCustomAttribute("Type", "DawnSimulator"));
      }
    } else if (schedule instanceof PresenceSimulator) {
      controller.write("presence_simulator", schedule);
      if (((PresenceSimulator) schedule).enabled) {
        Answers.getInstance().logCustom(new CustomEvent("LightSchedule").putCustomAttribute("Type", "PresenceSimulator"));
      }
    } else if (schedule instanceof Program) {
      controller.write("program", schedule);
      if (((Program) schedule).enabled) {
        Answers.getInstance().logCustom(new CustomEvent("LightSchedule").putCustomAttribute("Type", "Program"));
      }
    }
  }

  @Override public void onTimerChange(ScheduleTimer timer) {
    mAdapter.replace(0, timer);
  }

  /**
   * A span count of 1 gives a single-column list. The adapter receives this fragment as its click
   * and toggle listener.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
    mEmptyView = (TextView) view.findViewById(R.id.empty_view);
      mRecyclerView.setHasFixedSize(true);
      mRecyclerView.setLayoutManager(
              new GridLayoutManager(getActivity(), 1));
    mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override public void onDraw(
              Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The divider drawable comes from the theme's listDivider attribute on every draw pass.
        // The attribute array is recycled straight away after reading it.
        TypedArray attrs = getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable mDivider = attrs.getDrawable(0);
        attrs.recycle();

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
          View child = parent.getChildAt(i);

          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                  child.getLayoutParams();

          // Each divider sits just under the child's bottom margin, spans the parent's width minus
          // its padding, and is as tall as the drawable's intrinsic height. If the theme has no
          // divider, nothing is drawn.
          int top = child.getBottom() + params.bottomMargin;
          int bottom = top + (mDivider != null ? mDivider.getIntrinsicHeight() : 0);

          if (mDivider != null) {
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
          }
        }
      }
    });
    mAdapter = new SchedulesLightAdapter(this);
  }
}
