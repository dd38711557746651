/* Stand-in for the UVC camera library (no registry serves the build this app calls): a frame size
 * the camera reports. */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
