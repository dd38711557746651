/* Stand-in for the UVC camera library (no registry serves the build this app calls): the base of
 * the camera handlers, here only carrying their result listener. */
package com.serenegiant.usbcameracommon;

public abstract class AbstractUVCCameraHandler {

    /** type 4: still saved; 5: recording started; 6: recording finished. path names the file. */
    public interface OnResultListener {
        void onCaptureResult(int type, String path);
    }
}
