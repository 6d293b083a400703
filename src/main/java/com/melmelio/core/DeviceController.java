package com.melmelio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles connections to devices.
 * As devices support different connection types, each connection type has to implement this abstract class.
 * You can verify which properties are available by checking {@link Device} getProperties() method.
 *
 */
public abstract class DeviceController {
    /**
     * Unchecked cast of an object to a typed ArrayList
     *
     * @param c object holding an ArrayList
     * @param <T> type returned after cast (can be left to automatic inference)
     * @return the same object as a typed ArrayList
     */
    public static <T> ArrayList<T> cast(Object c) {
        // The runtime cast only checks that c is an ArrayList, so a different type throws
        // ClassCastException here and null passes through as null. Elements are not checked, so a
        // wrong element type fails only later, when an element is used as T.
        return (ArrayList<T>) c;
    }

    /**
     * @return the range containing the current hour of the day, formatted: "[number, number)"
     */
    public static String getRangeHour() {
        // This uses the default time zone. HOUR_OF_DAY is 0 to 23.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Ranges are half-open and do not overlap. For example, 14 gives "[9, 17)", while 23 and 0
        // to 4 all fall through to "[23, 5)".
        return hour == 5 ? "[5, 6)" :
                hour == 6 ? "[6, 7)" :
                        hour == 7 ? "[7, 8)" :
                                hour == 8 ? "[8, 9)" :
                                        hour >= 9 && hour < 17 ? "[9, 17)" :
                                                hour >= 17 && hour < 19 ? "[17, 19)" :
                                                        hour >= 19 && hour < 21 ? "[19, 21)" :
                                                                hour >= 21 && hour < 22 ? "[21, 22)" :
                                                                        hour == 22 ? "[22, 23)" :
                                                                                "[23, 5)";
    }

    /** Default count of reconnection attempt on unexpected disconnection */
    public static final int DEFAULT_COUNT = 5;
    /** Disconnection status for which no reconnection is attempted */
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    /** See {@link #isDiscoModeOn()} */
    public boolean isDiscoModeOn = false;
    /** See {@link #isProvisioningRunning()} */
    public boolean isProvisioningRunning = false;

    /**
     * This is set from SingletonApplication in the constructor. It is null if
     * SingletonApplication.init(...) has not run yet.
     */
    public Context mContext = null;
    /** the device this controller handles */
    public Device mDevice = null;
    /** Contains connection events listener */
    public CopyOnWriteArrayList<DeviceListener> mListeners = new CopyOnWriteArrayList<>();

    /** currently connected or not */
    public boolean mConnected = false;
    /** currently connecting or not */
    public boolean mConnecting = false;
    /** Contains reconnection attempt count */
    public int mCount;
    /**
     * Holds the last values reported by onChange, onRead and onWrite, keyed by property. Each
     * report replaces the previous array for that key, and the posted runnables write it on the
     * main thread.
     */
    public HashMap<String, Object[]> mValues = null;
    /** Handler posting to the main thread */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * @param device  the device we're about to control (connect, …)
     */
    public DeviceController(Device device) {
        // SingletonApplication.INSTANCE.init(...) must have been called first, otherwise mContext
        // stays null.
        mContext = SingletonApplication.INSTANCE.getApplicationContext();
        mCount = DEFAULT_COUNT;
        mDevice = device;
        mConnected = false;
        mConnecting = false;
        mValues = new HashMap<>();
    }

    /**
     * Reports power and preset writes as Answers custom events
     *
     * @param event the written property
     * @param vars the written values
     */
    final void logAnswers(String event, Object... vars) {
        // Only "power_state" and "scenes" produce events; every other property is ignored.
        if ("power_state".equals(event)) {
            // vars[0] must be an Integer. Without it this throws ArrayIndexOutOfBoundsException;
            // null throws NullPointerException; another type throws ClassCastException. Any value
            // other than 1 is logged as PowerOff.
            if ((int) vars[0] == 1) {
                Answers.getInstance().logCustom(new CustomEvent("PowerOn"));
            } else {
                Answers.getInstance().logCustom(new CustomEvent("PowerOff"));
            }
        } else if ("scenes".equals(event)) {
            Answers.getInstance().logCustom(new CustomEvent("Preset"));
        }
    }

    public void connect() {
        // The state change and connectInternal run later on the main thread, not before connect()
        // returns. Retries from onDisconnected depend on this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With neither a BLE address nor an alternative connection type, a disconnect with
                // status -1 is reported. If mConnecting is still true, that report retries
                // connect() and uses up one of mCount each time. After DEFAULT_COUNT retries,
                // listeners get onDisconnected.
                if ((DeviceController.this.getDevice().getBleAddress() == null)
                        && (DeviceController.this.getDevice().getAlternativeConnectionType() == null)) {
                    Log.e(DeviceController.this, "Cannot connect to null bleAddress AND no alternative connection available ");
                    DeviceController.this.onDisconnected(-1);
                } else {
                    // mConnecting is set before connectInternal so that a disconnect reported
                    // during the attempt counts as a failed attempt and may retry.
                    mConnected = false;
                    mConnecting = true;

                    connectInternal();
                }
            }
        });
    }

    public abstract void connectInternal();

    public void disconnect() {
        // mConnecting is cleared before disconnectInternal so the resulting onDisconnected
        // notifies listeners instead of reconnecting.
        mConnected = false;
        mConnecting = false;

        disconnectInternal();
    }

    public abstract void disconnectInternal();

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on mDevice, so two controllers for equal devices are equal.
        if (this == obj)
            return true;
        if (!(obj instanceof DeviceController))
            return false;
        DeviceController other = (DeviceController) obj;
        if (mDevice == null) {
            if (other.mDevice != null)
                return false;
        } else if (!mDevice.equals(other.mDevice))
            return false;

        return true;
    }

    /**
     * the device we're about to control (connect, …)
     *
     * @return the device
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * get the last known values of a property
     *
     * @param property the property we want to read right now
     * @return the corresponding values or null
     */
    public Object[] getValues(String property) {
        // Returns null for a property that has never been reported.
        return mValues.get(property);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Only mDevice contributes, matching equals. A null device hashes to 31 * 17 = 527.
        result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
        return result;
    }


    /**
     * are currently connected or not
     *
     * @return the connection state
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * are currently connecting or not
     *
     * @return the connection state
     */
    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * @return true if disco mode is on
     */
    public boolean isDiscoModeOn() {
        return isDiscoModeOn;
    }

    /**
     * @return true if provisioning is running
     */
    public boolean isProvisioningRunning() {
        return isProvisioningRunning;
    }

    public void onChange(final String property, final Object... values) {
        // Callable from any thread. The cache update and listener calls run on the main thread in
        // posting order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cache is updated before the listeners run, so getValues inside a listener
                // returns these values.
                mValues.put(property, values);

                for (DeviceListener listener : mListeners) {
                    listener.onChange(DeviceController.this, property, values);
                }
            }
        });
    }

    public void onConnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A successful connection restores the full DEFAULT_COUNT retries for the next
                // failed attempt.
                mCount = DEFAULT_COUNT;
                mConnected = true;
                mConnecting = false;

                for (DeviceListener listener : mListeners) {
                    listener.onConnected(DeviceController.this);
                }
            }
        });
    }

    /**
     * @param status the cause of the disconnection (if known)
     * @return true if we tried to reconnect after the disconnection, false otherwise.
     */
    public boolean onDisconnected(final int status) {
        // Retries happen only while an attempt is in progress. onConnected clears mConnecting, so
        // a drop after a successful connection is reported without retrying. Status 0x16 is never
        // retried. With DEFAULT_COUNT 5, a failing connection is tried up to 5 more times before
        // listeners are told.
        if (mConnecting) {
            if (status != GATT_CONN_TERMINATE_LOCAL_HOST) {
                // attempt to reconnect:
                if (mCount > 0) {
                    // This runs on the caller's thread. Listeners get no callback for a retried
                    // attempt, and true is returned.
                    Log.e(this, "Try reconnecting to " + this.getDevice().hardwareAddress + " Attempt remaining = " + mCount);
                    mCount--;
                    connect();
                    return true;
                }
                // attempt to reconnect is over :
                mConnecting = false;
            }
        }

        // State reset and notification run on the main thread. False means no retry was started.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = false;
                mConnecting = false;
                mCount = DEFAULT_COUNT;

                for (DeviceListener listener : mListeners) {
                    listener.onDisconnected(DeviceController.this, status);
                }
            }
        });
        return false;
    }

    public void onMtuChanged(final int mtu, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : mListeners) {
                    listener.onMtuChanged(mtu, status);
                }
            }
        });
    }

    public void onRead(final String property, final Object... values) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // As in onChange, the cache is updated before listeners are called.
                mValues.put(property, values);

                for (DeviceListener listener : mListeners) {
                    listener.onRead(DeviceController.this, property, values);
                }
            }
        });
    }

    public void onWrite(final String property, final Object... values) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cache is updated first, then the event is logged; logAnswers requires an
                // Integer first value for "power_state".
                mValues.put(property, values);
                // report custom event onWrite :
                logAnswers(property, values);
                // A power or preset change the device confirmed counts as a successful action
                // (SmartControlActivity offers the rating prompt from 3 on).
                if ("power_state".equals(property) || "scenes".equals(property)) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    preferences.edit().putInt(Constants.PREF_KEY_SUCCESSFUL_ACTION_COUNT_KEY,
                            preferences.getInt(Constants.PREF_KEY_SUCCESSFUL_ACTION_COUNT_KEY, 0) + 1).apply();
                }

                for (DeviceListener listener : mListeners) {
                    listener.onWrite(DeviceController.this, property, values);
                }
            }
        });
    }

    public void read(String property) {
        // Does nothing while disconnected.
        if (isConnected()) {
            ArrayList<String> props = this.mDevice.getProperties();
            // An unsupported property falls back to reading "white_brightness" if the device has
            // it; otherwise nothing is read.
            if (props.contains(property)) {
                // case of normal property :
                readInternal(property);
            } else if (props.contains("white_brightness")) {
                // otherwise fall back to the white brightness :
                readInternal("white_brightness");
            }
        }
    }

    public abstract void readInternal(String property);

    public void registerDeviceListener(DeviceListener listener) {
        // Duplicates, by equals, are ignored. The copy-on-write list lets listeners register or
        // unregister during a dispatch; the running loop keeps its snapshot.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * @param isOn true when disco mode is on, false otherwise
     */
    public void setDiscoModeOn(boolean isOn) {
        this.isDiscoModeOn = isOn;
    }

    /**
     * @param isRunning true when provisioning mode is started
     */
    public void setProvisioningRunning(boolean isRunning) {
        this.isProvisioningRunning = isRunning;
    }

    public void subscribe(String property) {
        // Silently ignored when disconnected or when the device lacks the property.
        if (isConnected() && mDevice.getProperties().contains(property)) {
            subscribeInternal(property);
        }
    }

    public abstract void subscribeInternal(String property);

    public void unregisterDeviceListener(DeviceListener listener) {
        mListeners.remove(listener);
    }

    public void unsubscribe(String property) {
        // Silently ignored when disconnected or when the device lacks the property.
        if (isConnected() && mDevice.getProperties().contains(property)) {
            unsubscribeInternal(property);
        }
    }

    public abstract void unsubscribeInternal(String property);

    public void write(String property, Object... values) {
        // While disconnected, the values are dropped, not queued; only a connection is started.
        // The caller must write again after onConnected.
        if (isConnected()) {
            writeInternal(property, values);
        } else {
            Log.e("DeviceController", "write() Cannot write property " + property + " because device not connected : " + mDevice);
            connect();
        }
    }

    public abstract void writeInternal(String property, Object... values);

    /**
     * listen to {@link #connect()} and property changes
     */
    public interface DeviceListener {
        /**
         * Called when a property changed
         *
         * @param controller the responsible controller
         * @param property   the changed property
         * @param values     the new properties set values
         */
        void onChange(DeviceController controller, String property, Object... values);

        /**
         * Called when the controller is connected
         *
         * @param controller the responsible controller
         */
        void onConnected(DeviceController controller);

        /**
         * Called when the controller is disconnected
         *
         * @param controller the responsible controller
         * @param status     the cause of the disconnection (if known)
         */
        void onDisconnected(DeviceController controller, int... status);

        /**
         * Receives the MTU and status given to DeviceController.onMtuChanged, without the
         * controller.
         */
        void onMtuChanged(int mtu, int status);

        /**
         * Called when a property has been read
         *
         * @param controller the responsible controller
         * @param property   the read property
         * @param values     the read property value
         */
        void onRead(DeviceController controller, String property, Object... values);

        /**
         * Called when a property has been written
         *
         * @param controller the responsible controller
         * @param property   the written property
         * @param values     the written property value
         */
        void onWrite(DeviceController controller, String property, Object... values);
    }
}
