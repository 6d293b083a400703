/*
 * Applies a color state list to a seek bar's progress track and thumb. From API 21 it uses the
 * platform tint methods. Below that it falls back to a color filter that uses only the list's
 * default color, so state-specific colors such as pressed or disabled are not shown.
 */
package com.melmelio.smart.control;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.AbsSeekBar;

public class AbsSeekBarCompat {

    public static void setProgressTintList(AbsSeekBar seekBar, ColorStateList list) {
        if (Build.VERSION.SDK_INT >= 21) {
            seekBar.setProgressTintList(list);
        } else {
            Drawable progressDrawable = seekBar.getProgressDrawable();
            if (progressDrawable instanceof LayerDrawable) {
                // Only the progress layer is filtered, so the background track keeps its color. If
                // no layer has this id, the whole progress drawable is filtered.
                Drawable drawable = ((LayerDrawable) progressDrawable).findDrawableByLayerId(android.R.id.progress);
                if (drawable != null) {
                    progressDrawable = drawable;
                }
            }
            // SRC_IN paints the color only where the drawable is already opaque, so the shape is
            // kept and its colors are replaced.
            progressDrawable.setColorFilter(list.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setThumbTintList(AbsSeekBar seekBar, ColorStateList list) {
        if (Build.VERSION.SDK_INT >= 21) {
            seekBar.setThumbTintList(list);
        } else {
            seekBar.getThumb().setColorFilter(list.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
    }

}
