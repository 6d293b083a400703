/*
 * Draws an image view's normal content into an offscreen bitmap, then paints that bitmap on screen
 * through a shader as a rectangle with rounded corners. onSizeChanged builds the offscreen canvas,
 * rect and paint for each size, reusing bitmaps from a static map shared by every instance; onDraw
 * clears that canvas, draws into it and fills the rounded rect.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CardImageView extends AppCompatImageView {

    public static final int RADIUS = 2;

    public Canvas mCanvas;

    public RectF mRect;

    public Paint mPaint;

    /**
     * Keys are {width, height} arrays, which hash by identity, so lookups scan with Arrays.equals
     * rather than calling get.
     */
    public static Map<int[], Bitmap> mBitmaps;

    /**
     * Set once from the first context's density and shared: 2 dp, e.g. 6 px at density 3.
     */
    public static Float mRadius;

    public CardImageView(Context context) {
        super(context, null, 0);
        init(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        if (mBitmaps == null) {
            mBitmaps = new HashMap<>();
        }

        if (mRadius == null) {
            mRadius = RADIUS * context.getResources().getDisplayMetrics().density;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without the offscreen canvas from onSizeChanged, draw directly. Otherwise super draws
        // into the offscreen canvas, not the one passed in.
        if (mCanvas == null) {
            super.onDraw(canvas);
            return;
        }
        // Clearing stops pixels from an earlier frame or a copied cached bitmap showing through
        // transparent areas.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        super.onDraw(mCanvas);

        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Bitmap bitmap = null;

        int[] size = new int[]{w, h};
        Iterator<int[]> iterator = mBitmaps.keySet().iterator();
        while (iterator.hasNext()) {
            int[] key = iterator.next();
            if (Arrays.equals(size, key)) {
                try {
                    // A cached bitmap is copied as mutable ARGB_8888, so this view draws into its
                    // own instance.
                    bitmap = mBitmaps.get(key).copy(Bitmap.Config.ARGB_8888, true);
                } catch (OutOfMemoryError error) {
                    String errorMsg = "No enough memory on the smartphone to create bitmap";
                    Log.e(this, errorMsg);
                    Crashlytics.log(android.util.Log.ERROR, "CardImageView.errorMsg()", errorMsg);
                    Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_OUT_OF_MEMORY_ERROR"));
                    // With mCanvas null, onDraw falls back to plain drawing without rounded
                    // corners.
                    mCanvas = null;
                    return;
                }
                break;
            }
        }

        if (bitmap == null) {
            // createBitmap rejects zero sizes, so each side is at least 1; the first view of a
            // size draws into the very bitmap the map keeps.
            bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
            mBitmaps.put(size, bitmap);
        }

        mCanvas = new Canvas(bitmap);

        mRect = new RectF(0, 0, w, h);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }
}
