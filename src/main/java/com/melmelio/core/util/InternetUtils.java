package com.melmelio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melmelio.smart.control.common.Log;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public final class InternetUtils {

    public final static String TAG = "InternetUtils";

    public static final String UNKOWN_SSID = "unknown ssid";

    public static final String AWOX_ACCESS_POINT_SSID = "APConfig";
    public static final String AWOX_ACCESS_POINT_SSID_OLD = "Awoxconfig";

    public static final String CHECK_INTERNET_ACCESS_URL = "https://www.yahoo.com";

    private static RequestQueue sRequestQueue;

    /**
     * Get Ip Address from Context (generally from an Activity).
     * The ip must be v4. If ip is v6, it will not return an ip address.
     *
     * @param context from any Activity for example
     * @return ip address (String of 4 numbers separated by a dot)
     */
    public static String getIpAddress(Context context) {
        // Only the DHCP address of the Wi-Fi interface is read, so the result is the Wi-Fi IPv4
        // address even when another network is active.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        InetAddress ipAddress = intToInetAddress(wifiManager.getDhcpInfo().ipAddress);

        // Remove the first character which is a '/'
        return ipAddress.toString().substring(1);
    }

    public static InetAddress intToInetAddress(int hostAddress) {
        // The DHCP int holds the first octet in its lowest byte, so bytes are taken low to high.
        // Example: 0x0101A8C0 gives C0 A8 01 01, which is 192.168.1.1.
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress rejects only arrays whose length is not 4 or 16, and this array always
            // has 4 bytes, so this branch cannot be reached.
            throw new AssertionError();
        }
    }

    /**
     * Check internet connexion from context.
     * Context can be an Activity or Application context.
     *
     * @param context to access network system service
     * @param listener to return result
     */
    public static void isInternetAccessWorking(Context context, InternetAccessListener listener) {

        // The check is asynchronous and the listener gets exactly one call. Any successful
        // response means true. Volley errors, including timeouts and non-2xx statuses, mean false.
        // The "internet.check_url" system property points the check elsewhere (tests, runs on this machine).
        StringRequest stringRequest = new StringRequest(Request.Method.GET, System.getProperty("internet.check_url", CHECK_INTERNET_ACCESS_URL),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.hasInternet(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.hasInternet(false);
            }
        });

        // Add the request to the RequestQueue.
        RequestQueue queue;
        synchronized (InternetUtils.class) {
            if (sRequestQueue == null) {
                sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            queue = sRequestQueue;
        }
        // A single queue is built once and shared by all calls.
        queue.add(stringRequest);
    }

    public interface InternetAccessListener {
        void hasInternet(Boolean hasInternet);
    }

    /**
     * Check if Wifi is available, i.e. Connected or Connecting.
     *
     * @param context to access network system service.
     * @return True if wifi is enabled (and thus available), False otherwise
     */
    public static boolean isWifiAvailable(Context context) {
        // Calling ConnectivityManager for Wifi checking
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // This is true only while the Wi-Fi link is connected or connecting, not merely when Wi-Fi
        // is enabled.
        return info.isConnectedOrConnecting();
    }

    /**
     * This functions allow to know if a given device is connected
     * to an Awox device Access Point.
     *
     * @param ssid to be tested
     * @return True if SSID is an Access Point. False otherwise.
     */
    public static boolean isAwoxDeviceAccessPoint(String ssid) {
        // This is a case-sensitive prefix match, and a null SSID throws.
        return ssid.startsWith(AWOX_ACCESS_POINT_SSID) || ssid.startsWith(AWOX_ACCESS_POINT_SSID_OLD);
    }

    /**
     * This functions checks if the phone is connected to Wifi, and access to the Internet.
     * It also handles mobile data cases, as it returns true with mobile data.
     *
     * @param context to access network system service.
     * @return True if internet is available, False otherwise
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This reports link state only and does no reachability check. Mobile data is looked at
        // only when Wi-Fi is not connected.
        boolean bIsWifiConnected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        boolean bIsMobileConnected = false;

        if (!bIsWifiConnected) {
            final NetworkInfo mobileNwInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A null info, meaning no mobile network entry, counts as not connected.
            bIsMobileConnected = (mobileNwInfo != null && mobileNwInfo.isConnected());
        }

        return (bIsWifiConnected || bIsMobileConnected);
    }

    /**
     * This functions checks if wifi is available and if the soft access to the Internet is OK.
     * It does NOT check if some device permissions have been granted to deny internet access.
     *
     * @param context to access network system service.
     * @return True if internet is available, False otherwise
     */
    public static boolean isWifiConnectedToInternet(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only an active Wi-Fi network counts, so the ping never runs over mobile data.
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI) { // NetworkInfo may be null if data traffic is disable or no mobile network or no wifi connection
            Process p1 = null;
            try {
                // waitFor blocks the calling thread until ping exits, so calling this on the main
                // thread stalls the UI. Exit status 0 means at least one reply came back.
                p1 = Runtime.getRuntime().exec("ping -c 1 www.yahoo.com");

                return (p1.waitFor() == 0);
            } catch (Exception e) {
                // Any failure to start or wait for ping, including interruption, is reported as no
                // Internet.
                return false;
            } finally {
                if (p1 != null) {
                    closeQuietly(p1.getInputStream());
                    closeQuietly(p1.getErrorStream());
                    closeQuietly(p1.getOutputStream());
                    p1.destroy();
                }
            }
        }

        return false;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Makes sure phone is connected to the Access Point passed as parameter.
     *
     * @param ssid related to access point
     * @param wifiPassword related to access point
     * @param wifiManager from context
     */
    public static void connectOperatingSystemToWifiAccessPoint(String ssid, String wifiPassword, WifiManager wifiManager) {
        //first set up WiFi network configuration.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID and PSK wrapped in double quotes when they are plain
        // text rather than hex.
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + wifiPassword + "\"";

        // Now, we have a configuration, we can ask OS to save it.
        wifiManager.addNetwork(wifiConfig);

        // Connect to the saved network matching the SSID.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) {
            return;
        }
        for (WifiConfiguration i : list) {
            // The saved entries hold the quoted form, so the comparison uses the same quoting.
            // Only the first match is enabled.
            if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                // Passing true disables every other saved network, so the OS cannot roam back to
                // another access point. If no entry matches, nothing is changed.
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();

                break;
            }
        }
    }

    // If it is API 21 or above, then we must still make sticky wifi
    public static void stickToWifiConnexion(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            try {
                // The whole process is bound to the first Wi-Fi network that appears, so traffic
                // goes over Wi-Fi even if it has no Internet access. The binding lasts until
                // resetStickyWifiPreference. Below Lollipop nothing happens.
                connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    /**
                     * This is called when we have a new specified network available.
                     * @param network the new network we have to bind on
                     */
                    @Override
                    public void onAvailable(Network network) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            //noinspection deprecation
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }

                        // Unregister after we do this
                        connectivityManager.unregisterNetworkCallback(this);
                    }
                });
            } catch (SecurityException e) {
                // Without permission to request networks, the failure is only logged and no
                // binding is made.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * This functions allows to deny restrictive network option set by stickToWifiConnexion function.
     *
     * @param context to access network system service
     */
    public static void resetStickyWifiPreference(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Passing null removes the process binding, and traffic again follows the system
            // default network.
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    public static String removeQuote(String s) {
        // Only a matching pair of outer quotes is stripped. "\"APConfig\"" becomes APConfig, while
        // a lone "\"" is returned unchanged.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }

        return s;
    }

    public static String intToIp(int i) {
        return ((i >> 24) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                (i & 0xFF);
    }

    public static byte[] getOriginalSsidBytes(WifiInfo info) {
        try {
            // Hidden framework methods are reached by reflection to get the raw SSID octets rather
            // than the decoded string.
            @SuppressWarnings("JavaReflectionMemberAccess") Method method = info.getClass().getMethod("getWifiSsid");

            method.setAccessible(true);
            Object wifiSsid = method.invoke(info);

            method = wifiSsid.getClass().getMethod("getOctets");

            method.setAccessible(true);

            return (byte[]) method.invoke(wifiSsid);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Any reflective failure returns null, so callers must handle null. Other runtime
        // exceptions still propagate.
        return null;
    }

}
