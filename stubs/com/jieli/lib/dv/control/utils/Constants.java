/* Stand-in for the scope vendor's device SDK (no registry serves it): describes DeviceClient's connection states. */
package com.jieli.lib.dv.control.utils;

public class Constants {
    public static String getConnectDescription(int state) {
        switch (state) {
            case 0:
                return "connected";
            case 1:
                return "disconnected by the device";
            case -1:
                return "connection error";
            case 3:
                return "could not connect";
            case 4:
                return "connecting timed out";
            default:
                return "unknown state " + state;
        }
    }
}
