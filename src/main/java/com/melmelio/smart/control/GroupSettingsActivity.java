/*
 * Edits one group or room: its display name, cover photo and member devices, saved into the local
 * "groups", "rooms", "devices_groups" and "devices" tables. onCreate builds the candidate device
 * list from the "devices" table, checks current members and works out mGroupType from them. Saving
 * or deleting changes the database first. It then queues reachable mesh devices in mDevices,
 * starts a countdown of mTimeout and calls setGroup. setGroup writes "mesh_groups" to the head of
 * the queue, and mListener drops that head and calls setGroup again when the read comes back,
 * until the queue is empty or the timer ends the screen. The static mGroupItem is the shared state
 * that the listeners, dialogs and the delayed room rename all read and change in place.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import android.widget.TextView;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.adapters.DevicesByRoomAdapter;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to text changes on the name field, clicks on the cover button and choices from the photo
 * dialog. The dialog choices go to takePhoto, choosePhoto and restoreDefaultPhoto.
 */
public class GroupSettingsActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, ChangePhotoDialogFragment.ChangePhotoListener {
    public static final String EXTRA_GROUP_ITEM = "group_item";
    public static final String EXTRA_NEW_ROOM = "new_room";
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 2;
    public static final int REQUEST_CODE_TAKE_PHOTO = 1;
    /**
     * Returned by onRegisterScanner.
     */
    public static final String[] SCANNERS = new String[]{"BLE_SCANNER"};
    /**
     * Values of mGroupType, set in onCreate from the group's members; any value other than
     * TYPE_NORMAL shows the help layout and hides the delete menu item.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PIR = 3;
    public static final int TYPE_RCU = 1;
    public static final int TYPE_SCHNEIDER_DIMMER = 2;
    /**
     * Static, so mGroupItem outlives this activity and is read by the anonymous listeners and the
     * delayed room rename; onCreate sets it from the intent and the editing methods change its
     * fields in place.
     */
    public static GroupItem mGroupItem;
    /**
     * Evaluated once when the class loads, from the mesh setting at that moment: 5000 ms with mesh
     * enabled, 30000 ms otherwise. The screen closes after this long even if mDevices still has
     * devices left to write.
     */
    public static final int mTimeout = DeviceManager.getInstance().isMeshEnabled() ? 5000 : 30000;
    /**
     * -1 means no device-specific cover; onCreate sets it from an RCU member's cover.
     */
    public int defaultImageResource;
    public TextView deviceCompatibleHelp;
    public DevicesByRoomAdapter mAdapter;
    public DeviceController mController;
    /**
     * Started by save and delete before the first setGroup call, and cancelled by setGroup once
     * the queue is empty.
     */
    public CountDownTimer mCountDownTimer;
    public boolean mCreateRoom;
    public ImageView mCover;
    /**
     * Queue of devices whose mesh group list still has to be written; setGroup always works on
     * index 0.
     */
    public List<Device> mDevices;
    public TextInputLayout mDisplayName;
    public DatabaseHelper mHelper;
    public int mGroupType;

    /**
     * Cleared only for rooms that have at least one member, which hides the delete action.
     */
    public boolean mIsEmpty;
    public LinearLayout mLinearLayout;
    /**
     * FileProvider URI of the camera output file, kept between takePhoto and onActivityResult.
     */
    public Uri mUri;

    /**
     * Active only between onResume and onPause. It copies a broadcast device onto the matching
     * list item.
     */
    public final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if (GroupSettingsActivity.this.mAdapter != null) {
                for (DeviceItem deviceItem : GroupSettingsActivity.this.mAdapter.getDeviceItems()) {
                    if (deviceItem.device.equals(device)) {
                        // Copies and redraws only when reachability changed: validity in mesh
                        // mode, or scanned state in either mode. Other broadcasts for the same
                        // device are ignored.
                        if ((DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isValid() != device.isValid()) || deviceItem.device.isScanned() != device.isScanned()) {
                            deviceItem.device = device.clone();
                            GroupSettingsActivity.this.mAdapter.updateItem(deviceItem);
                        }
                        // Stops at the first equal item, so at most one row is updated for each
                        // broadcast.
                        return;
                    }
                }
            }
        }
    };

    /**
     * Drives the write queue: only a "mesh_groups" read counts as completion for the current head
     * device. The listener unregisters itself before setGroup registers it on the next controller.
     */
    public final SimpleDeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onRead(DeviceController deviceController, String property, Object... values) {
            if (property.equals("mesh_groups")) {
                deviceController.unregisterDeviceListener(this);
                if (DeviceManager.getInstance().isMeshEnabled()) {
                    // In mesh mode setGroup used index 0, so that element is removed. Otherwise
                    // the controller's device is removed by equality after disconnecting.
                    GroupSettingsActivity.this.mDevices.remove(GroupSettingsActivity.this.mDevices.get(0));
                } else {
                    deviceController.disconnect();
                    GroupSettingsActivity.this.mDevices.remove(deviceController.getDevice());
                }
                GroupSettingsActivity.this.setGroup();
            }
        }
    };

    /**
     * Builds a name like JPEG_yyyyMMdd_HHmmss_ under the app's external Pictures folder;
     * File.createTempFile adds a unique part before the ".jpg" suffix.
     */
    private File createImageFile() throws IOException {
        return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Asks for confirmation; groups and rooms get different messages and different delete paths.
     */
    private void delete() {
        new AlertDialog.Builder(this).setMessage(this.mAdapter.isRoomAdapter() ? R.string.dialog_delete_room : R.string.dialog_delete_group)
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!GroupSettingsActivity.this.mAdapter.isRoomAdapter()) {
                    GroupSettingsActivity.this.notify(GroupSettingsActivity.this, "PROGRESS_MESSAGE");
                    // Queues each mesh member that is reachable now: valid in mesh mode, scanned
                    // otherwise. Unreachable members are still passed to
                    // DelayedMeshOperationManager by uuid.
                    for (DeviceItem deviceItem : GroupSettingsActivity.mGroupItem.deviceItems) {
                        if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                            DelayedMeshOperationManager.addOperation(GroupSettingsActivity.this.getApplicationContext(), deviceItem.device.uuid);
                            if ((DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isValid()) || (!DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isScanned())) {
                                GroupSettingsActivity.this.mDevices.add(DeviceManager.getInstance().getDeviceByAddress(deviceItem.device.hardwareAddress));
                            }
                        }
                    }
                    // Link rows go before the group row. Both deletes happen before setGroup, so
                    // MeshUtils.getMeshGroups is only called after the group is gone from the
                    // database.
                    SelectionBuilder linkSelection = new SelectionBuilder().where("group_uuid LIKE ?", GroupSettingsActivity.mGroupItem.uuid);
                    GroupSettingsActivity.this.mHelper.delete("devices_groups", linkSelection.getSelection(), linkSelection.getSelectionArgs());
                    SelectionBuilder groupSelection = new SelectionBuilder().where("uuid LIKE ?", GroupSettingsActivity.mGroupItem.uuid);
                    GroupSettingsActivity.this.mHelper.delete("groups", groupSelection.getSelection(), groupSelection.getSelectionArgs());
                    // Auto-connect stays off until either the timer's onFinish or setGroup's
                    // empty-queue branch turns it back on.
                    if (!DeviceManager.getInstance().isMeshEnabled()) {
                        DeviceManager.getInstance().disableAutoConnect();
                    }
                    // Upper bound on the write sequence. On expiry it detaches the non-mesh
                    // controller, restores auto-connect and closes the screen whether or not every
                    // device was written.
                    GroupSettingsActivity.this.mCountDownTimer = new CountDownTimer(GroupSettingsActivity.mTimeout, 1000) {
                        @Override
                        public void onFinish() {
                            if (!DeviceManager.getInstance().isMeshEnabled()) {
                                if (GroupSettingsActivity.this.mController != null) {
                                    GroupSettingsActivity.this.mController.disconnect();
                                    GroupSettingsActivity.this.mController.unregisterDeviceListener(GroupSettingsActivity.this.mListener);
                                }
                                DeviceManager.getInstance().enableAutoConnect();
                            }
                            GroupSettingsActivity.this.finish();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                    // The timer must be assigned before this call, because setGroup cancels it
                    // straight away when nothing was queued.
                    GroupSettingsActivity.this.setGroup();
                    return;
                }
                // Rooms only lose their "rooms" row, and the screen closes at once with no device
                // writes; the menu hides delete for rooms that still have members.
                SelectionBuilder roomSelection = new SelectionBuilder().where("uuid LIKE ?", GroupSettingsActivity.mGroupItem.uuid);
                GroupSettingsActivity.this.mHelper.delete("rooms", roomSelection.getSelection(), roomSelection.getSelectionArgs());
                GroupSettingsActivity.this.finish();
            }
        }).show();
    }

    /**
     * Groups get the Schneider dimmer cover when mGroupType is TYPE_SCHNEIDER_DIMMER, else the
     * smart group cover. Rooms map types 1 to 13 to their covers, and any other type, including
     * 0, gives the "other" cover.
     */
    private int getCoverImage() {
        int coverResource;
        if (!this.mAdapter.isRoomAdapter()) {
            coverResource = this.mGroupType == TYPE_SCHNEIDER_DIMMER ? R.drawable.cover_schneider_dimmer : R.drawable.cover_smart_group;
        } else {
            int roomType = mGroupItem.type;
            if (roomType == 1) {
                coverResource = R.drawable.cover_living_room;
            } else if (roomType == 2) {
                coverResource = R.drawable.cover_hall;
            } else if (roomType == 3) {
                coverResource = R.drawable.cover_office;
            } else if (roomType == 4) {
                coverResource = R.drawable.cover_bedroom;
            } else if (roomType == 5) {
                coverResource = R.drawable.cover_kitchen;
            } else if (roomType == 6) {
                coverResource = R.drawable.cover_dining_room;
            } else if (roomType == 7) {
                coverResource = R.drawable.cover_bathroom;
            } else if (roomType == 8) {
                coverResource = R.drawable.cover_media_room;
            } else if (roomType == 9) {
                coverResource = R.drawable.cover_hallway;
            } else if (roomType == 10) {
                coverResource = R.drawable.cover_staircase;
            } else if (roomType == 11) {
                coverResource = R.drawable.cover_garden;
            } else if (roomType == 12) {
                coverResource = R.drawable.cover_swimming_pool;
            } else if (roomType != 13) {
                return R.drawable.cover_other;
            } else {
                coverResource = R.drawable.cover_garage;
            }
        }
        return coverResource;
    }

    /**
     * Returns a new mutable list on each call. afterTextChanged turns a suggestion's position into
     * a room type, so the array order matters.
     */
    private List<String> getRoomSuggestions() {
        return new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.room_suggestions)));
    }

    /**
     * Replaces each listed device with a clone of the equal device from the manager's scanned map,
     * so rows show live state. Devices not found there keep the copy built from the database. The
     * adapter is then cleared and reloaded with the same items.
     */
    private void refreshWithDeviceManager() {
        ArrayList<DeviceItem> deviceItems = this.mAdapter.getDeviceItems();
        for (DeviceItem deviceItem : deviceItems) {
            for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                if (deviceItem.device.equals(device)) {
                    deviceItem.device = device.clone();
                    break;
                }
            }
        }
        this.mAdapter.clear();
        this.mAdapter.setItems(deviceItems);
    }

    /**
     * Hides the keyboard and moves focus to the layout before reading the name, so the field loses
     * focus first.
     */
    private void save() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        this.mLinearLayout.requestFocus();
        String displayName = this.mDisplayName.getEditText().getText().toString();
        boolean hasError = false;
        // Both checks run before returning, so an empty name and a taken room name are both
        // flagged on the same tap.
        if (displayName.isEmpty()) {
            this.mDisplayName.setError(getString(R.string.display_name_required));
            hasError = true;
        }
        // Uniqueness is checked only for a new room or a changed name. Re-saving an existing room
        // under its own name does not clash with itself.
        if (this.mAdapter.isRoomAdapter() && (this.mCreateRoom || !displayName.equals(mGroupItem.displayName)) && !RoomUtils.isFreeRoomName(this, displayName)) {
            this.mDisplayName.setError(getString(R.string.room_already_exists, displayName));
            hasError = true;
        }
        if (hasError) {
            return;
        }
        mGroupItem.displayName = this.mDisplayName.getEditText().getText().toString();
        // Compares each row's checked state with the current membership; only devices that joined
        // or left are queued and changed. Both directions are queued the same way, since setGroup
        // writes whatever MeshUtils.getMeshGroups returns for the device.
        for (DeviceItem deviceItem : this.mAdapter.getDeviceItems()) {
            boolean isItemChecked = this.mAdapter.isItemChecked(this.mAdapter.getPosition(deviceItem));
            if (isItemChecked && !mGroupItem.deviceItems.contains(deviceItem)) {
                if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);
                    if ((DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isValid()) || (!DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isScanned())) {
                        // Looks the device up by address or UUID; a null result is simply not
                        // queued.
                        Device deviceByAddressOrUUID = DeviceManager.getInstance().getDeviceByAddressOrUUID(deviceItem.device.hardwareAddress, deviceItem.device.getUUID());
                        if (deviceByAddressOrUUID != null) {
                            this.mDevices.add(deviceByAddressOrUUID);
                        }
                    }
                }
                mGroupItem.deviceItems.add(deviceItem);
            } else if (!isItemChecked && mGroupItem.deviceItems.contains(deviceItem)) {
                if (DeviceUtils.isMeshDevice(deviceItem.device)) {
                    DelayedMeshOperationManager.addOperation(getApplicationContext(), deviceItem.device.uuid);
                    if ((DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isValid()) || (!DeviceManager.getInstance().isMeshEnabled() && deviceItem.device.isScanned())) {
                        Device deviceByAddressOrUUID = DeviceManager.getInstance().getDeviceByAddressOrUUID(deviceItem.device.hardwareAddress, deviceItem.device.getUUID());
                        if (deviceByAddressOrUUID != null) {
                            this.mDevices.add(deviceByAddressOrUUID);
                        }
                    }
                }
                mGroupItem.deviceItems.remove(deviceItem);
            }
        }
        // The database is written before any device, so each group list written by setGroup is
        // built after the change.
        saveDatabase();
        if (!DeviceManager.getInstance().isMeshEnabled()) {
            DeviceManager.getInstance().disableAutoConnect();
        }
        notify(this, "PROGRESS_MESSAGE");
        // Same safety timer as in delete; it must exist before setGroup, which cancels it when the
        // queue is already empty.
        this.mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
            @Override
            public void onFinish() {
                if (!DeviceManager.getInstance().isMeshEnabled()) {
                    if (GroupSettingsActivity.this.mController != null) {
                        GroupSettingsActivity.this.mController.disconnect();
                        GroupSettingsActivity.this.mController.unregisterDeviceListener(GroupSettingsActivity.this.mListener);
                    }
                    DeviceManager.getInstance().enableAutoConnect();
                }
                GroupSettingsActivity.this.finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
        setGroup();
    }

    /**
     * Writes mGroupItem; groups replace their link rows and upsert the "groups" row, rooms upsert
     * the "rooms" row.
     */
    private void saveDatabase() {
        ContentValues contentValues = new ContentValues();
        if (!this.mAdapter.isRoomAdapter()) {
            contentValues.put("uuid", mGroupItem.uuid);
            contentValues.put("displayName", mGroupItem.displayName);
            contentValues.put("image", mGroupItem.image);
            contentValues.put("address", mGroupItem.groupId);
            // Membership links are deleted and rebuilt from mGroupItem.deviceItems. For example, a
            // group with devices A and B ends with exactly two link rows, whatever was stored
            // before.
            SelectionBuilder where = new SelectionBuilder().where("group_uuid LIKE ?", mGroupItem.uuid);
            this.mHelper.delete("devices_groups", where.getSelection(), where.getSelectionArgs());
            for (DeviceItem deviceItem : mGroupItem.deviceItems) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("device_uuid", deviceItem.device.uuid);
                contentValues2.put("group_uuid", mGroupItem.uuid);
                this.mHelper.insert("devices_groups", contentValues2);
            }
            // Update-then-insert upsert keyed by uuid: a new group matches no row, so update
            // returns 0 and the row is inserted.
            if (this.mHelper.update("groups", contentValues, "uuid LIKE ?", new String[]{mGroupItem.uuid}) == 0) {
                this.mHelper.insert("groups", contentValues);
                return;
            }
            return;
        }
        // Reads the stored name first to detect a rename. For a new room there is no row,
        // getAsString returns null, equals(null) is false, and nameChanged is true.
        Cursor stored = this.mHelper.query("rooms", new String[]{"displayName"}, "uuid LIKE ?", new String[]{mGroupItem.uuid}, null);
        if (stored.moveToFirst()) {
            contentValues.put("displayName", stored.getString(0));
        }
        stored.close();
        boolean nameChanged = !mGroupItem.displayName.equals(contentValues.getAsString("displayName"));
        contentValues.put("uuid", mGroupItem.uuid);
        contentValues.put("displayName", mGroupItem.displayName);
        contentValues.put("image", mGroupItem.image);
        contentValues.put("address", mGroupItem.groupId);
        contentValues.put("type", mGroupItem.type);
        if (this.mHelper.update("rooms", contentValues, "uuid LIKE ?", new String[]{mGroupItem.uuid}) == 0) {
            this.mHelper.insert("rooms", contentValues);
        }
        if (nameChanged) {
            // After 3000 ms, rewrites the "room" column of every device row whose roomUuid is this
            // room. It reads the static mGroupItem, so it uses whatever the object holds when it
            // runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SelectionBuilder where = new SelectionBuilder().where("roomUuid LIKE ?", GroupSettingsActivity.mGroupItem.uuid);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("roomUuid", GroupSettingsActivity.mGroupItem.uuid);
                    contentValues.put("room", GroupSettingsActivity.mGroupItem.displayName);
                    GroupSettingsActivity.this.mHelper.update("devices", contentValues, where.getSelection(), where.getSelectionArgs());
                }
            }, 3000);
        }
    }

    /**
     * Takes the head of mDevices and writes its mesh group list; when the queue is empty it wraps
     * up instead.
     */
    private void setGroup() {
        if (!this.mDevices.isEmpty()) {
            Device device = this.mDevices.get(0);
            if (device != null) {
                if (DeviceManager.getInstance().isMeshEnabled()) {
                    Device deviceByAddressOrUUID = DeviceManager.getInstance().getDeviceByAddressOrUUID(device.hardwareAddress, device.getUUID());
                    // Mesh mode asks for a controller without connecting. A BluefiController is
                    // replaced by a clone of the connected TelinkMeshController pointed at this
                    // device, so the write goes through the existing mesh link.
                    DeviceController controller = DeviceManager.getInstance().getController(deviceByAddressOrUUID, false);
                    if (controller instanceof BluefiController) {
                        TelinkMeshController meshController = DeviceManager.getInstance().getConnectedController().clone();
                        controller = meshController;
                        meshController.setDevice(deviceByAddressOrUUID);
                    }
                    controller.registerDeviceListener(this.mListener);
                    ((TelinkMeshController) controller).writeInternal(controller.getDevice().meshId, "mesh_groups", MeshUtils.getMeshGroups(this, controller.getDevice()));
                } else {
                    // Non-mesh mode asks for a connecting controller and keeps it in mMController
                    // so the timer can disconnect it. A Bluefi controller is unwrapped to its mesh
                    // device controller.
                    Device deviceByAddressOrUUID = DeviceManager.getInstance().getDeviceByAddressOrUUID(device.hardwareAddress, device.getUUID());
                    this.mController = DeviceManager.getInstance().getController(deviceByAddressOrUUID, true);
                    if (this.mController instanceof BluefiController) {
                        this.mController = ((BluefiController) this.mController).getMeshDeviceController();
                    }
                    this.mController.registerDeviceListener(this.mListener);
                    // Writes at once when already connected; otherwise only connect() is called
                    // here.
                    if (this.mController.isConnected()) {
                        ((TelinkMeshController) this.mController).writeInternal(this.mController.getDevice().meshId, "mesh_groups", MeshUtils.getMeshGroups(this, this.mController.getDevice()));
                    } else {
                        this.mController.connect();
                    }
                }
            }
        } else {
            // Queue empty: every queued write finished, so auto-connect is restored, success is
            // shown, the timer is cancelled and the screen closes.
            if (!DeviceManager.getInstance().isMeshEnabled()) {
                DeviceManager.getInstance().enableAutoConnect();
            }
            notify(this, "SUCCEED_MESSAGE");
            this.mCountDownTimer.cancel();
            finish();
        }
    }

    /**
     * Typing clears any earlier error. For a new room it also guesses the room type from the name.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        this.mDisplayName.setErrorEnabled(false);
        if (this.mCreateRoom && this.mDisplayName.getEditText() != null) {
            int roomType = 1;
            // The first suggestion found inside the lower-cased name gives its 1-based position as
            // the type. If the name contains the third suggestion, type becomes 3. With no match,
            // the type is left unchanged. Each suggestion is used as a regular expression, so
            // special characters in it take part in the match.
            Iterator<String> it = getRoomSuggestions().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (this.mDisplayName.getEditText().getText().toString().toLowerCase().matches(".*" + it.next().toLowerCase() + ".*")) {
                    mGroupItem.type = roomType;
                    break;
                }
                roomType++;
            }
            // Position 15 is stored as type 14; for example, a match on the fifteenth suggestion
            // gives type 14.
            if (mGroupItem.type == 15) {
                mGroupItem.type = 14;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Opens a chooser for any openable image; the result comes back under
     * REQUEST_CODE_CHOOSE_PHOTO. If no app can handle it, the exception is only printed.
     */
    @Override
    public void choosePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * REQUEST_CODE_TAKE_PHOTO is the camera, which writes to mUri, and the file is announced to
     * the media scanner. REQUEST_CODE_CHOOSE_PHOTO is the picker, whose result is in the intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri uri = null;
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            uri = this.mUri;
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(this.mUri);
            sendBroadcast(scanIntent);
        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            uri = intent.getData();
        }
        // Compression runs on a background thread. The cover and mGroupItem.image change only if
        // BitmapUtils.compress returns a URI, so a failed compression leaves the old cover.
        if (uri != null) {
            new AsyncTask<Uri, Void, Uri>() {
                @Override
                public Uri doInBackground(Uri... uris) {
                    return BitmapUtils.compress(GroupSettingsActivity.this, uris[0]);
                }

                @Override
                public void onPostExecute(Uri uri) {
                    if (uri != null) {
                        GroupSettingsActivity.this.mCover.setImageURI(uri);
                        GroupSettingsActivity.mGroupItem.image = uri.toString();
                    }
                }
            }.execute(uri);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the cover button is handled; it opens the photo-change dialog.
        if (view.getId() == R.id.cover_button) {
            askChangePhotoDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.entryPointNeeded = true;
        this.mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        this.mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupSettingsActivity.this.finish();
            }
        });
        mGroupItem = getIntent().getParcelableExtra(EXTRA_GROUP_ITEM);
        this.mCreateRoom = getIntent().getBooleanExtra(EXTRA_NEW_ROOM, false);
        // Without a group item the screen logs and closes before any field is set. That is why
        // onDestroy null-checks mHelper and mDisplayName.
        if (mGroupItem == null) {
            Crashlytics.log(android.util.Log.ERROR, "GroupSettingsActivity.onCreate()", "mGroupItem is null. mCreateRoom = " + this.mCreateRoom);
            Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
            finish();
            return;
        }
        this.mHelper = DatabaseHelper.getInstance(getApplicationContext());
        // A nonzero item type is passed to the adapter as its room flag, and isRoomAdapter decides
        // between the room and group paths throughout.
        this.mAdapter = new DevicesByRoomAdapter(this, mGroupItem.type != 0, true, mGroupItem);
        ImageButton imageButton = (ImageButton) findViewById(R.id.cover_button);
        RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
        View header = LayoutInflater.from(this).inflate(R.layout.activity_group_settings_header, recyclerView, false);
        LinearLayout devicesLayout = (LinearLayout) header.findViewById(R.id.devices);
        TextView devicesHeader = (TextView) header.findViewById(R.id.header_devices);
        // A new room hides the devices section. The devices header shows only for rooms.
        devicesLayout.setVisibility(this.mCreateRoom ? View.GONE : View.VISIBLE);
        devicesHeader.setVisibility(this.mAdapter.isRoomAdapter() ? View.VISIBLE : View.GONE);
        this.mCover = (ImageView) findViewById(R.id.cover);
        this.mLinearLayout = (LinearLayout) header.findViewById(R.id.linear_layout);
        LinearLayout helpLayout = (LinearLayout) header.findViewById(R.id.help);
        this.mDisplayName = (TextInputLayout) header.findViewById(R.id.display_name);
        this.deviceCompatibleHelp = (TextView) header.findViewById(R.id.help_compatible_devices);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(this.mAdapter);
        this.mGroupType = TYPE_NORMAL;
        this.mIsEmpty = true;
        this.defaultImageResource = -1;
        // For groups, each matching member overwrites mGroupType, so the last RCU, SCH-D or PIR
        // member in the list wins. For rooms, any member marks the room as not empty.
        for (DeviceItem deviceItem : mGroupItem.deviceItems) {
            if (!this.mAdapter.isRoomAdapter()) {
                if (DeviceUtils.isRCUDevice(deviceItem.device)) {
                    this.mGroupType = TYPE_RCU;
                    this.defaultImageResource = com.melmelio.smart.control.util.DeviceUtils.getCover(deviceItem.device);
                } else if (deviceItem.device.modelName.equals("SCH-D")) {
                    this.mGroupType = TYPE_SCHNEIDER_DIMMER;
                } else if (DeviceUtils.isEGLOPIR(deviceItem.device)) {
                    this.mGroupType = TYPE_PIR;
                    this.deviceCompatibleHelp.setText(getResources().getText(R.string.group_settings_mesh_warning));
                }
            } else {
                this.mIsEmpty = false;
            }
        }
        helpLayout.setVisibility(this.mGroupType != TYPE_NORMAL ? View.VISIBLE : View.GONE);
        // Cover priority: stored image URI, then an RCU device cover, then the type cover from
        // getCoverImage.
        if (mGroupItem.image != null) {
            this.mCover.setImageURI(Uri.parse(mGroupItem.image));
        } else {
            if (this.defaultImageResource != -1) {
                this.mCover.setImageResource(this.defaultImageResource);
            } else {
                this.mCover.setImageResource(getCoverImage());
            }
        }
        imageButton.setOnClickListener(this);
        ArrayList<DeviceItem> deviceItems = new ArrayList<>();
        // Every stored device row is a candidate; members came from the intent, so their meshId is
        // filled in here too.
        Cursor cursor = this.mHelper.query("devices", new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image", "macAddress", "address"}, null, null, null);
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("friendlyName")), cursor.getString(cursor.getColumnIndex("modelName")));
            if (DeviceUtils.isMeshDevice(device)) {
                device.meshId = MeshUtils.getMeshId(this, cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("macAddress")), cursor.getString(cursor.getColumnIndex("address")));
                // Members are found with contains/indexOf, so the match uses DeviceItem equality,
                // not identity.
                if (mGroupItem.deviceItems.contains(new DeviceItem(device))) {
                    mGroupItem.deviceItems.get(mGroupItem.deviceItems.indexOf(new DeviceItem(device))).device.meshId = device.meshId;
                }
            }
            // Skip devices that cannot be offered for this group or room
            if ((this.mGroupType == TYPE_RCU && DeviceUtils.isRCUDevice(device)) || ((!this.mAdapter.isRoomAdapter() || !mGroupItem.deviceItems.contains(new DeviceItem(device))) && (this.mGroupType == TYPE_NORMAL || !DeviceUtils.isMeshDevice(device)) && (this.mAdapter.isRoomAdapter() || this.mGroupType != TYPE_NORMAL || DeviceUtils.isSwitch(device) || DeviceUtils.isLegacyBridgeDevice(device) || device.isSensor()))) {
                // A normal group offers a mesh light but skips a switch, legacy bridge or sensor.
                // A room offers only its own members, since mGroupType stays TYPE_NORMAL for
                // rooms. A PIR or dimmer group offers only mesh devices. An RCU group skips RCU
                // devices.
                continue;
            }
            DeviceItem deviceItem = new DeviceItem(device);
            deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
            deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));
            deviceItems.add(deviceItem);
        }
        cursor.close();
        this.mAdapter.setItems(deviceItems);
        // Checks exactly the rows that are already members, so save can compare checked state with
        // membership.
        for (DeviceItem deviceItem : this.mAdapter.getDeviceItems()) {
            boolean isMember = mGroupItem.deviceItems.contains(deviceItem);
            this.mAdapter.setItemChecked(this.mAdapter.getPosition(deviceItem), isMember);
        }
        this.mAdapter.setHeaderView(header);
        // The listener is added after the name is appended, so filling in the stored name does not
        // start room-type guessing.
        this.mDisplayName.getEditText().append(mGroupItem.displayName);
        this.mDisplayName.getEditText().setSelection(this.mDisplayName.getEditText().length());
        this.mDisplayName.getEditText().addTextChangedListener(this);
        this.mDisplayName.getEditText().setEnabled(true);
        if (this.mCreateRoom) {
            ((AutoCompleteEditText) this.mDisplayName.getEditText()).setSuggestions(getRoomSuggestions());
        }
        ((AutoCompleteEditText) this.mDisplayName.getEditText()).setTouchEnable(true);
        // Created here, after the null-item return, and must exist before save or delete fill it.
        this.mDevices = new ArrayList<>();
        refreshWithDeviceManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_group_settings, menu);
        // Delete is hidden for RCU, dimmer and PIR groups and for rooms that still contain
        // devices.
        if (this.mGroupType != TYPE_NORMAL || (this.mAdapter.isRoomAdapter() && !this.mIsEmpty)) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Closes the shared database helper and detaches the text listener; both can be null when
        // onCreate finished early.
        super.onDestroy();
        if (this.mHelper != null) {
            this.mHelper.close();
        }
        if (this.mDisplayName != null) {
            this.mDisplayName.getEditText().removeTextChangedListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Delete and save are handled here; any other item goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_delete) {
            delete();
            return true;
        } else if (itemId != R.id.menu_save) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            save();
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so device broadcasts reach the list only while
        // the screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mReceiverLocal);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for local broadcasts whose action is the application class name.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Uses the same fallback as onCreate without a stored image; image becomes null, so the next
     * save stores no photo.
     */
    @Override
    public void restoreDefaultPhoto() {
        if (this.defaultImageResource != -1) {
            this.mCover.setImageResource(this.defaultImageResource);
        } else {
            this.mCover.setImageResource(getCoverImage());
        }
        mGroupItem.image = null;
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_group_settings);
    }

    @Override
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Runs only if some app can take a picture. If creating the file throws, file stays null
        // and no camera is started.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                file = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file != null) {
                // The URI uses the package name plus ".fileprovider" as authority. It is kept in
                // mUri because the camera writes there and returns no data.
                this.mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.mUri);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }
}
