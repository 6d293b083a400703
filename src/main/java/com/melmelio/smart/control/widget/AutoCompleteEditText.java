/*
 * An auto-complete field that always shows its whole suggestion list instead of filtering by typed
 * text. Touch handling is gated by mIsTouchEnable, false until setTouchEnable(true); when enabled,
 * lifting a finger opens the drop-down shortly after. The Done key hides the keyboard and closes
 * the drop-down instead of running the default action.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import java.util.List;

public class AutoCompleteEditText extends AppCompatAutoCompleteTextView {

    public boolean mIsTouchEnable;

    public AutoCompleteEditText(Context context) {
        super(context);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        // Passes the appcompat auto-complete style attribute as the default for XML-inflated
        // views.
        super(context, attrs, R.attr.autoCompleteTextViewStyle);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Filtering is disabled so that all suggestions are always shown
    @Override
    public void performFiltering(CharSequence text, int keyCode) {
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets the drop-down open even when the text is empty.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsTouchEnable) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // showDropDown runs 200 ms later on the UI thread, after super.onTouchEvent below
                // has processed this event.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDropDown();
                    }
                }, 200);
            }

            return super.onTouchEvent(event);
        } else {
            // Returning false without calling super leaves the touch unconsumed, so it causes no
            // focus or cursor change.
            return false;
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // super is not called for Done, so no default editor action runs.
            inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
            dismissDropDown();
        } else {
            super.onEditorAction(actionCode);
        }
    }

    public void setSuggestions(List<String> textViewResourceId) {
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, textViewResourceId));
    }

    public void setTouchEnable(boolean enable) {
        mIsTouchEnable = enable;
    }
}
