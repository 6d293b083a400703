/*
 * Lists Sequence objects as rows, each showing a horizontal left-to-right gradient built from the
 * sequence's colors. Row views are recycled through a ViewHolder kept in the view tag. Tapping the
 * gradient passes the sequence to the fragment, which is cast to OnSequenceClickListener.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.OnSequenceClickListener;

public class SequencesAdapter extends ArrayAdapter<Sequence> {

	public Fragment mFragment;
	public LayoutInflater mInflater;

	public SequencesAdapter(Context pContext, Fragment pFragment) {
		super(pContext, 0);

		mFragment = pFragment;

		mInflater = LayoutInflater.from(pContext);
	}

	class ViewHolder {
		public ImageView sequenceRectangle;
		public ImageView currentSequenceCursor;
	}

	@NonNull
	@Override
	public View getView(int pPosition, View pConvertView, @NonNull ViewGroup pParent) {
		ViewHolder viewHolder;

		// A new view is inflated only when none is offered for reuse; otherwise its holder is read
		// back from the tag.
		if (pConvertView == null) {
			pConvertView = mInflater.inflate(R.layout.list_item_sequence, pParent, false);
			viewHolder = new ViewHolder();
			viewHolder.sequenceRectangle = (ImageView) pConvertView.findViewById(R.id.sequence);
			pConvertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) pConvertView.getTag();
		}

		final Sequence sequence = getItem(pPosition);
		// A null item gives an empty color array, so its gradient has no colors.
		int n;
		if (sequence != null) {
			n = sequence.colors.size();
		} else {
			n = 0;
		}
		int[] colors = new int[n];

		for (int i = 0; i < n; i++) {
			colors[i] = sequence.colors.get(i);
		}
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		viewHolder.sequenceRectangle.setImageDrawable(gradient);

		// Without a fragment, no click listener is set on the row.
		if (mFragment != null) {
			viewHolder.sequenceRectangle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					((OnSequenceClickListener) mFragment).onSequenceClick(sequence);
				}
			});
		}

		return pConvertView;
	}
}
