/*
 * An ImageView that defers loading its image until it has a positive size. It remembers the last
 * resource id or URI and reloads it on every size change, so memory errors while decoding are
 * caught rather than crashing.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LargeImageView extends ImageView {
	public int mWidth;
	public int mHeight;
	public int mResId;
	public Uri mUri;

	public LargeImageView(final Context context) {
		super(context);
	}

	public LargeImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LargeImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mWidth = w;
		mHeight = h;

		setImage();
	}

	public void setImage() {
		if (mWidth > 0 && mHeight > 0) {
			try {
				// A non-zero resource id takes precedence over the URI; with neither set, the
				// image is cleared.
				if (mResId != 0) {
					super.setImageResource(mResId);
				} else if (mUri != null) {
					super.setImageURI(mUri);
				} else {
					super.setImageBitmap(null);
				}
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setImageResource(final int resId) {
		// The URI is cleared so the two sources never both apply.
		mResId = resId;
		mUri = null;

		setImage();
	}

	@Override
	public void setImageURI(final Uri uri) {
		mResId = 0;
		mUri = uri;

		setImage();
	}
}
