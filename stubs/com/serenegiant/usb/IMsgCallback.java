/* Stand-in for the UVC camera library (no registry serves the build this app calls): receives the
 * camera's text messages, such as "1-x-45" or "2-1". */
package com.serenegiant.usb;

public interface IMsgCallback {
    void onMsg(String msg);
}
