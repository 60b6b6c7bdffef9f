// Stand-in for ESP-Touch (served by no registry), written from the app's callers: the answer of a provisioned device.
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    boolean isSuc();

    /** The device's own MAC address, 12 hex digits. */
    String getBssid();

    boolean isCancelled();
}
