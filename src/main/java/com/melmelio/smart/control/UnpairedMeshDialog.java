/*
 * Shows a non-cancelable warning dialog for a mesh device and acts on the user's choice. When the
 * dialog appears, onShow fills its text and two button labels. The labels depend on whether the
 * device counts as unpaired or cannot be reset from the app. The add-or-keep button opens a
 * progress dialog and connects through a controller from DeviceManager. Once connected, an
 * "unpaired" device gets its mesh groups, address and network credentials written; any other
 * device has "mesh_network" written with no arguments. The remove button either just closes the
 * dialog or deletes the device from the app database. Closing the alert detaches this listener and
 * disconnects the controller, so all device work lives inside the dialog's lifetime.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.MeshUtils;

import java.util.Map;

/**
 * Dialog use to manage unpaired mesh devices.
 *
 */
public class UnpairedMeshDialog extends AlertDialog.Builder implements DeviceController.DeviceListener, View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /**
     * Inflated into the dialog in the constructor; onShow expects it to contain information_tv,
     * remove_btn and add_or_keep_btn.
     */
    public static final int LAYOUT_ID = R.layout.dialog_unpaired_mesh;

    public Activity mContext;
    public AlertDialog mAlertDialog;

    /**
     * Created only by showProgressDialog during connect, so it stays null until the user chooses
     * to connect; dismiss and changeDialogMessage rely on that order.
     */
    public ConnexionDialog mProgressDlg;

    /**
     * Device instance.
     */
    public Device mDevice;

    /**
     * Only used as the name formatted into the information text; the branch decisions use
     * mDevice.friendlyName instead.
     */
    public String mFriendlyName;

    /**
     * Associated device controller.
     * Set when connecting.
     */
    public DeviceController mDeviceController;

    /**
     * The layout is inflated with no parent because a dialog has none, which is what the
     * suppressed lint warning is about; setCancelable(false) leaves the buttons and controller
     * events as the only ways to close it.
     */
    @SuppressLint("InflateParams")
    public UnpairedMeshDialog(Activity context, Device device, String friendlyName) {
        super(context);
        mContext = context;
        mDevice = device;
        mFriendlyName = friendlyName;

        setCancelable(false);
        setTitle(mContext.getText(R.string.warning));

        setView(context.getLayoutInflater().inflate(LAYOUT_ID, null));

    }

    /**
     * Runs the three provisioning writes on the UI thread in a fixed order: groups, then address,
     * then network credentials; the progress message requires mProgressDlg, which connect has
     * already created.
     */
    private void add() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeDialogMessage(mContext.getString(R.string.progress_initializing));
                setMeshGroup(mDeviceController);
                setMeshAddress(mDeviceController);
                setMeshNetwork(mDeviceController);
            }
        });
    }

    /**
     * Posted to the UI thread so it can be called from controller callbacks; mProgressDlg must
     * already exist.
     */
    private void changeDialogMessage(final String message) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDlg.setMessage(message);
            }
        });
    }

    /**
     * The listener is registered before connect() so the connection callbacks reach onConnected,
     * onDisconnected, onRead and onWrite of this dialog.
     */
    private void connect() {
        showProgressDialog();

        final DeviceController deviceController = DeviceManager.getInstance().getController(mDevice, true);
        mDeviceController = deviceController;
        deviceController.registerDeviceListener(this);
        deviceController.connect();
    }

    /**
     * Both closes are guarded by null and isShowing, so repeated calls from several callbacks do
     * nothing extra; closing mAlertDialog also fires onDismiss, which disconnects the controller.
     */
    private void dismiss() {
        // Dismiss connection dialog.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }

        // Dismiss alert dialog.
        if (mAlertDialog != null && mAlertDialog.isShowing())
            mAlertDialog.dismiss();
    }

    /**
     * Sleeps 400 ms on whatever thread delivered onConnected, then posts a "mesh_network" write
     * with no credentials to the UI thread.
     */
    private void kickOut() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceController.write("mesh_network");
            }
        });

    }

    /**
     * Drops any delayed mesh operations stored under the device uuid before removing the device
     * record, then closes the helper and both dialogs.
     */
    private void removeFromAppDatabase() {
        Context appContext = SingletonApplication.INSTANCE.getApplicationContext();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(appContext);

        DelayedMeshOperationManager.removeOperation(mContext, mDevice.uuid);
        DevicesDbHelper.removeDevice(dbHelper, mDevice);
        dbHelper.close();

        dismiss();
    }

    /**
     * The new mesh id is sent low byte first and only its low 16 bits are kept: for meshId 0x1234,
     * arg1 is 0x34 and arg2 is 0x12.
     */
    private void setMeshAddress(DeviceController deviceController) {
        mDevice.meshId = MeshUtils.createMeshId(mContext, mDevice.hardwareAddress);
        byte arg1 = (byte) (mDevice.meshId & 0xFF);
        byte arg2 = (byte) ((mDevice.meshId >> 8) & 0xFF);
        deviceController.write("mesh_address", arg1, arg2);
    }

    /**
     * The cast throws ClassCastException if the controller is not a TelinkMeshController; the
     * write is addressed to the meshId the device holds at this moment.
     */
    private void setMeshGroup(DeviceController deviceController) {
        ((TelinkMeshController) deviceController).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(mContext, mDevice)});
    }

    /**
     * Sends name, password and LTK in that order; a key missing from the map is passed as null.
     */
    private void setMeshNetwork(DeviceController deviceController) {
        // Get the mesh credentials
        Map<String, String> creds = CredentialsUtils.getCredentialsWithInit(mContext);
        deviceController.write("mesh_network", creds.get("MESH_NAME"), creds.get("MESH_PASSWORD"), creds.get("MESH_LTK"));
    }

    private void showProgressDialog() {
        mProgressDlg = new ConnexionDialog(mContext);
        mProgressDlg.setCanceledOnTouchOutside(true);
        mProgressDlg.show();
    }

    /**
     * Keeps the built dialog so onShow can look up its views and dismiss can close it, and
     * registers this object for its show and dismiss events.
     */
    @Override
    public AlertDialog create() {
        mAlertDialog = super.create();
        mAlertDialog.setOnShowListener(this);
        mAlertDialog.setOnDismissListener(this);
        return mAlertDialog;
    }

    public void init() {
        create().show();
    }

    /**
     * Button labels come from onShow, so each branch matches one label. If the device can be
     * reset, Keep or Reset connects, and if it cannot, Cancel only closes. Ignore, shown for a
     * resettable device that is not unpaired, only closes; Delete removes the device from the
     * database.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_or_keep_btn) {
            if (mDevice.canBeResetFromApp()) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                });
            } else {
                dismiss();
            }
        } else if (view.getId() == R.id.remove_btn) {
            if (!Device.isMeshDeviceUnpaired(mDevice.friendlyName) && mDevice.canBeResetFromApp()) {
                // Ignore
                dismiss();
            } else {
                // Remove on database
                removeFromAppDatabase();
            }
        }
    }

    /**
     * Only a friendlyName exactly equal to "unpaired" takes the provisioning path; every other
     * name goes through kickOut.
     */
    @Override
    public void onConnected(DeviceController controller) {
        mDeviceController = controller;

        if (mDevice.friendlyName.equals("unpaired")) {
            add();
        } else {
            kickOut();
        }
    }

    /**
     * Any disconnect reported while listening ends the flow: both dialogs close and the
     * interruption is reported in a toast.
     */
    @Override
    public void onDisconnected(DeviceController controller, int... arg1) {
        dismiss();
        Toast.makeText(mContext, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onChange(DeviceController controller, String field, Object... parameters) {
    }

    /**
     * The listener is removed before disconnecting, so this dialog stops receiving callbacks for
     * the controller it opened.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }
    }

    /**
     * Only a "mesh_network" read whose first parameter is Boolean true acts: it clears the
     * preference stored under the device uuid and closes the dialogs. Other fields, false, or an
     * empty result are ignored.
     */
    @Override
    public void onRead(DeviceController controller, String field, Object... parameters) {
        switch (field) {
            case "mesh_network":
                if (parameters.length != 0 && parameters[0] instanceof Boolean && (boolean) parameters[0]) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    preferences.edit().remove(mDevice.uuid).apply();
                    dismiss();
                }
                break;
        }
    }

    /**
     * Views are looked up here rather than in the constructor because they exist only once the
     * dialog is shown. The first branch covers unpaired or non-resettable devices and offers
     * Delete plus Keep or Cancel. The else branch covers paired, resettable devices and offers
     * Ignore plus Reset.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        TextView info = (TextView) mAlertDialog.findViewById(R.id.information_tv);
        Button remove = (Button) mAlertDialog.findViewById(R.id.remove_btn);
        Button add_or_keep = (Button) mAlertDialog.findViewById(R.id.add_or_keep_btn);

        if (Device.isMeshDeviceUnpaired(mDevice.friendlyName) || !mDevice.canBeResetFromApp()) {
            info.setText(String.format(getContext().getString(R.string.unpaired_mesh_light_dialog_text), mFriendlyName));
            remove.setText(R.string.delete);
            if (mDevice.canBeResetFromApp()) {
                add_or_keep.setText(R.string.keep);
            } else {
                add_or_keep.setText(R.string.cancel);
            }
        } else {
            info.setText(String.format(getContext().getString(R.string.reset_mesh_light_dialog_text), mFriendlyName));
            remove.setText(R.string.ignore);
            add_or_keep.setText(R.string.reset);
        }

        remove.setOnClickListener(this);
        add_or_keep.setOnClickListener(this);
    }

    /**
     * Only on the kickOut path (name not "unpaired") does the "mesh_network" write close the
     * dialogs; on the provisioning path they stay open until onRead confirms or the link drops.
     */
    @Override
    public void onWrite(DeviceController controller, String field, Object... parameters) {
        if (!mDevice.friendlyName.equals("unpaired")) {
            switch (field) {
                case "mesh_network":
                    dismiss();
                    break;
            }
        }
    }

}
