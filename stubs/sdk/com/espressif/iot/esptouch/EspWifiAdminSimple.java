// Replacement for ESP-Touch's Wi-Fi helper (served by no registry), written from the app's callers: the connected network read from WifiManager.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;

public class EspWifiAdminSimple {
    private final WifiManager wifiManager;

    public EspWifiAdminSimple(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private WifiInfo connection() {
        WifiInfo info = wifiManager == null || !wifiManager.isWifiEnabled() ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid == null || ssid.isEmpty() || ssid.equals("<unknown ssid>") || ssid.equals("0x") ? null : info;
    }

    /** The connected network's name without the quotes WifiInfo puts round a text name; null when none. */
    public String getWifiConnectedSsid() {
        WifiInfo info = connection();
        if (info == null) return null;
        String ssid = info.getSSID();
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /** The connected access point's BSSID (its MAC address); null when none. */
    public String getWifiConnectedBssid() {
        WifiInfo info = connection();
        return info == null ? null : info.getBSSID();
    }

    /** The name as text: WifiInfo gives a name it cannot show as text as hex digits, which are decoded here. */
    public String getWifiConnectedSsidAscii(String ssid) {
        WifiInfo info = connection();
        if (ssid == null || info == null || !ssid.equals(info.getSSID()) || !ssid.matches("([0-9a-fA-F]{2})+")) return ssid;
        byte[] bytes = new byte[ssid.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(ssid.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, StandardCharsets.ISO_8859_1); // one char a byte
    }
}
