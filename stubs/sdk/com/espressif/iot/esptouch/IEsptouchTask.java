// Stand-in for ESP-Touch (served by no registry), written from the app's callers: a provisioning run.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
