/*
 * Builds an alert dialog inside music_lyt that lists local music from a DiscoFragment cursor
 * adapter. The list view can be looked up only once the dialog is shown. So create() keeps the
 * dialog and registers itself as the show listener, and onShow then binds the adapter, the empty
 * view and the click listener. setOnItemClickListener therefore has to be called before the dialog
 * is shown to have any effect.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmelio.smart.control.lights.DiscoFragment;

public class MusicDialog extends AlertDialog.Builder implements DialogInterface.OnShowListener {

	public MusicDialog(Activity context, DiscoFragment.MusicCursorAdapter adapter) {
		super(context);
		this.mAdapter = adapter;
        setTitle(R.string.local_music);
		LayoutInflater inflater = context.getLayoutInflater();
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.music_lyt, null);
		setView(view);
	}

	public AlertDialog mAlertDialog;
	public AdapterView.OnItemClickListener mOnClick;
	public ListView mListView;
	public DiscoFragment.MusicCursorAdapter mAdapter;

	@Override
	public AlertDialog create() {
		mAlertDialog = super.create();
		mAlertDialog.setOnShowListener(this);
		return mAlertDialog;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		mListView = (ListView) mAlertDialog.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mAlertDialog.findViewById(android.R.id.empty));
		mListView.setOnItemClickListener(mOnClick);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onClick) {
		this.mOnClick = onClick;
	}
}
