/*
 * Collects identifiers and network addresses of the Android device and returns them to the web
 * layer as one JSON object. A "getInfo" call reaches execute, which fills a MobileDeviceInfo
 * through fillDeviceInfo, copies its fields into JSON under snake_case keys, adds the carrier and
 * Wi-Fi IPv4 strings, and sends the object through the success callback. Every lookup runs
 * synchronously on the thread that called execute, and the helpers reach the system through the
 * Cordova activity.
 */
package com.melrinia.cordova.plugin.deviceinfo;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends CordovaPlugin{

    /**
     * Plain holder filled by fillDeviceInfo and read by execute straight afterwards, so any field
     * not set keeps its default: null for strings, 0 for deviceType.
     */
    public class MobileDeviceInfo {
        public String uuid;
        public String imei;
        public String imsi;
        public String iccid;
        public String macWifi;
        public String macBluetooth;
        public int deviceType;

        public String getUuid() {
            return uuid;
        }

        public String getImei() {
            return imei;
        }

        public String getImsi() {
            return imsi;
        }

        public String getIccid() {
            return iccid;
        }

        public String getMacWifi() {
            return macWifi;
        }

        public String getMacBluetooth() {
            return macBluetooth;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public void setIccid(String iccid) {
            this.iccid = iccid;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }

        public void setMacBluetooth(String macBluetooth) {
            this.macBluetooth = macBluetooth;
        }

        public void setMacWifi(String macWifi) {
            this.macWifi = macWifi;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if ("getInfo".equals(action)) {
            MobileDeviceInfo mobileDeviceInfo = new MobileDeviceInfo();
            // fillDeviceInfo sets uuid, the two MAC strings and the device type; imei, imsi and
            // iccid keep their null defaults when they are read below.
            fillDeviceInfo(mobileDeviceInfo);

            JSONObject result = new JSONObject();
            result.put("uuid", mobileDeviceInfo.getUuid());
            result.put("imei", mobileDeviceInfo.getImei());
            result.put("imsi", mobileDeviceInfo.getImsi());
            result.put("iccid", mobileDeviceInfo.getIccid());
            result.put("mac_wifi", mobileDeviceInfo.getMacWifi());
            result.put("mac_bluetooth", mobileDeviceInfo.getMacBluetooth());
            result.put("device_type", mobileDeviceInfo.getDeviceType());
            result.put("carrier_ip", getCarrierIp());
            result.put("wifi_ip", getWiFiIp());

            callbackContext.success(result);
            return true;
        } else {
            // Any other action returns false, which Cordova reports back to JavaScript as an
            // invalid action.
            return false;
        }
    }

    public void fillDeviceInfo(MobileDeviceInfo mobileDeviceInfo) {
        Context context = cordova.getActivity().getApplicationContext();
        mobileDeviceInfo.setUuid(getUuid(context));
        mobileDeviceInfo.setMacWifi(getMacWifi(context));
        mobileDeviceInfo.setMacBluetooth(getMacBluetooth(context));
        mobileDeviceInfo.setDeviceType(getDeviceType(context));
    }

    /**
     * The value is read from secure settings rather than generated, so repeated calls return the
     * same stored string.
     */
    public String getUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public String getImsi(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }

    public String getIccid(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimSerialNumber();
    }

    public String getMacWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Reads the entry literally named "bluetooth_address" from secure settings;
     * Settings.Secure.getString yields null when there is no such entry.
     */
    public String getMacBluetooth(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    /**
     * Returns 0 only when the screen size class is large or bigger and the density is one of the
     * five listed; every other case, including any small or normal screen, returns 1.
     */
    public int getDeviceType(Context context) {
        // The mask keeps just the size bits of screenLayout, and the size constants rise from
        // small to xlarge, so >= LARGE accepts both large and xlarge.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            DisplayMetrics metrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: a large screen at 240 dpi matches DENSITY_HIGH and returns 0, while the
            // same screen at 400 dpi matches no case, falls out of the switch and returns 1.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_DEFAULT://160
                case DisplayMetrics.DENSITY_HIGH://240
                case DisplayMetrics.DENSITY_TV://213
                case DisplayMetrics.DENSITY_XHIGH://320
                case DisplayMetrics.DENSITY_XXHIGH://480
                    return 0;
            }
        }

        return 1;
    }

    private String getWiFiIp() {
        WifiManager WifiMan = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo WifiInf = WifiMan.getConnectionInfo();

        int ipAddress = WifiInf.getIpAddress();
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        try {
            InetAddress.getByName(ip);
            return ip;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the first IPv4 address, in enumeration order, that is not loopback and is not on the
     * interface named "wlan0". Returns "" when none qualifies or the interfaces cannot be listed.
     */
    private String getCarrierIp() {
        String carrierIP = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only the interface literally named "wlan0" is excluded. IPv6 entries are
                    // skipped, and the inner loop moves on to that interface's next address.
                    if (!inetAddress.isLoopbackAddress() && !intf.getName().equals("wlan0") && (inetAddress instanceof Inet4Address)) {
                        carrierIP = inetAddress.getHostAddress();
                        return carrierIP;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return carrierIP;
    }
}
