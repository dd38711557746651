/* Stand-in for the UVC camera library (no registry serves the build this app calls): a view that
 * shows the camera's preview. */
package com.serenegiant.widget;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);

    /** Width over height; the view keeps that shape inside the space it is given. */
    void setAspectRatio(double aspectRatio);

    SurfaceTexture getSurfaceTexture();
}
