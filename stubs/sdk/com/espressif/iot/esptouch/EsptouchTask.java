// Stand-in for ESP-Touch provisioning (served by no registry; the device it sends the Wi-Fi to can't be had here), written from
// the app's callers: it answers as one device joining the given network would, its MAC derived from the SSID, BSSID and password.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final String ssid, bssid, password;
    private volatile boolean interrupted;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        ssid = apSsid;
        bssid = apBssid;
        password = apPassword;
    }

    /** One result a device: the one device that joined, or a failed or cancelled result. */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        boolean suc = !interrupted && ssid != null && !ssid.isEmpty();
        results.add(new Result(suc, interrupted, suc ? deviceMac() : null));
        return results;
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }

    private String deviceMac() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((ssid + "|" + bssid + "|" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) mac.append(String.format("%02x", digest[i] & 0xff));
            return mac.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc, cancelled;
        private final String bssid;

        Result(boolean suc, boolean cancelled, String bssid) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
        }

        @Override public boolean isSuc() { return suc; }
        @Override public String getBssid() { return bssid; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public String toString() { return "suc=" + suc + ", cancelled=" + cancelled + ", bssid=" + bssid; }
    }
}
