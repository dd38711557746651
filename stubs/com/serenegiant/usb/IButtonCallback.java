/* Stand-in for the UVC camera library (no registry serves the build this app calls): receives
 * presses of the camera's hardware buttons. */
package com.serenegiant.usb;

public interface IButtonCallback {
    void onButton(int button, int state);
}
