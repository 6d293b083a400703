/*
 * A full-width progress dialog that shows a message and, optionally, a tap-to-cancel hint. Text
 * given to the constructor is applied only in onCreate. setMessage writes straight to the text
 * view, so it works only after onCreate has run. Every touch dispatched to the dialog is checked
 * against the window bounds, and a touch inside those bounds cancels and closes the dialog.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class ConnexionDialog extends Dialog {
    
    public static int LAYOUT_ID = R.layout.dialog_connexion_progress;
    
    public String popMessage;
    public TextView popupMessageTextView;
    public TextView tapToCancelTextView;
    /**
     * Only decides whether the tap-to-cancel hint is shown. The touch handling below does not read
     * it.
     */
    public boolean cancelOnTouchOutside;

    public ConnexionDialog(@NonNull Context context) {
        super(context);
    }

    public ConnexionDialog(@NonNull Context context, String popMessage, boolean cancelOnTouchOutside) {
        super(context);
        this.popMessage = popMessage;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        // The decor view's hit rectangle is compared with the event's coordinates. A match calls
        // cancel, which fires any cancel listener, and then dismiss. The event is still passed to
        // the default dispatch afterwards.
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            this.cancel();
            this.dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_ID);
        popupMessageTextView = (TextView) findViewById(R.id.pop_message);
        popupMessageTextView.setText(popMessage);
        tapToCancelTextView = (TextView) findViewById(R.id.tap_to_cancel_message);
        // When outside taps are not meant to cancel, the hint is removed from layout rather than
        // only hidden.
        if (!cancelOnTouchOutside) {
            tapToCancelTextView.setVisibility(View.GONE);
        }
        // The width is set after setContentView so that the dialog window fills the screen
        // horizontally instead of wrapping its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * Before onCreate, popupMessageTextView is null and this throws. The popMessage field is not
     * updated, so a later onCreate shows the constructor's text again.
     */
    public void setMessage(String popMessage) {
        popupMessageTextView.setText(popMessage);
    }
    
}
