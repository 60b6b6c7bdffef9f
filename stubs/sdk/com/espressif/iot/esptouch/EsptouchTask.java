// Stand-in for ESP-Touch provisioning (served by no registry; the device it sends the Wi-Fi to can't be had here), written from
// the app's callers: each run answers as one new device joining the given network, its MAC six random bytes (each real
// device has its own MAC, so two runs on one network are two devices).
package com.espressif.iot.esptouch;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private final String ssid;
    private volatile boolean interrupted;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        ssid = apSsid;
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

    private static String deviceMac() {
        byte[] bytes = new byte[6];
        new SecureRandom().nextBytes(bytes);
        StringBuilder mac = new StringBuilder();
        for (byte b : bytes) mac.append(String.format("%02x", b & 0xff));
        return mac.toString();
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
