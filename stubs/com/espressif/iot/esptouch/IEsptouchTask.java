// Stand-in for Espressif's ESP-Touch library, written from WifiManagePlug's calls.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until the devices answered, the timeout passed or interrupt() was called. */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
