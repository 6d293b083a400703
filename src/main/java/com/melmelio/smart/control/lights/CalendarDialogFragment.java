/*
 * Shows a CalendarFragment full screen inside a dialog, under a toolbar whose back arrow closes
 * the dialog. instantiate() creates the child fragment, and onCreate adds it to the child fragment
 * manager only on first creation. A schedule adapter can be passed through to the child with
 * setMeshScheduleAdapter.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.plugs.CalendarFragment;

public class CalendarDialogFragment extends DialogFragment {

    /**
     * Layout inflated by onCreateView; it must contain the toolbar and the calendarFragmentHolder
     * container.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_calendar;
    public CalendarFragment calendarFragment;
    public Toolbar mToolbar;

    /**
     * The fragment should be built here, because this is where calendarFragment is set; a plain
     * constructor leaves it null, and onCreate would add null.
     */
    public static CalendarDialogFragment instantiate() {
        Bundle args = new Bundle();
        CalendarDialogFragment fragment = new CalendarDialogFragment();

        fragment.calendarFragment = CalendarFragment.instantiate();

        fragment.setArguments(args);

        return fragment;
    }


    public CalendarFragment getCalendarFragment() {
        return calendarFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mToolbar is found in onViewCreated, which runs before onActivityCreated.
        mToolbar.setTitle(R.string.calendar);
        mToolbar.inflateMenu(R.menu.dialog_fragment_calendar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No dialog title is drawn, so the toolbar acts as the only header.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);


        if (savedInstanceState == null) {
            // When state is restored, the child fragment manager brings back the calendar itself,
            // so adding it again would make a second copy.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.calendarFragmentHolder, calendarFragment)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (dialog.getWindow() != null) {
                // Done in onStart, after super, so that the full-screen size and animation apply
                // to the dialog window being shown.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
    }

    /**
     * Passes the adapter straight to the child calendar created in instantiate().
     */
    public void setMeshScheduleAdapter(SchedulesPlugMeshAdapter a) {
        calendarFragment.setAdapter(a);
    }

    /**
     * Callback that receives a changed Schedule.
     */
    interface OnScheduleChangeListener {
        void onScheduleChange(Schedule schedule);
    }
}
