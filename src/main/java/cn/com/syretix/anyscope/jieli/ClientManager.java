package cn.com.syretix.anyscope.jieli;

import com.jieli.lib.dv.control.DeviceClient;

/** Holds the app's one device client. */
public class ClientManager {
    private static final DeviceClient client = new DeviceClient();

    public static DeviceClient getClient() {
        return client;
    }
}
