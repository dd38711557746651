/*
 * Shows a live picture from a USB video-class camera and lets the user take photos, record video,
 * mirror the image, and pan, zoom or rotate it. onCreate builds the views, a USBMonitor and a
 * camera handler. The monitor's onConnect opens the handler and calls startPreview, which polls
 * getRes, picks the widest size and rebuilds the handler through updateRes; startview then
 * attaches the view's surface. Touches go through onTouchEvent to three gesture detectors, which
 * edit the shared mMatrix in landscape or the view's own scale, translation and rotation in
 * portrait; setScreen resets that state whenever orientation or AR mode changes. Teardown paths
 * release the handler and the monitor under mSync and set both to null.
 */
package cn.com.syretix.anyscope.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import syretix.common.Utilities;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.jieli.MainApplication;
import cn.com.syretix.anyscope.widget.freespacemonitor.FreeSpaceMonitor;
import cn.com.syretix.anyscope.widget.media.IjkVideoView;

import com.almeros.android.multitouch.RotateGestureDetector;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IMsgCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandlerMultiSurface;
import com.serenegiant.utils.ThreadPool;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the CameraDialog parent only by handing out mUSBMonitor; onDialogResult ignores the
 * result.
 */
public class ControlPanelActivityuvc extends AppCompatActivity implements CameraDialog.CameraDialogParent {

    private static final String TAG = "uvc";
    public static final int PRIORITY = 0;
    protected static final int SETTINGS_HIDE_DELAY_MS = 2500;

    /**
     * Default preview size, used when the first handler is created in onCreate and for the first
     * aspect ratio, 640 / 480 = 1.333.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    /**
     * Render type and aspect mode applied to mVideoView when stopAndRestartPlayback reopens it.
     */
    private static final int VIDEO_VIEW_RENDER = 2;
    private static int VIDEO_VIEW_ASPECT = 3;
    /**
     * Passed only to the createHandler call in onCreate; updateRes uses the overload without a
     * mode argument.
     */
    private static final int PREVIEW_MODE = 5;
    private static final boolean USE_HW_RESOLUTION = false;
    /**
     * Picks the encoder argument in updateRes: false gives 1, the same value onCreate passes
     * directly.
     */
    private static final boolean USE_SURFACE_ENCODER = false;

    private static final int RTP_JPEG_PARSE_PACKET_METHOD = 1;
    /**
     * Delay in milliseconds between tearing down mVideoView and restarting it in
     * stopAndRestartPlayback.
     */
    private static final int RECONNECT_INTERVAL = 500;

    /**
     * Created in onCreate from the camera view's context and fed every touch by onTouchEvent, in
     * rotate, scroll, scale order.
     */
    public static GestureDetectorCompat mGestureDetectorCompat;
    public static RotateGestureDetector mRotateGestureDetector;
    public static ScaleGestureDetector mScaleGestureDetector;

    private boolean b720p;
    private boolean isPreview,isRequest;

    private int resolution;
    private LinearLayout mRightMenuBar;
    private LinearLayout mBottomMenuBar;
    private IjkVideoView mVideoView;
    private ImageView mBackgroundView;
    private ProgressBar mProgressBar;
    private TableLayout mHudView;
    private Chronometer mChronometer;//Record Videostopwatch
    private Chronometer mBottomChronometer;//Record Videostopwatch
    private ImageButton mBackButton;
    private ImageButton mTakePhotoButton;//Take photo button
    private ImageButton mRecordVideoButton;//Record Videobutton
    private ImageButton mReviewButton;//Reviewbutton
    private ImageButton mRotateScreenButton;//Rotate screen button
    /**
     * Runs on the main looper and clears takingPhoto 1500 ms after a capture.
     */
    private Handler takingPhotoHandler;

    private ImageButton mBottomBackButton;
    private ImageButton mBottomTakePhotoButton;//Take photo button
    private ImageButton mBottomRecordVideoButton;//Record Videobutton
    private ImageButton mBottomReviewButton;//Reviewbutton
    private ImageButton mBottomRotateScreenButton;//Rotate screen button

    private USBMonitor mUSBMonitor;
    /**
     * Kept from onConnect so that updateRes can open a freshly built handler on the same device
     * without a new permission round.
     */
    private USBMonitor.UsbControlBlock mUsbControlBlock;
    private UVCCameraHandlerMultiSurface mCameraHandler;
    private CameraViewInterface mUVCCameraView;
    /**
     * hashCode of the Surface registered with the handler; 0 means no surface is registered, which
     * updateRes and stopPreview check before removing one.
     */
    private int mPreviewSurfaceId;

    private SoundPool mSoundPool;
    private FreeSpaceMonitor mFreeSpaceMonitor;
    /**
     * Guards creation and release of mCameraHandler and mUSBMonitor, which are touched from the UI
     * thread, USB callbacks and the ThreadPool task in onDisconnect.
     */
    private final Object mSync = new Object();
    private boolean mBackPressed;
    private String mVideoPath;
    /**
     * Set only when the handler reports that recording started (onRecordVideo code 0) and cleared
     * on its error or finish reports, not when a button is pressed.
     */
    private boolean recording = false;
    /**
     * Limits how often the 1500 ms reset task is posted; it does not stop the capture call, which
     * runs before the check.
     */
    private boolean takingPhoto = false;
    /**
     * When true the view is flipped with rotationY 180, so gesture pivots use width - x and
     * horizontal deltas change sign.
     */
    private boolean isMirror = false;
    private ImageButton mlrMirrorButton;
    private TextView testDegree;
    private ImageButton mBottomLrmirrorButton;
    private boolean touchDebug =false;
    private int lastDegree;
    /**
     * Running rotation total used as the view's own rotation in portrait; the % 360 keeps it
     * between -360 and 360.
     */
    private float mRotationDegrees;

    private int selectIndex;
    private int degree;
    private AlertDialog mResSelect;
    /**
     * Counts the 100 ms getRes retries of the current startPreview call; 30 retries trigger a
     * restart at 1280x720.
     */
    private  int restartTick=0;
    /**
     * Becomes true once updateRes builds a handler 1080 pixels high and stays true until the
     * device is detached.
     */
    private boolean is1080P = false;
    /**
     * When true, all three gesture listeners return at once; AR mode sets it.
     */
    public boolean disableGesture = false;
    /**
     * Set by setScreen: true in portrait, where gestures change the view's scale, translation and
     * rotation; false in landscape, where they are posted to mMatrix and applied with
     * setTransform.
     */
    private boolean gestureInCenter = false;
    private boolean scaleUseMatrix = false;
    private boolean moveUseMatrix = false;
    private boolean rotateUseMatrix = true;
    private ImageButton mArButton;
    private boolean onArMode = false;
    /**
     * Records that setScreen stretched the view by width/height for portrait AR mode, so the next
     * setScreen that leaves that state sets the scale back to 1.
     */
    private boolean isZoomIn = false;
    private boolean isGsensor = false;
    /**
     * Tolerance in degrees for gsensorFilter.
     */
    private int maxFilterDegree = 3;

    /**
     * Messages are dash-separated fields and the first selects the action; a first field that is
     * not an integer makes parseInt throw. Example "1-x-90": case 1 passes 90 to rotation and
     * shows 90 in testDegree, while the second field is not read.
     */
    private final IMsgCallback mIMsgCallback = new IMsgCallback() {
        @Override
        public void onMsg(String msg) {
            String[] rcv = msg.split("-");
            switch (Integer.parseInt(rcv[0])){

                case 1:
                    rotation(Integer.parseInt(msg.split("-")[2]));
                    final int shownDegree = Integer.parseInt(msg.split("-")[2]);
                    // rotation posts its own setTransform; the text update is posted separately
                    // because this callback may run off the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            testDegree.setText("" + shownDegree);
                        }
                    });
                    break;
                // Second field 1, 2 or 3 each enter AR mode the same way: gestures off, save size
                // handed to the handler, matrix cleared, AR icon and black background set, then
                // setScreen, which requests sensor orientation. Any other value does nothing.
                case 2:
                    if (rcv[1].equalsIgnoreCase("1")){

                        disableGesture = true;
                        onArMode = true;
                        mCameraHandler.setSaveWidthHeight(1440, 2560);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMatrix.reset();
                                ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);
                                mArButton.setImageResource(R.mipmap.con_ar);
                                mBackgroundView.setBackgroundResource(R.drawable.backgroundblack);
                                setScreen();
                            }
                        });
                    }else if (rcv[1].equalsIgnoreCase("2") || rcv[1].equalsIgnoreCase("3")){
                        disableGesture = true;
                        onArMode = true;
                        mCameraHandler.setSaveWidthHeight(1440, 2560);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMatrix.reset();
                                ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);
                                mArButton.setImageResource(R.mipmap.con_ar);
                                mBackgroundView.setBackgroundResource(R.drawable.backgroundblack);
                                setScreen();
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Button 1 pressed (state 1) takes a still into the photo directory as <media file name>.png,
     * the same path the on-screen photo buttons use.
     */
    private final IButtonCallback mIButtonCallback = new IButtonCallback() {
        @Override
        public void onButton(int button, int state) {
            if (button == 1 && state == 1) {

                String photoFilePath = Utilities.getPhotoDirPath();
                String photoFileName = Utilities.getMediaFileName();
                mCameraHandler.captureStill(photoFilePath + "/" +photoFileName + ".png");
                if (takingPhoto){
                    Log.e("TAG", "true return true return true return true return true return true return true return ");
                    return;
                }
                takingPhoto = true;
                Runnable myTask = new Runnable() {
                    public void run() {
                        takingPhoto = false;
                    }
                };
                // The task only clears the flag, so a capture inside the 1500 ms window still
                // happens but posts no second reset.
                takingPhotoHandler.postDelayed(myTask, 1500);
            }
        }
    };

    /**
     * Handles attach, connect, disconnect and detach of the USB camera
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(final UsbDevice device) {
            // Permission is asked for the attached device only when the first filter in
            // device_filter matches it. Any other device is left alone.
            List<UsbDevice> cameras = getUsbDeviceList();
            if (cameras != null && cameras.contains(device))
                mUSBMonitor.requestPermission(device);
        }

        // Opens the handler on the new device, keeps the control block for later reopening in
        // updateRes, and starts the size negotiation in startPreview.
        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {

            mCameraHandler.open(ctrlBlock);
            mUsbControlBlock = ctrlBlock;
            Log.e("TAG",  "asdasdkahsdhaosdhad"+(mCameraHandler.getRes()==null));
            startPreview();
        }

        // Reads the filter list from device_filter and asks the monitor for devices matching its
        // first entry only. Returns null when the monitor has been destroyed or no filter list was
        // read; an empty list makes get(0) throw.
        public  List<UsbDevice> getUsbDeviceList() {
            List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
            return (mUSBMonitor != null && deviceFilters != null) ? mUSBMonitor.getDeviceList(deviceFilters.get(0)) : null;
        }

        // close is queued on ThreadPool, and mCameraHandler is checked again under mSync inside
        // the task because by the time it runs onDettach or a back press may already have released
        // it and set it to null.
        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

            if (mCameraHandler != null) {
                ThreadPool.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSync) {
                            if ((mCameraHandler != null) )
                                mCameraHandler.close();
                        }
                    }
                });
            }
        }

        // Losing the device ends the activity: the same teardown as the back button runs, then
        // finish. is1080P is cleared so the next session starts from the default.
        @Override
        public void onDettach(final UsbDevice device) {
            is1080P = false;
            synchronized (mSync) {
                if (mCameraHandler != null) {
                    mCameraHandler.release();
                    mCameraHandler = null;
                }
                if (mUSBMonitor != null) {
                    mUSBMonitor.destroy();
                    mUSBMonitor = null;
                }
            }
            mUVCCameraView = null;
            mSoundPool.release();

            finish();
        }

        @Override
        public void onCancel(final UsbDevice device) {
        }
    };

    /**
     * Accumulated pan offset in pixels from onScroll; used as the view's translation in portrait
     * and copied to lastLeft when a pinch begins.
     */
    private PointF topLeft = new PointF(0,0);
    /**
     * finger1st and finger2nd hold the down positions of the first and second pointers;
     * pointCenter is their midpoint and serves as the pivot for matrix rotation and scaling.
     */
    private PointF finger1st = new PointF(0,0), finger2nd = new PointF(0,0), pointCenter = new PointF(0,0);
    /**
     * Set by onTouchEvent when exactly two pointers are down; onScroll ignores events while it is
     * true so a pinch does not also pan.
     */
    private boolean twoFingers = false;
    /**
     * True between onScaleBegin and onScaleEnd; rotation is ignored then so a pinch does not also
     * rotate.
     */
    private boolean onScale = false;
    /**
     * Deltas under 0.5 degrees are dropped to suppress jitter. Landscape example: a delta of 10
     * posts a rotation of -10 about pointCenter; when mirrored it posts +10 about (width - x, y),
     * because the flipped view reverses both the x axis and the turning direction.
     */
    private RotateGestureDetector.SimpleOnRotateGestureListener mSimpleOnRotateGestureListener= new RotateGestureDetector.SimpleOnRotateGestureListener(){
        public boolean onRotate(RotateGestureDetector detector) {
            if (disableGesture)
                return true;
            if (onScale)
                return true;
            if (Math.abs(detector.getRotationDegreesDelta()) < 0.5)
                return true;
            // The total tracks the gesture even in landscape, but only the portrait branch uses
            // it.
            mRotationDegrees -= detector.getRotationDegreesDelta();
            mRotationDegrees %= 360;
            Log.e("TAG", "now degree0+0+"+mRotationDegrees);
            // Portrait: the view rotates about its own centre instead of the finger midpoint.
            if (gestureInCenter){
                ((UVCCameraTextureView) mUVCCameraView).setRotation(mRotationDegrees);
                return true;
            }
            float width = ((UVCCameraTextureView) mUVCCameraView).getWidth();
            if (isMirror){
                mMatrix.postRotate(detector.getRotationDegreesDelta(), width - pointCenter.x, pointCenter.y);
            }
            else
                mMatrix.postRotate(-detector.getRotationDegreesDelta(), pointCenter.x, pointCenter.y);

            ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
            return true;
        }
    };


    private float mOffsetScX = 0f;
    private float mOffsetScY = 0f;

    /**
     * distanceX and distanceY are the previous position minus the current one, so negating them
     * gives the finger's movement. Example: the finger moves 20 px right, distanceX is -20,
     * topLeft.x grows by 20 and the matrix shifts +20, or -20 when mirrored because the flipped
     * view runs its x axis the other way.
     */
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (disableGesture)
                return true;
            if (twoFingers)
                return  false;
            topLeft.x += -distanceX;
            topLeft.y += -distanceY;

            if (! gestureInCenter){
                if (isMirror)
                    mMatrix.postTranslate(distanceX, -distanceY);
                else
                    mMatrix.postTranslate(-distanceX, -distanceY);
                ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
            }
            else{
                ((UVCCameraTextureView) mUVCCameraView ).setTranslationX(topLeft.x);
                ((UVCCameraTextureView) mUVCCameraView ).setTranslationY(topLeft.y);
            }
            return true;
        }
    };
    /**
     * Product of all pinch factors since the last reset; setScreen and the reset buttons set it
     * back to 1.
     */
    private float mScaleFactor = 1;
    /**
     * Snapshot of topLeft taken when a pinch begins.
     */
    private PointF lastLeft = new PointF(0,0);
    /**
     * Shared landscape transform built up by the gesture listeners; mirror toggles, AR changes,
     * configuration changes and resolution changes reset it.
     */
    Matrix mMatrix = new Matrix();

    /**
     * Growth stops once the total exceeds 3; shrinking is always allowed and has no lower limit.
     * The check comes before the multiplication, so one step can overshoot: 2.9 * 1.1 = 3.19,
     * after which further growth is ignored.
     */
    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (disableGesture)
                return true;
            if (mScaleFactor > 3 && (scaleGestureDetector.getScaleFactor() > 1))
                return true;
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            float nowW = ((UVCCameraTextureView) mUVCCameraView ).getWidth();
            float nowH = ((UVCCameraTextureView) mUVCCameraView ).getHeight();
            float targetW =  ((UVCCameraTextureView) mUVCCameraView ).getWidth() * mScaleFactor;
            float targetH = ((UVCCameraTextureView) mUVCCameraView ).getHeight() * mScaleFactor;
            // Portrait: the view scales about its own centre using the total, not the per-event
            // factor.
            if (gestureInCenter){
                ((UVCCameraTextureView) mUVCCameraView).setScaleX(mScaleFactor);
                ((UVCCameraTextureView) mUVCCameraView).setScaleY(mScaleFactor);
                return true;
            }

            float xfactor = (pointCenter.x - lastLeft.x) / ((UVCCameraTextureView) mUVCCameraView).getWidth();
            float yfactor = (pointCenter.y - lastLeft.y) / ((UVCCameraTextureView) mUVCCameraView).getHeight();
            float f1 = (0.5f - xfactor) * (targetW - nowW);
            float f2 = (0.5f - yfactor) * (targetH - nowH);

            // Only the per-event factor is posted, since the matrix already holds earlier steps;
            // the pivot is mirrored like the rotation pivot.
            if (isMirror)
                mMatrix.postScale(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getScaleFactor(), nowW - pointCenter.x , pointCenter.y);
            else
                mMatrix.postScale(scaleGestureDetector.getScaleFactor(), scaleGestureDetector.getScaleFactor(), pointCenter.x , pointCenter.y);

            ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
            Log.e("TAG", "getHeight" + nowH + "getWidth " + nowW);
            return true;
        }

        // Returning true lets the detector go on to deliver onScale events for this pinch.
        public  boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector){
            Log.e("TAG", "onScaleBegin");
            lastLeft.set(topLeft.x, topLeft.y);
            onScale = true;
            return true;
        }

        public  void onScaleEnd(ScaleGestureDetector scaleGestureDetector){
            onScale = false;
            Log.e("TAG", "onScaleEnd");
        }
    };

    /**
     * The preview surface is registered with the handler under its hashCode, which is also kept in
     * mPreviewSurfaceId; on destroy the same hashCode removes it, under mSync, so a released
     * handler is not touched.
     */
    private final CameraViewInterface.Callback mCallback = new CameraViewInterface.Callback() {
        @Override
        public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
            Log.e(TAG, "onSurfaceCreated");
            mPreviewSurfaceId = surface.hashCode();
            mCameraHandler.addSurface(surface.hashCode(), surface, false);
        }

        @Override
        public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
            Log.e(TAG, "onSurfaceDestroy");
            synchronized (mSync) {
                if (mCameraHandler != null) {
                    mPreviewSurfaceId = 0;
                    mCameraHandler.removeSurface(surface.hashCode());
                }
            }
        }
    };

    /**
     * Order matters: views and listeners first, then the monitor and handler under mSync, and only
     * then register, because onConnect calls mCameraHandler.open and needs the handler to exist.
     * Gesture detectors, orientation and setScreen come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_control_paneluvc);

        MainApplication.getApplication().nowUseDevice = 2;

        disableGesture = false;
        mRightMenuBar = findViewById(R.id.control_panel_right_menubar);
        mBottomMenuBar = findViewById(R.id.control_panel_bottom_menubar);
        mBackgroundView = findViewById(R.id.control_panel_backgroundView);
        mProgressBar = findViewById(R.id.control_panel_progressBar);
        mChronometer = findViewById(R.id.control_panel_chronometer);
        mBottomChronometer = findViewById(R.id.control_panel_bottom_chronometer);
        mBackButton = findViewById(R.id.control_panel_back_button);
        // Tears down handler, monitor and sound pool before finishing, so onDestroy later finds
        // both null and skips their release.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackPressed = true;
                synchronized (mSync) {
                    if (mCameraHandler != null) {
                        mCameraHandler.release();
                        mCameraHandler = null;
                    }
                    if (mUSBMonitor != null) {
                        mUSBMonitor.destroy();
                        mUSBMonitor = null;
                    }
                }
                Intent intent = new Intent("com.jieli.dv.running2_notplay");
                sendBroadcast(intent);
                mUVCCameraView = null;
                mSoundPool.release();
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        mBottomBackButton = findViewById(R.id.control_panel_back_bottom_button);
        mBottomBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackPressed = true;
                synchronized (mSync) {
                    if (mCameraHandler != null) {
                        mCameraHandler.release();
                        mCameraHandler = null;
                    }
                    if (mUSBMonitor != null) {
                        mUSBMonitor.destroy();
                        mUSBMonitor = null;
                    }
                }
                mUVCCameraView = null;
                mSoundPool.release();
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        mTakePhotoButton = findViewById(R.id.control_panel_take_photo_button);
        // Same capture path as mIButtonCallback; the result arrives later through the result
        // listener as type 4.
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String photoFilePath = Utilities.getPhotoDirPath();
                String photoFileName = Utilities.getMediaFileName();
                mCameraHandler.captureStill(photoFilePath + "/" +photoFileName + ".png");
                if (takingPhoto){
                    Log.e("TAG", "true return true return true return true return true return true return true return ");
                    return;
                }
                takingPhoto = true;
                Runnable myTask = new Runnable() {
                    public void run() {
                        takingPhoto = false;
                    }
                };
                takingPhotoHandler.postDelayed(myTask, 1500);
            }
        });

        mBottomTakePhotoButton = findViewById(R.id.control_panel_take_photo_bottom_button);
        mBottomTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String photoFilePath = Utilities.getPhotoDirPath();
                String photoFileName = Utilities.getMediaFileName();
                mCameraHandler.captureStill(photoFilePath + "/" +photoFileName + ".png");
                if (takingPhoto){
                    Log.e("TAG", "true return true return true return true return true return true return true return ");
                    return;
                }
                takingPhoto = true;
                Runnable myTask = new Runnable() {
                    public void run() {
                        takingPhoto = false;
                    }
                };
                takingPhotoHandler.postDelayed(myTask, 1500);
            }
        });

        mRecordVideoButton = findViewById(R.id.control_panel_record_video_button);
        // Both record buttons call recordVideo, which starts or stops recording depending on the
        // recording flag.
        mRecordVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVideo();
            }
        });

        mBottomRecordVideoButton = findViewById(R.id.control_panel_record_video_bottom_button);
        mBottomRecordVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVideo();
            }
        });

        mReviewButton = findViewById(R.id.control_panel_review_button);
        // Opens ReviewActivity without finishing this one, so the camera session stays open
        // underneath.
        mReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ControlPanelActivityuvc.this,ReviewActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
            }
        });

        mBottomReviewButton = findViewById(R.id.control_panel_review_bottom_button);
        mBottomReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ControlPanelActivityuvc.this,ReviewActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
            }
        });

        // Despite its name, this button resets the view. In portrait it clears view scale,
        // translation and rotation. In every orientation it clears the zoom and rotation totals,
        // the mirror, the matrix and the pan offset.
        mRotateScreenButton = findViewById(R.id.control_panel_rotate_screen_button);
        mRotateScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRotationDegrees = 0;
                mScaleFactor = 1;
                if (gestureInCenter) {
                    topLeft.x = 0;
                    topLeft.y = 0;
                    ((UVCCameraTextureView) mUVCCameraView).setScaleX(1);
                    ((UVCCameraTextureView) mUVCCameraView).setScaleY(1);
                    ((UVCCameraTextureView) mUVCCameraView).setTranslationX(0);
                    ((UVCCameraTextureView) mUVCCameraView).setTranslationY(0);
                    ((UVCCameraTextureView) mUVCCameraView).setRotation(0);
                }
                isMirror = false;
                mMatrix.reset();
                topLeft.set(0,0);
                ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);
                ((UVCCameraTextureView) mUVCCameraView).setRotationY(isMirror ? 180 : 0);

            }
        });
        // Long presses on the rotate and mirror buttons form a hidden sequence for testDegree:
        // mirror (0 to 1), rotate (1 to 2, hidden), mirror (2 to 3), rotate (3 to 0, shown). A
        // press out of turn leaves testMode unchanged.
        mRotateScreenButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.e("arsen", "mode ro"+testMode);
                if (testMode==1){
                    testMode=2;
                    testDegree.setVisibility(View.INVISIBLE);

                }
                else if (testMode==3){
                    testDegree.setVisibility(View.VISIBLE);
                    testMode=0;
                }
                return true;
            }
        });

        mBottomRotateScreenButton = findViewById(R.id.control_panel_rotate_screen_bottom_button);
        mBottomRotateScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRotationDegrees = 0;
                mScaleFactor = 1;
                if (gestureInCenter) {
                    topLeft.x = 0;
                    topLeft.y = 0;
                    ((UVCCameraTextureView) mUVCCameraView).setScaleX(1);
                    ((UVCCameraTextureView) mUVCCameraView).setScaleY(1);
                    ((UVCCameraTextureView) mUVCCameraView).setTranslationX(0);
                    ((UVCCameraTextureView) mUVCCameraView).setTranslationY(0);
                    ((UVCCameraTextureView) mUVCCameraView).setRotation(0);
                }
                isMirror = false;
                mMatrix.reset();
                topLeft.set(0,0);
                ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);
                ((UVCCameraTextureView) mUVCCameraView).setRotationY(isMirror ? 180 : 0);
            }
        });

        mlrMirrorButton = findViewById(R.id.control_panel_lfmirror_button);
        // Toggling the mirror clears mMatrix so no landscape pan, zoom or rotation survives, then
        // flips the view about its vertical axis; portrait view properties are left as they are.
        mlrMirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMirror = !isMirror;
                mMatrix.reset();
                ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
                ((UVCCameraTextureView) mUVCCameraView).setRotationY(isMirror ? 180 : 0);
            }
        });
        mlrMirrorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.e("arsen", "modelr"+testMode);

                if (testMode==0){
                    testMode=1;
                }
                else if (testMode==2){
                    testMode=3;
                }
                return true;
            }
        });

        mBottomLrmirrorButton = findViewById(R.id.control_panel_lfmirror_bottom_button);
        mBottomLrmirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMirror = !isMirror;
                mMatrix.reset();
                ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
                ((UVCCameraTextureView) mUVCCameraView).setRotationY(isMirror ? 180 : 0);
            }
        });

        testDegree = findViewById(R.id.testShowdegree);
        testDegree.setVisibility(View.INVISIBLE);
        testDegree.setText("1111");
        mArButton = findViewById(R.id.control_panel_ar);
        mArButton.setImageResource(R.mipmap.con_ar_h);
        // Toggles AR mode: gestures are disabled while it is on, the handler receives 1 or 0
        // through setPersonalValue, the matrix is cleared and setScreen switches between sensor
        // and forced landscape orientation. The click already runs on the UI thread, so the posted
        // block runs at once.
        mArButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onArMode = !onArMode;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onArMode) {
                            disableGesture = true;
                            mArButton.setImageResource(R.mipmap.con_ar);

                        } else {
                            disableGesture = false;
                            mArButton.setImageResource(R.mipmap.con_ar_h);
                        }
                    }
                });
                mCameraHandler.setPersonalValue(onArMode ? 1 : 0);
                mMatrix.reset();
                ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
                setScreen();
            }


        });
        // SoundPool.Builder exists from API 21; older systems use the legacy constructor. Both
        // allow one stream on the system audio stream.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();

            //传入音频数量
            builder.setMaxStreams(1);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());

            mSoundPool = builder.build();
        } else {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        }
        // onTookPicture plays sample ID 1, which is the ID this single load receives.
        mSoundPool.load(this, R.raw.shutter, 1);
        takingPhotoHandler = new Handler(Looper.getMainLooper());
        // The chronometers stay hidden until showChronometer(true) when recording starts.
        mChronometer.setVisibility(View.GONE);
        mBottomChronometer.setVisibility(View.GONE);

        mUVCCameraView = findViewById(R.id.camera_view);
        mUVCCameraView.setCallback(mCallback);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        Log.e("TAG",   "widthPixels" +   dm.widthPixels + "heightPixels" + dm.heightPixels);

        synchronized (mSync) {
            mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);// 注册USB设备监听器
            mCameraHandler = UVCCameraHandlerMultiSurface.createHandler(this, mUVCCameraView, 1, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
        }
        synchronized (mSync) {
            mUSBMonitor.register();
        }

        // Initial ratio 640 / 480 = 1.333; startPreview later replaces it with the chosen size's
        // ratio.
        mUVCCameraView.setAspectRatio(PREVIEW_WIDTH / (float)PREVIEW_HEIGHT);

        // Maps handler results: type 4 is a finished photo, 5 is reported as recording started
        // (code 0) and 6 as recording finished (code 2); any other type is only logged.
        mCameraHandler.setOnResultListenner(new AbstractUVCCameraHandler.OnResultListener() {
            @Override
            public void onCaptureResult(int type,String picPath) {
                if (type == 4){
                    onTookPicture(0, picPath);
                } else if (type == 5){
                    onRecordVideo(0, picPath);
                } else if (type == 6){
                    onRecordVideo(2, picPath);
                }
                Log.e("TAG", " onCaptureResulttype" + type + "picPath" + picPath);
            }
        });

        mRotateGestureDetector = new RotateGestureDetector(((UVCCameraTextureView)mUVCCameraView).getContext(), mSimpleOnRotateGestureListener);
        mGestureDetectorCompat = new GestureDetectorCompat(((UVCCameraTextureView)mUVCCameraView).getContext(), mSimpleOnGestureListener); //用于处理滚动和拖动
        mScaleGestureDetector = new ScaleGestureDetector(((UVCCameraTextureView)mUVCCameraView).getContext(), mScaleGestureListener);
        mRotationMatrix = new Matrix();

        // setScreen picks the menu bar and transform mode from this flag, so it has to be set
        // before the call below.
        int orientation=getResources().getConfiguration().orientation;
        if(orientation==Configuration.ORIENTATION_LANDSCAPE){
            isLandSpace=true;
        } else if (orientation==Configuration.ORIENTATION_PORTRAIT){
            isLandSpace=false;
        }

        setScreen();
        setWindowBrightness(this,1);
    }

    /**
     * Clears the landscape matrix and rotation total, updates isLandSpace and reapplies setScreen.
     * Exceptions are caught because the view may already be null after a teardown, and
     * setTransform would then throw.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);  // 调用父类方法

        mMatrix.reset();
        mRotationDegrees = 0;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandSpace = true;
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            isLandSpace = false;
        }

        try {
            ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
            setScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private int testMode = 0;
    /**
     * Requests sensor orientation in AR mode and forced landscape otherwise, then resets state for
     * the current orientation: landscape clears the view's own transforms and uses the matrix;
     * portrait clears the matrix and uses view properties. Menu bar and background changes are
     * posted with runOnUiThread because mIMsgCallback calls this from its callback.
     */
    public void setScreen(){

        // Read once on entry, before any layout for a new orientation, and held final for the
        // posted block.
        final int tmpWidth = ((UVCCameraTextureView) mUVCCameraView).getWidth();
        final int tmpHeight = ((UVCCameraTextureView) mUVCCameraView).getHeight();
        if (onArMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else  {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (isLandSpace) {
            topLeft.x = 0;
            topLeft.y = 0;
            topLeft.x = 0;
            topLeft.y = 0;
            mRotationDegrees = 0;
            mScaleFactor = 1;
            ((UVCCameraTextureView) mUVCCameraView).setTranslationX(0);
            ((UVCCameraTextureView) mUVCCameraView).setTranslationY(0);
            ((UVCCameraTextureView) mUVCCameraView).setRotation(0);
            ((UVCCameraTextureView) mUVCCameraView).setScaleX(1);
            ((UVCCameraTextureView) mUVCCameraView).setScaleY(1);
            gestureInCenter = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBottomMenuBar.setVisibility(View.INVISIBLE);
                    mRightMenuBar.setVisibility(View.VISIBLE);
                    if (onArMode) {
                        mBackgroundView.setBackgroundResource(R.drawable.backgroundblack);
                    }else {
                        mBackgroundView.setBackgroundResource(R.drawable.background);
                    }
                        if (isZoomIn){
                            ((UVCCameraTextureView) mUVCCameraView).setScaleX(1);
                            ((UVCCameraTextureView) mUVCCameraView).setScaleY(1);
                            isZoomIn = false;
                        }

                }
            });
        } else {
            topLeft.x = 0;
            topLeft.y = 0;
            topLeft.x = 0;
            topLeft.y = 0;
            mRotationDegrees = 0;
            mScaleFactor = 1;

            mMatrix.reset();
            ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);

            gestureInCenter = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBottomMenuBar.setVisibility(View.VISIBLE);
                    mRightMenuBar.setVisibility(View.INVISIBLE);
                    if (onArMode) {
                        if (onArMode) {
                            // Stretches the view by width/height measured on entry; for example
                            // 1920x1080 gives 1.78 on both axes.
                            isZoomIn = true;
                            ((UVCCameraTextureView) mUVCCameraView).setScaleX((float)tmpWidth/tmpHeight);
                            ((UVCCameraTextureView) mUVCCameraView).setScaleY((float)tmpWidth/tmpHeight);
                        }
                        mBackgroundView.setBackgroundResource(R.drawable.backgroundblack);
                    }else {
                        if (isZoomIn){
                            ((UVCCameraTextureView) mUVCCameraView).setScaleX(1);
                            ((UVCCameraTextureView) mUVCCameraView).setScaleY(1);
                            isZoomIn = false;
                        }
                        mBackgroundView.setBackgroundResource(R.drawable.background_p);
                    }

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
        Log.e("TAG", "11111 onBackPressed");
        synchronized (mSync) {
            if (mCameraHandler != null) {
                mCameraHandler.release();
                mCameraHandler = null;
            }
            if (mUSBMonitor != null) {
                mUSBMonitor.destroy();
                mUSBMonitor = null;
            }
        }
        mUVCCameraView = null;
        mSoundPool.release();
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
    }
    /**
     * The back key is consumed here: a broadcast is sent and the activity finishes without
     * releasing the handler, which is left to onDestroy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mBackPressed = true;
            Intent intent = new Intent("com.jieli.dv.running2_notplay");
            sendBroadcast(intent);
            finish();
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }
    /**
     * The screen is kept on only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "uvc onResume");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected void onPause() {
        super.onPause();

        Log.e(TAG, "uvc onPause");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving the foreground stops an ongoing recording; the recording flag itself is cleared
        // when the handler reports the result to onRecordVideo.
        if (recording){
            if (mCameraHandler != null)
                mCameraHandler.stopRecording();
            showChronometer(false);
        }
    }

    /**
     * Result codes: negative is a write error, 0 means recording started and starts the free-space
     * watch, positive means the file is finished and is scanned into the media store. All of it is
     * posted to the main looper, so callers on any thread can use it.
     */
    public void onRecordVideo(final int resultCode, final String fileName) {
        Log.e("TAG", "resultCode"+resultCode+" fileName "+fileName);
        Handler handler = new Handler(ControlPanelActivityuvc.this.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                String noteText;
                if (resultCode < 0) {
                    if (mFreeSpaceMonitor != null) {
                        mFreeSpaceMonitor.stop();
                    }
                    recording = false;
                    noteText = ControlPanelActivityuvc.this.getResources().getString(R.string.control_panel_alert_write_video_file_error);
                    Toast.makeText(ControlPanelActivityuvc.this, noteText, Toast.LENGTH_SHORT).show();
                    mRecordVideoButton.setImageResource(R.mipmap.con_video);
                    showChronometer(false);
                } else if (resultCode == 0) {
                    recording = true;
                    showChronometer(true);
                    mRecordVideoButton.setImageResource(R.mipmap.con_video_h);
                    // mFreeSpaceMonitor was created by recordVideo before recording began; when
                    // free space runs out, recording is stopped, which later yields the finished
                    // result.
                    mFreeSpaceMonitor.setListener(new FreeSpaceMonitor.FreeSpaceCheckerListener() {
                        @Override
                        public void onExceed() {
                            if (recording) {
                                mCameraHandler.stopRecording();
                            }
                        }
                    });
                    mFreeSpaceMonitor.start();
                } else {
                    if (mFreeSpaceMonitor != null) {
                        mFreeSpaceMonitor.stop();
                    }

                    File file = new File(fileName);

                    mediaScan(file);

                    noteText = ControlPanelActivityuvc.this.getResources().getString(
                            R.string.control_panel_alert_record_video_success);
                    Toast.makeText(ControlPanelActivityuvc.this, noteText+fileName, Toast.LENGTH_SHORT).show();
                    mRecordVideoButton.setImageResource(R.mipmap.con_video);
                    showChronometer(false);
                    recording = false;
                }
            }
        });
    }

    /**
     * Code 0 plays the shutter sound; the success toast appears only when fileName is not null and
     * the file exists, otherwise the failure text is shown. A positive code shows nothing.
     */
    public void onTookPicture(int resultCode, String fileName) {

        String toastText = getResources().getString(
                R.string.control_panel_alert_save_photo_fail);
        Log.e("TAG", "resultCode"+resultCode+" fileName "+fileName);
        if (resultCode == 0) {
            mSoundPool.play(1, 1.0f, 1.0f, 0, 0, 1.0f);
        }

        if (resultCode == 0 && fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                mediaScan(file);

                toastText = getResources().getString(
                        R.string.control_panel_alert_save_photo_success)+fileName;

            }
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();

        } else if (resultCode < 0) {
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    protected void onDestroy() {
        // setWindowBrightness has an empty body, so this call changes nothing.
        setWindowBrightness(this, -1);
        super.onDestroy();

        Log.e("TAG", "onDestroy controlAc");
        // Each release is guarded by a null check, so after the back button or detach teardown
        // only the sound pool is released again.
        synchronized (mSync) {
            if (mCameraHandler != null) {
                mCameraHandler.release();
                mCameraHandler = null;
            }
            if (mUSBMonitor != null) {
                mUSBMonitor.destroy();
                mUSBMonitor = null;
            }
        }
        mUVCCameraView = null;
        mSoundPool.release();
    }
    private void onStartPlayback() {
        mBackgroundView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the background and progress bar, posts stop and release of mVideoView, then reopens
     * mVideoPath after RECONNECT_INTERVAL ms; both run through the view's queue, so the stop comes
     * before the restart.
     */
    private void stopAndRestartPlayback() {
        mBackgroundView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            }
        });
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setRender(VIDEO_VIEW_RENDER);
                mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();

            }
        }, RECONNECT_INTERVAL);
    }

    @Subscribe
    public void unhandledMessage(Message msg) {
        // Only message code 100 triggers a playback restart; others are ignored.
        if (msg.what == 100) {
            stopAndRestartPlayback();
        }
    }
    private static String videoFilePath = null;
    /**
     * Adds the file to the system media store so it shows up in other apps; the completion
     * callback only logs.
     */
    private void mediaScan(File file) {
        MediaScannerConnection.scanFile(this.getApplicationContext(),
                new String[] {file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path
                                + " was scanned seccessfully: " + uri);
                    }
                }
        );
    }

    /**
     * Both chronometers, for the right and bottom menu bars, are driven together so either layout
     * shows the time; each show restarts the count from zero.
     */
    private void showChronometer(boolean bShow)
    {
        if (bShow) {
            mChronometer.setVisibility(View.VISIBLE);
            mChronometer .setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

            mBottomChronometer.setVisibility(View.VISIBLE);
            mBottomChronometer .setBase(SystemClock.elapsedRealtime());
            mBottomChronometer.start();
        } else {
            mChronometer.stop();
            mChronometer.setVisibility(View.INVISIBLE);
            mChronometer.setText("");

            mBottomChronometer.stop();
            mBottomChronometer.setVisibility(View.INVISIBLE);
            mBottomChronometer.setText("");
        }
    }

    private void takePhoto(int num){
        String photoFilePath = Utilities.getPhotoDirPath();
        String photoFileName = Utilities.getMediaFileName();
        Log.e("TAG", "photoFilePath" + photoFilePath + " photoFileName" + photoFileName);
        List<Size>   list = mCameraHandler.getRes();
        Log.e("TAG", "width" + list.get(selectIndex).width + " height"+ list.get(selectIndex).height);

        try {
            mVideoView.takePicture(photoFilePath, photoFileName, list.get(selectIndex).width , list.get(selectIndex).height, num);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Toggles recording. A new FreeSpaceMonitor is created for each start and only armed by
     * onRecordVideo once recording is confirmed. When space is short, the threshold is shown in
     * megabytes: 104857600 bytes gives 100.
     */
    private void recordVideo() {
        if (recording){
            mCameraHandler.stopRecording();
            showChronometer(false);
        }else {
            mFreeSpaceMonitor = new FreeSpaceMonitor();
            if (mFreeSpaceMonitor.checkFreeSpace()) {
                String videoFilePath = Utilities.getVideoDirPath();
                String videoFileName = Utilities.getMediaFileName();
                try {
                    // The chronometer starts here and again on the started result, which restarts
                    // the count from zero at that moment.
                    mCameraHandler.startRecording(videoFilePath + "/" +videoFileName + ".mp4");
                    showChronometer(true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                float megabytes = mFreeSpaceMonitor.getThreshold() / (1024 * 1024);
                String toastString = getResources().getString(
                        R.string.control_panel_insufficient_storage_alert, megabytes);
                Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebuilds the camera at width x height: the old handler is fully torn down, the calling
     * thread sleeps 200 ms, and a new handler gets the callbacks and the saved control block.
     * startview runs 500 ms later on a worker thread to attach the surface, and setScreen resets
     * the view state.
     */
    private void updateRes(int width, int height){
        mProgressBar.setVisibility(View.VISIBLE);
        if (mCameraHandler != null) {
            // The surface must be removed before the handler is released, and the id cleared so
            // stopPreview does not remove it twice.
            if (mPreviewSurfaceId != 0) {
                mCameraHandler.removeSurface(mPreviewSurfaceId);
                mPreviewSurfaceId = 0;
            }
            mCameraHandler.stopPreview();
            mCameraHandler.close();
            mCameraHandler.release();
            mCameraHandler = null;

        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mCameraHandler = UVCCameraHandlerMultiSurface.createHandler(this, mUVCCameraView, USE_SURFACE_ENCODER ? 0 : 1, width,height);
        // is1080P is only ever set to true here, never cleared except on detach.
        if (height == 1080)
            is1080P = true;
        if (is1080P){
            mCameraHandler.setMsgCallback(mIMsgCallback);
        }else {
            mCameraHandler.setMsgCallback(mIMsgCallback);
        }
        mCameraHandler.setButtonCallback(mIButtonCallback);
        mCameraHandler.setOnResultListenner(new AbstractUVCCameraHandler.OnResultListener() {
            @Override
            public void onCaptureResult(int type,String picPath) {
                if (type == 4){
                    onTookPicture(0, picPath);
                } else if (type == 5){
                    onRecordVideo(0, picPath);
                } else if (type == 6){
                    onRecordVideo(2, picPath);
                }
                Log.e("TAG", " onCaptureResulttype" + type + "picPath" + picPath);
            }
        });

        // Relies on mUsbControlBlock from onConnect; the new handler reopens the device without a
        // new permission request.
        mCameraHandler.open(mUsbControlBlock);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startview();
            }
        }).start();
        setScreen();

    }

    /**
     * The default size is previewed while getRes is checked again every 100 ms on the main looper,
     * without blocking it. After 30 failed retries, about 3 s, it restarts at 1280x720.
     * restartTick counts the retries of this call only.
     */
    private void startPreview() {
        mCameraHandler.startPreview();
        restartTick = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //redefine the wxh

                    if (mCameraHandler.getRes() == null){
                        if (restartTick >= 30){
                            //这里表示出错了，重启;
                            updateRes(1280, 720);
                            return ;
                        }
                        restartTick++;
                        Log.e("TAG",  "asdasdkahsdhaosdhad");
                        new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                        return ;
                    }
                    // Chooses the widest size, and on equal widths keeps the first. Example:
                    // [640x480, 1920x1080, 1280x720] gives selectIndex 1 and 1920x1080, ratio
                    // 1.78. An empty list leaves width and height 0, so the ratio is 0/0 and
                    // updateRes is called with 0x0.
                    selectIndex = 0;
                    List<Size>   list = mCameraHandler.getRes();
                    int width = 0;
                    int height = 0;
                    int index = 0;
                    if (list != null && list.size() != 0) {
                        for(Size size : list) {
                            if (size != null) {
                                if (width < size.width){
                                    width = size.width;
                                    height = size.height;
                                    selectIndex = index;
                                }
                            }
                            index++;
                        }
                    }
                    Log.e("TAG",  "asdasdkahsdhaosdhad" + selectIndex);

                    mUVCCameraView.setAspectRatio((float)width / height);
                    // The handler is always rebuilt once sizes are known, even when the chosen
                    // size equals the default.
                    updateRes(width, height);

                    return ;

                } catch (final Exception e) {
                    // An exception is only logged, and no further retry is posted.
                    Log.w(TAG, e);
                }
            }
        });
    }

    /**
     * Starts preview on the new handler and then, on the UI thread, wraps the view's current
     * SurfaceTexture in a Surface and registers it; when no texture exists yet, no surface is
     * added here.
     */
    private void startview() {
        mCameraHandler.startPreview();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();

                    if (st != null) {
                        final Surface surface = new Surface(st);
                        mPreviewSurfaceId = surface.hashCode();
                        mCameraHandler.addSurface(mPreviewSurfaceId, surface, false);
                    }
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        });
    }

    private void stopPreview() {
        if (mPreviewSurfaceId != 0) {
            mCameraHandler.removeSurface(mPreviewSurfaceId);
            mPreviewSurfaceId = 0;
        }
        if (mCameraHandler != null) {
            mCameraHandler.close();
        }
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean result) {
    }

    /**
     * Each event updates twoFingers and hides the progress bar, then feeds the detectors before
     * the pointer positions are stored. pointCenter is set only when the second finger goes down
     * and stays fixed for that gesture. Example: fingers at (100,200) and (300,400) give a pivot
     * of (200,300).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();


        if (pointerCount == 2) twoFingers = true;
        else twoFingers = false;

        mProgressBar.setVisibility(View.INVISIBLE);

        float x;
        float y;
        mRotateGestureDetector.onTouchEvent(event);
        mGestureDetectorCompat.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);

        switch (action){

            case MotionEvent.ACTION_DOWN:
                x = event.getX(0);
                y = event.getY(0);
                Log.e("TAG", "x,y" + topLeft.x + "," + topLeft.y);
                finger1st.set(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                x = event.getX(1);
                y = event.getY(1);
                finger2nd.set(x, y);

                pointCenter.set((finger1st.x + finger2nd.x) / 2, ((finger1st.y + finger2nd.y)/ 2));
                final float[] src = {pointCenter.x, pointCenter.y};
                //In the case of matrix transformation Calculate the point later. The point will change due to point following the coordinate system
                float[] dst = new float[2];
                mMatrix.mapPoints(dst, src);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void showVideoResolution() {
        final List<String> resolutionList = new ArrayList<String>();
        synchronized (this) {
            List<Size>  list = mCameraHandler.getRes();
            if (list != null && list.size() != 0) {
                for(Size size : list) {
                    if (size != null) {
                        resolutionList.add(String.format(Locale.getDefault(),"%dx%d", size.width, size.height));
                    }
                }
            }
            if (list.size() > 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.uvc_choseRes);
                builder.setSingleChoiceItems(resolutionList.toArray(new
                        String[resolutionList.size()]), selectIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Size> list = mCameraHandler.getRes();
                        selectIndex = which;
                        mUVCCameraView.setAspectRatio((float)list.get(which).width / (float)list.get(which).height);
                        if (onArMode){
                            onArMode = false;
                            disableGesture = false;
                            mArButton.setImageResource(R.mipmap.con_ar_h);
                        }
                        mMatrix.reset();
                        ((UVCCameraTextureView) mUVCCameraView ).setTransform(mMatrix);
                        updateRes(list.get(which).width, list.get(which).height);
                        mResSelect.dismiss();
                    }
                });
                mResSelect = builder.create();
                mResSelect.show();
            }
        }
    }

    // Keeps the previous degree when the change stays within maxFilterDegree, also across the 0/360 wrap
    private int gsensorFilter(int lastDegree, int degree) {
        if (degree < maxFilterDegree && lastDegree > 360 - maxFilterDegree){
            if(Math.abs(degree + 360 - lastDegree) <= maxFilterDegree)
                degree = lastDegree;
        }
        else if (lastDegree < maxFilterDegree && degree > 360 - maxFilterDegree){
            if(Math.abs(lastDegree + 360 - degree) <= maxFilterDegree)
                degree = lastDegree;
        }
        else{
            if(Math.abs(lastDegree - degree) <= maxFilterDegree)
                degree = lastDegree;
        }
        return degree;
    }

    public boolean isLandSpace;

    private  void setWindowBrightness(Activity activity, float brightness) {
    }

    private void rotation(int degree){
        // Applies only in AR mode and before a back press, and skips a repeated degree;
        // lastRotationDegree starts at 0, so an initial 0 is skipped as well.
        if (mBackPressed || !onArMode) return;
        if (lastRotationDegree == degree) return;
        // setRotate replaces the whole matrix, so the view shows only this rotation: -degree about
        // its centre. Example: 90 in a 1280x720 view rotates -90 about (640,360). The matrix is
        // built on the caller's thread and applied on the UI thread.
        mRotationMatrix.setRotate(-(degree), ((TextureView) mUVCCameraView).getWidth() / 2, ((TextureView) mUVCCameraView).getHeight()/2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextureView) mUVCCameraView).setTransform(mRotationMatrix);
            }
        });
        lastRotationDegree = degree;
    }
    private  Matrix mRotationMatrix;
    private int lastRotationDegree;

}
