/* Stand-in for the UVC camera library (no registry serves the build this app calls): only the
 * interface that screens owning a USB monitor implement. */
package com.serenegiant.usb;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
