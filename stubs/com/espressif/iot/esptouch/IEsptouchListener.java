// Stand-in for Espressif's ESP-Touch library, written from WifiManagePlug's calls.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {

    void onEsptouchResultAdded(IEsptouchResult result);
}
