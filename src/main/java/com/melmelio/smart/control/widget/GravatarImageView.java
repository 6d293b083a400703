/*
 * An oval network image view that shows the Gravatar profile photo for an email address at the
 * view's square size. As a TextWatcher it can be attached to an email field so the photo updates
 * after each edit. A click opens the Gravatar site. Loading needs both an address and a measured
 * size, so whichever of setEmailAddress and onSizeChanged comes last starts the request.
 */
package com.melmelio.smart.control.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.melmelio.smart.control.VolleyManager;
import com.melmelio.smart.control.util.GravatarUtils;

public class GravatarImageView extends OvalNetworkImageView implements TextWatcher, View.OnClickListener {
	public String mEmailAddress;
	public int mSize;
	public ImageLoader mImageLoader;

	public GravatarImageView(final Context context) {
		super(context);
		init(context);
	}

	public GravatarImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GravatarImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void afterTextChanged(final Editable s) {
		setEmailAddress(s.toString());
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	public void init(final Context context) {
		// In the layout editor the image loader is left null and no click handler is set.
		if (isInEditMode()) {
			return;
		}

		mImageLoader = VolleyManager.getInstance(context).getImageLoader();

		setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		// The view is its own click listener, so only clicks on itself open the browser; without a
		// browser, the failure is only printed.
		if (v == this) {
			final Uri uri = Uri.parse("http://www.gravatar.com/");
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			try {
				getContext().startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The smaller side is used so the requested photo fits the view's circle.
		mSize = Math.min(w, h);

		if (mEmailAddress != null) {
			setImageUrl(GravatarUtils.getProfilePhoto(mEmailAddress, mSize), mImageLoader);
		}
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	public void setEmailAddress(final String emailAddress) {
		mEmailAddress = emailAddress;

		// mSize stays 0 until layout; onSizeChanged then loads the stored address.
		if (mSize != 0) {
			setImageUrl(GravatarUtils.getProfilePhoto(mEmailAddress, mSize), mImageLoader);
		}
	}
}
