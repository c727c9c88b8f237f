// Stand-in for Espressif's ESP-Touch library, written from WifiManagePlug's calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    boolean isSuc();

    /** The device's BSSID as 12 lowercase hex digits. */
    String getBssid();

    InetAddress getInetAddress();

    boolean isCancelled();
}
