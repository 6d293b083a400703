/*
 * A two-band color and color-temperature picker view: the upper part of the padded area (RATIO of
 * its height) is a hue/saturation field and the lower part is a temperature strip running from
 * warm on the left to cool on the right. A touch is clamped into the area and steered away from
 * disabled bands. It then updates either the color or the temperature and resets the other to its
 * invalid value, tints the thumb bitmap with the result and notifies the listener. onSizeChanged
 * lays out the bands, rebuilds the gradients in pixel coordinates and re-derives the thumb
 * position from whichever value is stored, so values set before layout still land correctly.
 */
package com.melmelio.smart.control.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.melmelio.smart.control.R;

public class ColorTemperaturePicker extends View {
	/**
	 * Callbacks for a touch gesture and for value changes; fromUser is true for touch input and
	 * false for the setColor and setTemperature calls.
	 */
	public interface OnColorTemperatureChangeListener {
		public void onStartTrackingTouch(ColorTemperaturePicker view);

		public void onStopTrackingTouch(ColorTemperaturePicker view);

		public void onColorChanged(ColorTemperaturePicker view, int color, boolean fromUser);

		public void onTemperatureChanged(ColorTemperaturePicker view, int temperature, boolean fromUser);
	}

	public static final float RATIO = 0.8F;
	public static final int INVALID_COLOR = 0;
	public static final int INVALID_TEMPERATURE = -1;

	public static final int[] COLORS_HUE = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
			Color.RED };
	public static final int[] COLORS_SATURATION = { 0xFFFFFF, Color.WHITE };
	public static final int[] COLORS_TEMPERATURE = { 0xFFFFCC33, Color.WHITE, 0xFFCCFFFF };
	public static final int COLOR_DISABLED = 0xAA000000;

	public Bitmap mThumb;

	public OnColorTemperatureChangeListener mListener;

	/**
	 * Only one of mColor and mTemperature is valid at a time, because each setter and touch path
	 * resets the other to its INVALID_ value.
	 */
	public int mColor = INVALID_COLOR;
	public int mTemperature = INVALID_TEMPERATURE;
	public boolean mTracking = false;
	public boolean mColorEnabled = true;
	public boolean mTemperatureEnabled = true;
	/**
	 * When this is not INVALID_TEMPERATURE, the temperature band is drawn in this single color and
	 * every temperature it reports is this value.
	 */
	public int mTemperatureFixed = INVALID_TEMPERATURE;

	public final PointF mPoint = new PointF();
	public final RectF mRect = new RectF();
	public final RectF mRectColor = new RectF();
	public final RectF mRectTemperature = new RectF();

	public final Paint mPaintHue = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint mPaintSaturation = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint mPaintTemperature = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint mPaintFixed = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint mPaintDisabled = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint mPaintThumb = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final Matrix mMatrixThumb = new Matrix();
	public boolean mHideThumb = false;

	public ColorTemperaturePicker(final Context context) {
		super(context);
		init(context);
	}

	public ColorTemperaturePicker(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorTemperaturePicker(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private boolean contains(final RectF rect, final float x, final float y) {
		// Also rejects inverted rectangles, so a band with no extent never matches.
		return rect.left <= rect.right && rect.top <= rect.bottom && x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
	}

	/**
	 * Maps 0..100 onto the three COLORS_TEMPERATURE stops through ratio = (100 - temperature) /
	 * 100. For example, 50 gives ratio 0.5, the end of the first segment, so the result is WHITE;
	 * 25 gives 0.75, halfway between WHITE and the last stop. Values outside 0..100, including
	 * INVALID_TEMPERATURE, match no segment and return INVALID_COLOR.
	 */
	public static int getColor(final int temperature) {
		int result = INVALID_COLOR;

		final float ratio = (100 - temperature) / 100F;
		for (int i = 0; i < COLORS_TEMPERATURE.length - 1; i++) {
			final float ratioBegin = i / (COLORS_TEMPERATURE.length - 1F);
			final float ratioEnd = (i + 1F) / (COLORS_TEMPERATURE.length - 1F);

			if (ratio >= ratioBegin && ratio <= ratioEnd) {
				final float ratioColor = (ratio - ratioBegin) / (ratioEnd - ratioBegin);
				result = (Integer) (new ArgbEvaluator()).evaluate(ratioColor, COLORS_TEMPERATURE[i], COLORS_TEMPERATURE[i + 1]);
				break;
			}
		}

		return result;
	}

	private void startTrackingTouch() {
		mTracking = true;
		if (mListener != null) {
			mListener.onStartTrackingTouch(this);
		}
	}

	private void stopTrackingTouch() {
		mTracking = false;
		if (mListener != null) {
			mListener.onStopTrackingTouch(this);
		}
	}

	private void trackTouchEvent(final MotionEvent event) {
		mPoint.set(event.getX(), event.getY());

		// Clamps the touch into the padded area so dragging outside still tracks the nearest edge.
		mPoint.x = Math.max(mPoint.x, mRect.left);
		mPoint.x = Math.min(mPoint.x, mRect.right);
		mPoint.y = Math.max(mPoint.y, mRect.top);
		mPoint.y = Math.min(mPoint.y, mRect.bottom);

		// A disabled band pushes the point into the other band. If both are disabled, the point
		// ends on their shared edge and neither branch below runs.
		if (!mColorEnabled) {
			mPoint.y = Math.max(mPoint.y, mRectTemperature.top);
		}

		if (!mTemperatureEnabled) {
			mPoint.y = Math.min(mPoint.y, mRectColor.bottom);
		}

		// The color band is tested first, so a point exactly on the shared edge counts as color
		// when color is enabled.
		if (contains(mRectColor, mPoint.x, mPoint.y) && mColorEnabled) {
			mTemperature = INVALID_TEMPERATURE;
			mColor = getColor(mPoint);
			// MULTIPLY tints the thumb bitmap toward the chosen color.
			mPaintThumb.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));

			if (mListener != null) {
				mListener.onColorChanged(this, mColor, true);
			}
		} else if (contains(mRectTemperature, mPoint.x, mPoint.y) && mTemperatureEnabled) {
			mColor = INVALID_COLOR;
			mTemperature = mTemperatureFixed == INVALID_TEMPERATURE ? getTemperature(mPoint) : mTemperatureFixed;
			mPaintThumb.setColorFilter(new PorterDuffColorFilter(getColor(mTemperature), PorterDuff.Mode.MULTIPLY));

			if (mListener != null) {
				mListener.onTemperatureChanged(this, mTemperature, true);
			}
		}

		invalidate();
	}

	public void addThumb() {
		if (mHideThumb) {
			mHideThumb = false;
			
			invalidate();
		}
	}
	
	public int getColor() {
		return mColor;
	}

	/**
	 * Inverts the gradients drawn in onDraw: x sets hue over 0..360 and y sets saturation from 1
	 * at the top to 0 at the bottom, with value fixed at 1. A point at mid-width on the top edge
	 * gives hue 180, saturation 1, which is cyan.
	 */
	public int getColor(final PointF point) {
		final float[] hsv = new float[3];
		hsv[0] = 360 * (point.x - mRectColor.left) / mRectColor.width();
		hsv[1] = 1 - (point.y - mRectColor.top) / mRectColor.height();
		hsv[2] = 1;

		return Color.HSVToColor(hsv);
	}

	public int getTemperature() {
		return mTemperature;
	}

	public int getTemperature(final PointF point) {
		// Gives 100 at the left edge and 0 at the right, truncated; a quarter of the way across
		// gives 75.
		return (int) (100 - 100 * (point.x - mRectTemperature.left) / mRectTemperature.width());
	}

	public void init(final Context context) {
		final Resources resources = context.getResources();
		mThumb = BitmapFactory.decodeResource(resources, R.drawable.thumb);

		mPaintDisabled.setColor(COLOR_DISABLED);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		// The saturation layer fades from transparent white (alpha 0) at the top to opaque white
		// at the bottom over the hue layer.
		canvas.drawRect(0, 0, width, mRectColor.bottom, mPaintHue);
		canvas.drawRect(0, 0, width, mRectColor.bottom, mPaintSaturation);

		if (mTemperatureFixed == INVALID_TEMPERATURE) {
			canvas.drawRect(0, mRectTemperature.top, width, height, mPaintTemperature);
		} else {
			canvas.drawRect(0, mRectTemperature.top, width, height, mPaintFixed);
		}

		// The disabled overlay is drawn after the bands so it dims them.
		if (!mColorEnabled) {
			canvas.drawRect(0, 0, width, mRectColor.bottom, mPaintDisabled);
		}

		if (!mTemperatureEnabled) {
			canvas.drawRect(0, mRectTemperature.top, width, height, mPaintDisabled);
		}

		mMatrixThumb.reset();
		// Places the thumb so that its bottom-center sits on the point.
		mMatrixThumb.setTranslate(mPoint.x - mThumb.getWidth() / 2, mPoint.y - mThumb.getHeight());

		// Near the top edge the thumb is flipped about the point so it hangs below instead of
		// being clipped.
		if (mPoint.y < mRect.top + mThumb.getHeight()) {
			mMatrixThumb.postRotate(180, mPoint.x, mPoint.y);
		}

		if (!mHideThumb) {
			canvas.drawBitmap(mThumb, mMatrixThumb, mPaintThumb);
		}
	}

	@Override
	public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		mRect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);
		// For a 200 px tall area with no padding, the color band spans 0..160 and the temperature
		// band 160..200.
		mRectColor.set(mRect.left, mRect.top, mRect.right, mRect.top + mRect.height() * RATIO);
		mRectTemperature.set(mRect.left, mRect.top + mRect.height() * RATIO, mRect.right, mRect.bottom);

		mPaintHue.setShader(new LinearGradient(mRectColor.left, 0, mRectColor.right, 0, COLORS_HUE, null, Shader.TileMode.CLAMP));
		mPaintSaturation.setShader(new LinearGradient(0, mRectColor.top, 0, mRectColor.bottom, COLORS_SATURATION, null, Shader.TileMode.CLAMP));
		mPaintTemperature.setShader(new LinearGradient(mRectTemperature.left, 0, mRectTemperature.right, 0, COLORS_TEMPERATURE, null,
				Shader.TileMode.CLAMP));

		// INVALID_COLOR is 0, so a fully transparent black color cannot be stored as a selection
		// and falls through to the later branches.
		if (mColor != INVALID_COLOR) {
			final float[] hsv = new float[3];
			Color.colorToHSV(mColor, hsv);

			mPoint.x = mRectColor.left + mRectColor.width() * hsv[0] / 360F;
			mPoint.y = mRectColor.top + mRectColor.height() * (1F - hsv[1]);
		} else if (mTemperature != INVALID_TEMPERATURE) {
			mPoint.x = mRectTemperature.left + mRectTemperature.width() * (100 - mTemperature) / 100F;
			mPoint.y = mRectTemperature.centerY();
		} else {
			mPoint.x = mRect.centerX();
			mPoint.y = mRect.centerY();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		// The first DOWN or MOVE starts the gesture. The parent is then told not to intercept, so
		// scrolling containers do not take the drag.
		case MotionEvent.ACTION_MOVE: {
			if (mTracking) {
				trackTouchEvent(event);
			} else {
				setPressed(true);
				startTrackingTouch();
				trackTouchEvent(event);

				final ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
		}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (mTracking) {
				final ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(false);
				}

				// The UP or CANCEL position is tracked one last time, so the final value is
				// reported before onStopTrackingTouch.
				trackTouchEvent(event);
				stopTrackingTouch();

				setPressed(false);
			}
		}
			break;
		}

		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	public void removeThumb() {
		// WHITE has saturation 0, so the point moves to the left end of the color band's bottom
		// edge; the listener is still notified. Touches do not clear mHideThumb; only addThumb,
		// setColor or setTemperature do.
		setColor(Color.WHITE);
		
		mHideThumb = true;
		
		invalidate();
	}
	
	public void setColor(final int color) {
		mHideThumb = false;
		mTemperature = INVALID_TEMPERATURE;
		mColor = color;
		mPaintThumb.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));

		if (mListener != null) {
			mListener.onColorChanged(this, mColor, false);
		}

		// If the view has not been laid out yet, the rectangles are empty and this position is
		// recomputed in onSizeChanged.
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		mPoint.x = mRectColor.left + mRectColor.width() * hsv[0] / 360F;
		mPoint.y = mRectColor.top + mRectColor.height() * (1F - hsv[1]);

		invalidate();
	}

	public void setColorEnabled(final boolean colorEnabled) {
		mColorEnabled = colorEnabled;

		invalidate();
	}

	public void setOnColorTemperatureChangeListener(final OnColorTemperatureChangeListener listener) {
		mListener = listener;
	}

	public void setTemperature(final int temperature) {
		mHideThumb = false;
		mColor = INVALID_COLOR;

		// A fixed temperature overrides the argument, and that is also the value passed to the
		// listener.
		mTemperature = mTemperatureFixed == INVALID_TEMPERATURE ? temperature : mTemperatureFixed;
		mPaintThumb.setColorFilter(new PorterDuffColorFilter(getColor(mTemperature), PorterDuff.Mode.MULTIPLY));

		if (mListener != null) {
			mListener.onTemperatureChanged(this, mTemperature, false);
		}

		mPoint.x = mRectTemperature.left + mRectTemperature.width() * (100 - mTemperature) / 100F;
		mPoint.y = mRectTemperature.centerY();

		invalidate();
	}

	public void setTemperatureEnabled(boolean temperatureEnabled, int temperatureFixed) {
		mTemperatureEnabled = temperatureEnabled;
		mTemperatureFixed = temperatureFixed;
		// With INVALID_TEMPERATURE this sets the paint to INVALID_COLOR, but onDraw uses
		// mPaintFixed only when a fixed value is set.
		mPaintFixed.setColor(getColor(mTemperatureFixed));

		invalidate();
	}
	
}
