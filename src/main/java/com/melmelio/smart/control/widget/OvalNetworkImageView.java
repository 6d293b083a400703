/*
 * Crops a Volley NetworkImageView to an oval inscribed in the view. Drawing is redirected into an
 * offscreen bitmap and then painted through a bitmap shader limited to the oval. onDraw uses
 * objects that onSizeChanged creates, so a size must be set before the first draw.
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
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class OvalNetworkImageView extends NetworkImageView {

	public Canvas mCanvas;
	public RectF mOval;
	public Paint mPaint;

	public OvalNetworkImageView(Context context) {
		super(context);
	}

	public OvalNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public OvalNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** To draw in the view override onDraw function. */
	@Override
	public void onDraw(Canvas canvas) {
	    // Clearing with CLEAR mode resets every pixel to transparent, so the previous image does
	    // not remain where the new one is transparent.
	    mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    super.onDraw(mCanvas);
	    canvas.drawOval(mOval, mPaint);
	}

	@Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
    	super.onSizeChanged(w, h, oldW, oldH);

        // Each side is kept at 1 or more because a zero-sized bitmap cannot be created.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
	    mCanvas = new Canvas(bitmap);
	    mOval = new RectF(0, 0, w, h);

    	mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    // The shader samples the offscreen bitmap at matching coordinates, so the oval shows
	    // exactly the content under it.
	    mPaint.setShader(new BitmapShader (bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

}
