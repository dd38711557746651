/* Stand-in for the UVC camera library (no registry serves the build this app calls, and its camera
 * code needs Android's native libraries and a real camera): plays a USB camera plainly. Stills are
 * real PNG files of the preview size, recordings real files; the camera's messages and button
 * presses are sent by whoever acts as the camera, through sendMessage and pressButton. */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IMsgCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.CameraViewInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UVCCameraHandlerMultiSurface extends AbstractUVCCameraHandler {

    private static final String TAG = "UVCCameraHandler";

    /** The sizes a camera reports unless told otherwise. */
    public static final List<Size> DEFAULT_SIZES = Collections.unmodifiableList(
            Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)));

    private static volatile List<Size> sSupportedSizes = DEFAULT_SIZES;
    private static volatile UVCCameraHandlerMultiSurface sCurrent;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Surface> mSurfaces = new HashMap<Integer, Surface>();
    private final int mWidth, mHeight;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private List<Size> mRes;
    private boolean mPreviewing, mReleased;
    private int mPersonalValue;
    private Size mSaveSize;
    private FileOutputStream mRecording;
    private String mRecordingPath;
    private IMsgCallback mMsgCallback;
    private IButtonCallback mButtonCallback;
    private OnResultListener mResultListener;

    private UVCCameraHandlerMultiSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static UVCCameraHandlerMultiSurface createHandler(Activity parent, CameraViewInterface cameraView,
            int encoderType, int width, int height) {
        UVCCameraHandlerMultiSurface handler = new UVCCameraHandlerMultiSurface(width, height);
        sCurrent = handler;
        return handler;
    }

    public static UVCCameraHandlerMultiSurface createHandler(Activity parent, CameraViewInterface cameraView,
            int encoderType, int width, int height, int format) {
        return createHandler(parent, cameraView, encoderType, width, height);
    }

    /** Sets the sizes cameras report after open; null makes them report none. */
    public static void setSupportedSizes(List<Size> sizes) {
        sSupportedSizes = sizes;
    }

    /** The handler created last. */
    public static UVCCameraHandlerMultiSurface getCurrent() {
        return sCurrent;
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
        List<Size> sizes = sSupportedSizes;
        mRes = sizes == null ? null : new ArrayList<Size>(sizes);
    }

    /** Stops recording and preview; getRes gives null again. */
    public synchronized void close() {
        stopRecording();
        stopPreview();
        mCtrlBlock = null;
        mRes = null;
    }

    public synchronized void release() {
        close();
        mSurfaces.clear();
        mReleased = true;
    }

    /** The camera's sizes once open, null before. */
    public synchronized List<Size> getRes() {
        return mRes;
    }

    public synchronized void startPreview() {
        mPreviewing = mCtrlBlock != null;
    }

    public synchronized void stopPreview() {
        mPreviewing = false;
    }

    public synchronized void addSurface(int surfaceId, Surface surface, boolean isRecordable) {
        mSurfaces.put(surfaceId, surface);
    }

    public synchronized void removeSurface(int surfaceId) {
        mSurfaces.remove(surfaceId);
    }

    /** Writes the current frame (blank here) as a PNG of the preview size, then reports type 4. */
    public synchronized void captureStill(String path) {
        if (mCtrlBlock == null) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w(TAG, e);
            return;
        } finally {
            frame.recycle();
        }
        report(4, path);
    }

    /** Creates the video file and reports type 5. */
    public synchronized void startRecording(String path) {
        if (mCtrlBlock == null || mRecording != null) {
            return;
        }
        try {
            mRecording = new FileOutputStream(path);
        } catch (IOException e) {
            Log.w(TAG, e);
            return;
        }
        mRecordingPath = path;
        report(5, path);
    }

    /** Finishes the video file and reports type 6. */
    public synchronized void stopRecording() {
        if (mRecording == null) {
            return;
        }
        try {
            mRecording.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        mRecording = null;
        report(6, mRecordingPath);
    }

    public synchronized void setSaveWidthHeight(int width, int height) {
        mSaveSize = new Size(width, height);
    }

    public synchronized void setPersonalValue(int value) {
        mPersonalValue = value;
    }

    public synchronized void setMsgCallback(IMsgCallback callback) {
        mMsgCallback = callback;
    }

    public synchronized void setButtonCallback(IButtonCallback callback) {
        mButtonCallback = callback;
    }

    public synchronized void setOnResultListenner(OnResultListener listener) {
        mResultListener = listener;
    }

    /** Acting as the camera: delivers a message to the message callback on the calling thread. */
    public void sendMessage(String msg) {
        IMsgCallback callback;
        synchronized (this) {
            callback = mMsgCallback;
        }
        if (callback != null) {
            callback.onMsg(msg);
        }
    }

    /** Acting as the camera: delivers a hardware button press on the calling thread. */
    public void pressButton(int button, int state) {
        IButtonCallback callback;
        synchronized (this) {
            callback = mButtonCallback;
        }
        if (callback != null) {
            callback.onButton(button, state);
        }
    }

    public int getPreviewWidth() {
        return mWidth;
    }

    public int getPreviewHeight() {
        return mHeight;
    }

    public synchronized boolean isPreviewing() {
        return mPreviewing;
    }

    public synchronized boolean isReleased() {
        return mReleased;
    }

    public synchronized int getPersonalValue() {
        return mPersonalValue;
    }

    /** The size last given to setSaveWidthHeight, or null. */
    public synchronized Size getSaveSize() {
        return mSaveSize;
    }

    /** Results reach the listener on the main thread. */
    private void report(final int type, final String path) {
        final OnResultListener listener = mResultListener;
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCaptureResult(type, path);
            }
        });
    }
}
