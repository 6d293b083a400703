/*
 * A base activity that wires up an optional toolbar whose navigation button acts as back, and
 * gives subclasses a DatabaseHelper and the DeviceScanner. It swaps the status bar colour while a
 * support action mode is shown, and restores it afterwards. It opens ChangePhotoDialogFragment
 * once storage read permission is in place. Subclasses provide setContentView(), which onCreate
 * calls before looking up the toolbar.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;

import java.util.Arrays;

public abstract class ToolbarActivity extends NotifierActivity {

	public static final int REQUEST_PERMISSION_STORAGE = 1;

	public DatabaseHelper mHelper;

	public DeviceScanner mDeviceScanner;

	public Toolbar mToolbar;

	public ActionMode mActionMode;

	public int mStatusBarColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, since the toolbar lives in the layout the subclass sets.
		// A layout without R.id.toolbar leaves mToolbar null.
		setContentView();
		mToolbar = findViewById(R.id.toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
		}
		if (mToolbar != null) {
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		mHelper = DatabaseHelper.getInstance(getApplicationContext());

		mDeviceScanner = DeviceScanner.getInstance();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHelper.close();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A grant recorded in onRequestPermissionsResult is acted on here, so the dialog is shown
		// on the next resume rather than inside the callback.
		if (showChangePhotoDialog) {
			showChangePhotoDialog = false;
			new ChangePhotoDialogFragment().show(getSupportFragmentManager(), null);
		}
	}

	@Override
	public void onSupportActionModeFinished(@NonNull ActionMode mode) {
		if (mActionMode != null) {
			mActionMode = null;
			Window window = getWindow();
			// Restores the colour saved when the action mode started, then clears the saved value.
			WindowCompat.setStatusBarColor(window, mStatusBarColor);
			mStatusBarColor = 0;
		}
	}

	@Override
	public void onSupportActionModeStarted(@NonNull ActionMode mode) {
		// Only the first action mode is tracked. A second start while one is active keeps the
		// colour saved first.
		if (mActionMode == null) {
			mActionMode = mode;
			Window window = getWindow();
			mStatusBarColor = WindowCompat.getStatusBarColor(window);
			int color = ResourcesCompat.getColor(getResources(), R.color.action_mode_dark, null);
			WindowCompat.setStatusBarColor(window, color);
		}
	}

	public abstract void setContentView();

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public ActionMode getActionMode() {
		return mActionMode;
	}

	public int getStatusBarColor() {
		return mStatusBarColor;
	}

	public boolean showChangePhotoDialog = false;


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSION_STORAGE: {
				// new int[1] is {0}, which equals PERMISSION_GRANTED. The flag is set only when
				// there is exactly one result and it was granted.
				if (Arrays.equals(grantResults, new int[1])) { // PERMISSION_GRANTED
					showChangePhotoDialog = true;
				}
			}
		}
	}

	/**
	 * On API 23 and later, storage read permission is requested first if missing, and the dialog
	 * follows through onResume. Older versions, or an existing grant, show it at once.
	 */
	public void askChangePhotoDialog() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
			} else {
				new ChangePhotoDialogFragment().show(getSupportFragmentManager(), null);
			}
		} else {
			new ChangePhotoDialogFragment().show(getSupportFragmentManager(), null);
		}
	}
}
