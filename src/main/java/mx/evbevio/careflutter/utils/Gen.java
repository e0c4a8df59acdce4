/*
 * Device-identity helpers that keep their state in static fields. init stores the Context that
 * getImei depends on, so init must run first. getImei returns the telephony device id when
 * phone-state permission is granted. If that id is null it falls back to the wlan0 MAC with colons
 * removed, and if the telephony lookup throws it falls back to the Wi-Fi connection MAC. location
 * is a shared public field that nothing here writes.
 */
package mx.evbevio.careflutter.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Gen {
    public static Location location;
    static Context context;
    public static void init(Context context){
        Gen.context = context;
    }


    /**
     * Without the READ_PHONE_STATE permission the result is an empty string rather than an
     * exception.
     */
    public static String getImei() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            String imei = "";
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = telephonyManager.getDeviceId();
                if (imei == null) {
                    imei = getMacAddr().replaceAll(":", "");
                }
            } catch (Exception ex) {
                Log.d("Gen", "ERROR: getImei : " + Log.getStackTraceString(ex));
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                return wm.getConnectionInfo().getMacAddress();
            }
            return imei;
        } else {
            return "";
        }
    }


    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 (case-insensitive) is used, and the first match
                // ends the method.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte is masked to 0..255 and written without zero padding, so the bytes
                    // 0x0A, 0xFF become "a:ff:" before the trailing colon is removed.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // Reached when no wlan0 interface exists or listing the interfaces throws; the exception
        // is swallowed silently.
        return "02:00:00:00:00:00";
    }
}
