/*
 * Configures one widget instance. It reads the widget id from the launching intent and loads that
 * widget's saved title and device uuid set. It lists devices from the local database, leaving out
 * switches, legacy bridge devices and sensors, with the saved ones checked. On save it checks that
 * the name is not empty, writes the title and the checked uuids to preferences, broadcasts an
 * update to AppWidget, and returns RESULT_OK with the id. The screen reuses the group-settings
 * layout and menu, hiding the devices header and the delete item.
 */
package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.adapters.DevicesByRoomAdapter;
import com.melmelio.smart.control.widget.AutoCompleteEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetActivity extends ToolbarActivity implements TextWatcher {

  /**
   * AppWidget reads and deletes entries in this same preferences file.
   */
  public static final String PREFS_NAME = AppWidgetActivity.class.getName();
  /**
   * Format patterns filled in with the widget id; for id 42 they give "42_title" and "42_devices".
   */
  public static final String KEY_APPWIDGET_TITLE = "%d_title";
  public static final String KEY_APPWIDGET_DEVICES = "%d_devices";

  public DevicesByRoomAdapter mAdapter;

  public int mAppWidgetId;

  public TextInputLayout mDisplayName;
  public LinearLayout mLinearLayout;

  @Override
  public void afterTextChanged(Editable pS) {
    // Any "name required" error shown by save is cleared as soon as the user edits the name.
    mDisplayName.setErrorEnabled(false);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onCreate(Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);

    mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View pView) {
        finish();
      }
    });

    // get AppWidgetId
    Intent intent = getIntent();
    // A missing id falls back to 0.
    mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

    // get preferences
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    // get widget name from preferences
    String appWidgetTitle =
        prefs.getString(String.format(Locale.getDefault(), KEY_APPWIDGET_TITLE, mAppWidgetId), "SmartWIDGET");
    // get devices uuid from preferences
    Set<String> devicesUuid =
        prefs.getStringSet(String.format(Locale.getDefault(), KEY_APPWIDGET_DEVICES, mAppWidgetId), new HashSet<String>());

    // setup adapter
    mAdapter =new DevicesByRoomAdapter(this, false, false, null);

	  final ImageView cover = (ImageView) findViewById(R.id.cover);
    final ImageButton coverButton = (ImageButton) findViewById(R.id.cover_button);
    RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);

    // add header
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    View headerView = layoutInflater.inflate(R.layout.activity_group_settings_header, recyclerView, false);
    // hide devices header
    View headerDevicesView = headerView.findViewById(R.id.header_devices);
      headerDevicesView.setVisibility(View.GONE);

    mLinearLayout = (LinearLayout) headerView.findViewById(R.id.linear_layout);
    mDisplayName = (TextInputLayout) headerView.findViewById(R.id.display_name);

    // disable change animations
    ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    // attach adapter to recycler view
    recyclerView.setAdapter(mAdapter);

    // init cover image and hide cover button
    cover.setImageResource(R.drawable.cover_smart_group);
    coverButton.setVisibility(View.GONE);

    // setup full list of devices
    Context context = SingletonApplication.INSTANCE.getApplicationContext();
    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
    // Reads every row of the devices table, with no selection or ordering.
    Cursor cursor = databaseHelper.query("devices",
        new String[]{
            "uuid",
            "friendlyName",
            "modelName",
            "displayName",
            "room",
            "image"},
        null, null, null);
    ArrayList<DeviceItem> devices = new ArrayList<>();
    while (cursor.moveToNext()) {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
      String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
      Device device = new Device(uuid, friendlyName, modelName);
      // These device kinds are never offered for a widget.
      if (DeviceUtils.isSwitch(device) || DeviceUtils.isLegacyBridgeDevice(device) || device.isSensor()) {
          continue;
      }
      DeviceItem item = new DeviceItem(device);
      item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
      item.room = cursor.getString(cursor.getColumnIndex("room"));
      item.image = cursor.getString(cursor.getColumnIndex("image"));
      devices.add(item);
    }
    cursor.close();
    databaseHelper.close();

    // Items must be set before the loop below, which looks up each item's position in the adapter.
    mAdapter.setItems(devices);

    // check item and select
    for (DeviceItem item : mAdapter.getDeviceItems()) {
      boolean selected = devicesUuid.contains(item.device.uuid);
      // Saved uuids that no longer match a listed device are ignored, and those devices are simply
      // not shown.
      mAdapter.setItemChecked(mAdapter.getPosition(item), selected);
    }

    mAdapter.setHeaderView(headerView);

    // apply name from prefs
    mDisplayName.getEditText().append(appWidgetTitle);

    // setup listener
    mDisplayName.getEditText().addTextChangedListener(this);

    // enable touch on the auto complete field
    ((AutoCompleteEditText) mDisplayName.getEditText()).setTouchEnable(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu pMenu) {
    getMenuInflater().inflate(R.menu.activity_group_settings, pMenu);
    return super.onCreateOptionsMenu(pMenu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // unregister listener
    mDisplayName.getEditText().removeTextChangedListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem pItem) {
    boolean consumed = false;

    switch (pItem.getItemId()) {
      case R.id.menu_save:
        save();
        consumed = true;
        break;
      default:
        consumed = super.onOptionsItemSelected(pItem);
    }

    return consumed;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu pMenu) {
    // hide delete menu item
    MenuItem delete = pMenu.findItem(R.id.menu_delete);
    // A widget has nothing to delete here, so the shared menu's delete entry is hidden.
    delete.setVisible(false);

    return super.onPrepareOptionsMenu(pMenu);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public String[] onRegisterScanner() {
    return null;
  }

  @Override
  public void setContentView() {
    setContentView(R.layout.activity_group_settings);
  }

  private void save() {
    // hide keyboard
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // move focus away from the display name field
    mLinearLayout.requestFocus();

    // flag to validate all data
    boolean invalidData = false;

    // An empty name is the only check; it blocks saving and shows the error until the next edit.
    if (mDisplayName.getEditText().getText().toString().isEmpty()) {
      mDisplayName.setError(getString(R.string.display_name_required));
      invalidData = true;
    }

    // if data are invalid, can't save
    if (invalidData) {
      return;
    }

    // get preferences
    SharedPreferences.Editor prefsEditor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    // save appWidget title
    String title = mDisplayName.getEditText().getText().toString();
    // save selected devices
    Set<String> devicesUuid = new HashSet<>();
    // Only checked rows are kept, so unchecking every device saves an empty set.
    for (DeviceItem item : mAdapter.getDeviceItems()) {
      if (mAdapter.isItemChecked(mAdapter.getPosition(item))) {
        devicesUuid.add(item.device.uuid);
      }
    }
    prefsEditor.putString(String.format(Locale.getDefault(), KEY_APPWIDGET_TITLE, mAppWidgetId), title);
    prefsEditor.putStringSet(String.format(Locale.getDefault(), KEY_APPWIDGET_DEVICES, mAppWidgetId), devicesUuid);
    prefsEditor.apply();

    // update widget
    Intent intent = new Intent(this, AppWidget.class);
    // This is sent to AppWidget, where the superclass routes the update to onUpdate for this
    // single id, so the new title appears right away.
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    int[] ids = new int[]{mAppWidgetId};
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    sendBroadcast(intent);

    // make sure we pass back the original appWidgetId
    Intent resultValue = new Intent();
    // A widget host reads this result to confirm the widget; leaving through the navigation icon
    // calls finish() without setting a result.
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    setResult(RESULT_OK, resultValue);
    finish();
  }
}
