/* Stand-in for the scope vendor's device SDK (no registry serves it): hears DeviceClient's connection states. */
package com.jieli.lib.dv.control.connect.listener;

/** States: 0 connected; 1 connection closed by the device, -1 connection error, after connecting; 3 could not connect, 4 connecting timed out. */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
