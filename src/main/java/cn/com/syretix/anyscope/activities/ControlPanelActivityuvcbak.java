/*
 * Shows a full-screen live preview from a USB video-class camera, with buttons for still capture,
 * video recording, mirroring, resetting the view transform and opening a review screen. A
 * USBMonitor reports device events. On connect, the camera handler opens the control block, and
 * startPreview polls the handler for its supported sizes on the main looper. It then rebuilds the
 * handler at the tallest size through updateRes and attaches the texture view's surface. Capture
 * and recording outcomes come back through the handler's result listener as type codes, which are
 * routed to onTookPicture and onRecordVideo to update buttons, toasts and the chronometer. Drag
 * and two-finger rotate gestures, plus the mirror and reset buttons, all edit one shared Matrix
 * that is set as the texture view's transform.
 */
package cn.com.syretix.anyscope.activities;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import syretix.common.Utilities;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.jieli.MainApplication;
import cn.com.syretix.anyscope.widget.freespacemonitor.FreeSpaceMonitor;
import cn.com.syretix.anyscope.widget.media.IjkVideoView;

import com.almeros.android.multitouch.RotateGestureDetector;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandlerMultiSurface;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

/**
 * Implements CameraDialogParent so a CameraDialog can reach this activity's USBMonitor through
 * getUSBMonitor and report back through onDialogResult.
 */
public class ControlPanelActivityuvcbak extends BaseActivity implements CameraDialog.CameraDialogParent {
    private static final String TAG = "ControlPanelActivity";

    private ViewGroup mRightMenuBar;

    // Status
    private boolean mBackPressed;

    private Chronometer mChronometer;        // 录像时间
    private ImageView mBackgroundView;       // background image view of video view
    private ProgressBar mProgressBar;        // progress bar of video view

    private ImageButton mBackButton;
    private ImageButton mTakePhotoButton;
    private ImageButton mRecordVideoButton;
    private ImageButton mReviewButton;
    private ImageButton mRotateScreenButton;
    private ImageButton mlrMirrorButton;

    /**
     * Used only by stopAndRestartPlayback, which tears down and restarts playback of mVideoPath on
     * this view.
     */
    private IjkVideoView mVideoView;
    private String mVideoPath;

    private int resolution;
    private int degree;

    /**
     * When false, the first handler in onCreate is created with encoder argument 1, otherwise 0;
     * updateRes passes 1 directly.
     */
    private static final boolean USE_SURFACE_ENCODER = false;
    private static final boolean USE_HW_RESOLUTION = false;
    private static final int RTP_JPEG_PARSE_PACKET_METHOD = 1;
    /**
     * Owns the camera connection. onCreate creates it, updateRes replaces it whenever the
     * resolution changes, and onDestroy releases it and sets it to null.
     */
    private UVCCameraHandlerMultiSurface mCameraHandler;

    public static final int PRIORITY = 0;

    /**
     * Delay in milliseconds between posting the IjkVideoView teardown and posting its restart in
     * stopAndRestartPlayback.
     */
    private static final int RECONNECT_INTERVAL = 500;

    /**
     * Both values are passed unchanged to IjkVideoView.setRender and setAspectRatio when playback
     * restarts.
     */
    private static final int VIDEO_VIEW_RENDER = 2;
    private static int VIDEO_VIEW_ASPECT = 3;

    // 旋转屏幕的角度
    private int mRotationDegree = 0;
    // 获取分辨率的重试次数
    private int restartTick = 0;

    /**
     * Mode argument handed to every createHandler call, both the first one in onCreate and each
     * rebuild in updateRes.
     */
    private static final int PREVIEW_MODE = 5;

    /**
     * Size of the first handler, used before the camera has reported its own sizes; startPreview
     * replaces it with the tallest reported size.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;



    /**
     * Key of the Surface registered with the handler, taken from its hashCode; 0 means none is
     * registered, so stopPreview skips removeSurface in that case.
     */
    private int mPreviewSurfaceId;

    /**
     * Tears down any current handler, builds a new one at w×h, reopens it with the control block
     * saved by onConnect and starts preview shortly after. It requires mUsbControlBlock to be set,
     * which onConnect does before calling startPreview.
     */
    private void updateRes(int w,int h) {

        if (mCameraHandler != null) {
            // stopPreview removes the surface and closes the camera before the handler itself is
            // stopped and released, so the old surface is not left attached to a released handler.
            stopPreview();
            mCameraHandler.stopPreview();
            mCameraHandler.release();
            mCameraHandler = null;
        }
        mCameraHandler = UVCCameraHandlerMultiSurface.createHandler(this, mUVCCameraView, 1, w, h, PREVIEW_MODE);
        mCameraHandler.setOnResultListenner(new AbstractUVCCameraHandler.OnResultListener() {
            @Override
            public void onCaptureResult(int type, String picPath) {

                // Same type mapping as the listener in onCreate: 4 is a finished still, 5 is
                // recording started (result 0), and 6 is recording finished (result 2). Keep the
                // two listeners in step.
                if (type == 4) {
                    onTookPicture(0, picPath);
                } else if (type == 5) {
                    onRecordVideo(0, picPath);
                } else if (type == 6) {
                    onRecordVideo(2, picPath);
                }
                Log.e("camdbg", " onCaptureResult" + "type" + type + "picPath" + picPath);

            }
        });
        // The old handler's connection ended with release, so the new handler is opened again with
        // the saved control block.
        mCameraHandler.open(mUsbControlBlock);

        // The 100 ms wait runs on a throwaway thread so the UI thread, which called updateRes from
        // startPreview, is not blocked; startview then posts its surface work back to the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startview();
            }
        }).start();


    }
    /**
     * Starts preview on the current handler and attaches the texture view's surface on the UI
     * thread. Unlike startPreview it does not query sizes, so it cannot loop back into updateRes.
     */
    private void startview(){



        mCameraHandler.startPreview();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The texture can be null while the view has no surface yet; in that case
                    // nothing is attached and mPreviewSurfaceId keeps its previous value.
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
    /**
     * Called from onConnect. It starts preview on the first 640×480 handler, then waits on the UI
     * thread for the camera's size list, picks the tallest size, sets the view's aspect ratio and
     * rebuilds the handler at that size through updateRes.
     */
    private void startPreview() {
        mCameraHandler.startPreview();
        // Reset per call, so each new connection gets the full 30 retries.
        restartTick = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Check again every 100 ms on the main looper, without blocking it, until the
                    // camera reports its supported sizes. restartTick counts the tries of this
                    // call only. Once the 30 tries (about 3 s) run out, the handler is rebuilt at
                    // 1280×720 instead.
                    if (mCameraHandler.getRes()==null){
                        if (restartTick >= 30){
                            updateRes(1280, 720);
                            return;
                        }
                        restartTick++;
                        Log.e("camdbg","asdasdkahsdhaosdhad");
                        // Posting this same Runnable reruns the whole check after 100 ms instead
                        // of sleeping on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                        return;
                    }
                    Log.e("camdbg","asdasdkahsdhaosdhad"+mCameraHandler.getRes().toString());
                    int width = 0;
                    int height = 0;
                    List<Size> list = mCameraHandler.getRes();
                    // 选择高度最大的分辨率
                    if (null != list && list.size() != 0) {
                        // Strict less-than keeps the first of several sizes with equal height, and
                        // null entries are skipped. For example, 640×480, 1280×720 and 960×720
                        // yield 1280×720.
                        for (Size size : list) {
                            if (null != size) {
                                if (height < size.height) {
                                    height = size.height;
                                    width = size.width;
                                }
                            }
                        }
                    }

                    // The float cast keeps the fraction; for example, 1280/720 gives about 1.78
                    // rather than 1.
                    mUVCCameraView.setAspectRatio((float)width/height);
                    Log.e("camdbg","asdasdkahsdhaosdhad"+height+"        "+width);
                    // After this call, mCameraHandler refers to the newly built handler, so the
                    // surface below is registered with it.
                    updateRes(width, height);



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
    /**
     * stop preview
     */
    private void stopPreview() {
        if (mPreviewSurfaceId != 0) {
            mCameraHandler.removeSurface(mPreviewSurfaceId);
            mPreviewSurfaceId = 0;
        }
        mCameraHandler.close();


    }



    /**
     * Main-looper handler used only to clear takingPhoto 1500 ms after a capture request.
     */
    private Handler takingPhotoHandler;
    /**
     * Plays the shutter sound in onTookPicture; built with a single stream, so overlapping plays
     * do not stack.
     */
    private SoundPool mSoundPool;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_control_paneluvc);

        MainApplication.getApplication().nowUseDevice=2;

        /**
         * View
         */
        mRightMenuBar = findViewById(R.id.control_panel_right_menubar);
        mBackgroundView = findViewById(R.id.control_panel_backgroundView);
        mProgressBar = findViewById(R.id.control_panel_progressBar);
        mChronometer = findViewById(R.id.control_panel_chronometer);

        // Back button
        mBackButton = findViewById(R.id.control_panel_back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackPressed = true;
                finish();
                // Same slide animation as onBackPressed, so both ways out look alike.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        // Snap button
        mTakePhotoButton = findViewById(R.id.control_panel_take_photo_button);
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String photoFilePath = Utilities.getPhotoDirPath();
                final String photoFileName = Utilities.getMediaFileName();
                Log.e("camdbg","path "+photoFilePath);
                // Debounces the button. A tap while takingPhoto is true is dropped, and the flag
                // clears on a 1500 ms timer, not on the capture result. For example, taps at 0 ms
                // and 800 ms produce one capture, and a tap at 1600 ms produces another.
                if (takingPhoto){
                    Log.e("camdbg","true return true return true return true return true return true return true return ");
                    return;
                }else{
                    takingPhoto = true;
                }
                // Writes a PNG under the photo directory. The outcome arrives later through the
                // result listener as type 4 and goes to onTookPicture.
                mCameraHandler.captureStill(photoFilePath + "/" + photoFileName + ".png");
                Runnable myTask = new Runnable() {
                    public void run() {
                        Log.e("camdbg","running          ini sdasdasdasd ");
                        takingPhoto = false;
                    }
                };
                takingPhotoHandler.postDelayed(myTask, 1500);

            }
        });

        // Record button
        mRecordVideoButton = findViewById(R.id.control_panel_record_video_button);
        mRecordVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordVideo();
            }
        });

        // Review button
        mReviewButton = findViewById(R.id.control_panel_review_button);
        mReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ControlPanelActivityuvcbak.this, ReviewActivity.class);
                startActivity(i);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        // Rotate button
        mRotateScreenButton = findViewById(R.id.control_panel_rotate_screen_button);
        mRotateScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the view: clears the mirror flag, sets the shared matrix back to identity
                // and zeroes the drag offset. This undoes any drag, rotation and mirroring in one
                // step.
                isMirror=false;
                mMatrix.reset();
                topLeft.set(0,0);
                ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);

            }
        });

        mlrMirrorButton = findViewById(R.id.control_panel_lfmirror_button);
        mlrMirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isMirror=!isMirror;
                // A scale of -1 on x flips about the view's vertical centre line. Pressing twice
                // restores the original scale sign, in step with isMirror.
                mMatrix.postScale(-1,1,((UVCCameraTextureView) mUVCCameraView).getWidth()/2f,0);
                ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);

            }
        });



        // SoundPool.Builder exists from API 21. Older devices use the constructor with one stream,
        // the system stream type and a quality value of 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder=new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder=new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
            builder.setAudioAttributes(attrBuilder.build());
            mSoundPool=builder.build();
        }
        else
        {
            mSoundPool=new SoundPool(1,
                    AudioManager.STREAM_SYSTEM,5);
        }
        mSoundPool.load(this,R.raw.shutter,1);
        takingPhotoHandler = new Handler(Looper.getMainLooper());

        // Other
        mChronometer.setVisibility(View.GONE);

        // The gesture detectors are stored in static fields and fed by onTouchEvent, so
        // onTouchEvent depends on onCreate having run first.
        mUVCCameraView = findViewById(R.id.camera_view);
        mRotateGestureDetector = new RotateGestureDetector(this, mSimpleOnRotateGestureListener);
        mGestureDetectorCompat = new GestureDetectorCompat(this, mSimpleOnGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
        // The display metrics are only read for logging; nothing below uses density or the pixel
        // sizes.
        DisplayMetrics dm = new DisplayMetrics();

        float density;
        int densityDpi;

        dm = getResources().getDisplayMetrics();
        density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
        densityDpi = dm.densityDpi; // 屏幕密度dpi（120 / 160 / 240）
        Log.e("camdbg","widthPixels"+dm.widthPixels+"heightPixels"+dm.heightPixels);



        // Registered in onStart. Attach and connect events then arrive through
        // mOnDeviceConnectListener.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        // Placeholder handler at 640×480. onConnect opens it with the device's control block, and
        // startPreview later swaps it for one at the camera's tallest size.
        mCameraHandler = UVCCameraHandlerMultiSurface.createHandler(this, mUVCCameraView, USE_SURFACE_ENCODER ? 0 : 1, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_MODE);
        mCameraHandler.setOnResultListenner(new AbstractUVCCameraHandler.OnResultListener() {
            @Override
            public void onCaptureResult(int type, String picPath) {

                if (type == 4){
                    onTookPicture(0, picPath);
                }else if (type == 5){
                    onRecordVideo(0, picPath);
                }else if(type == 6){
                    onRecordVideo(2, picPath);
                }
                Log.e("camdbg"," onCaptureResult"+"type"+type+"picPath"+picPath);

            }
        });




    }
    @Override
    public void onBackPressed() {
        mBackPressed = true;

        super.onBackPressed();

        Log.e("camdbg","11111 onBackPressed");
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The monitor stays registered through onStop and is only torn down by destroy in
        // onDestroy.
        mUSBMonitor.register();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display awake only while the activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stops an active recording when leaving the foreground. The finished-file result comes
        // back later as type 6 and resets the button and flag.
        if (recording) {
            mCameraHandler.stopRecording();

            showChronometer(false);
        }
    }

    /**
     * Interprets a recording result code: below 0 is a failure, 0 means recording has started, and
     * any higher value means a file was finished. The work is posted to the main looper, so toasts
     * and view changes run on the UI thread whichever thread delivered the result.
     */
    public void onRecordVideo(final int resultCode, final String fileName) {
        Log.e("camdbg","resultCode"+resultCode +" fileName "+ fileName);
        Handler handler=new Handler(getMainLooper());
        handler.post(new Runnable(){
            public void run(){

                String noteText;

                if (resultCode < 0) {
                    // 录制视频失败
                    if (mFreeSpaceMonitor != null)
                        mFreeSpaceMonitor.stop();

                    recording = false;

                    noteText = getResources().getString(R.string.control_panel_alert_write_video_file_error);
                    Toast.makeText(ControlPanelActivityuvcbak.this,  noteText, Toast.LENGTH_SHORT).show();

                    mRecordVideoButton.setImageResource(R.mipmap.con_video);
                    showChronometer(false);

                } else if (resultCode == 0) {
                    // 开始录制视频

                    recording = true;

                    showChronometer(true);
                    mRecordVideoButton.setImageResource(R.mipmap.con_video_h);

                    // Relies on recordVideo having created mFreeSpaceMonitor before it called
                    // startRecording. The listener stops recording when the monitor reports that
                    // free space is exhausted.
                    mFreeSpaceMonitor.setListener(new FreeSpaceMonitor.FreeSpaceCheckerListener() {
                        @Override
                        public void onExceed() {
                            // The monitor may fire after recording has already stopped, so the
                            // flag is checked again before stopRecording.
                            if (recording) {
                                mCameraHandler.stopRecording();
                            }
                        }
                    });
                    mFreeSpaceMonitor.start();

                } else {
                    // 录制视频成功

                    if (mFreeSpaceMonitor != null)
                        mFreeSpaceMonitor.stop();

                    File file = new File(fileName);
                    // Registers the finished video with the media scanner so gallery apps can list
                    // it.
                    mediaScan(file);

                    noteText = getResources().getString(R.string.control_panel_alert_record_video_success);
                    Toast.makeText(ControlPanelActivityuvcbak.this,  noteText + fileName, Toast.LENGTH_SHORT).show();

                    mRecordVideoButton.setImageResource(R.mipmap.con_video);
                    showChronometer(false);
                    // The flag is cleared last, after the UI has been reset, so a monitor callback
                    // in the meantime still sees recording as true.
                    recording = false;



                }
            }
        });

    }


    /**
     * Reports a still capture. Result 0 plays the shutter sound and shows the success text only if
     * the file exists, for example 0 with a missing file shows the failure toast. A negative
     * result shows the failure toast, and a positive result shows nothing.
     */
    public void onTookPicture(final int resultCode, final String fileName) {

        String toastText = getResources().getString(R.string.control_panel_alert_save_photo_fail);
        Log.e("camdbg","resultCode"+resultCode +" fileName "+ fileName);
        if (resultCode == 0) {
            mSoundPool.play(1,1,1,0,0,1);
        }
        if (resultCode == 0 && fileName != null) {

            File file = new File(fileName);
            if (file.exists()) {
                mediaScan(file);
                toastText = getResources().getString(R.string.control_panel_alert_save_photo_success) + fileName;
            }
            Toast.makeText(ControlPanelActivityuvcbak.this, toastText, Toast.LENGTH_SHORT).show();
        } else if (resultCode < 0) {
            Toast.makeText(ControlPanelActivityuvcbak.this, toastText, Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("camdbg","onDestroy controlAc");
        if (mCameraHandler != null) {
            stopPreview();
            mCameraHandler.stopPreview();
            mCameraHandler.release();
            mCameraHandler = null;
        }
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        mUVCCameraView = null;
        mSoundPool.release();
    }

    /**
     * Hides the placeholder image and spinner once video frames are showing.
     */
    private void onStartPlayback() {
        mBackgroundView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the placeholder, then posts the teardown and a delayed restart to the same view queue.
     * The teardown therefore runs before the restart, which comes RECONNECT_INTERVAL ms later with
     * the stored render, aspect and path.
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

        // 等待500ms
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



    /**
     * Called by the Otto event bus with posted Message objects. Only a message whose what is 100
     * triggers a playback restart; others are ignored.
     */
    @Subscribe
    public void unhandledMessage(Message msg) {
        if (msg.what == 100) {
            stopAndRestartPlayback();
        }
    }



    //--------------------------------------------------------------------------------
    // Media Scan
    //--------------------------------------------------------------------------------
    private void mediaScan(File file) {
        // Passes no MIME type, so the scanner works the type out from the file itself; the
        // callback only logs the resulting content Uri.
        MediaScannerConnection.scanFile(
                getApplicationContext(), new String[] { file.getAbsolutePath() }, null,

                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("MediaScanWork", "file " + path + " was scanned seccessfully: " + uri);
                    }
                });


    }


    //--------------------------------------------------------------------------------
    // Playback
    //--------------------------------------------------------------------------------

    private void showChronometer(boolean bShow) {
        // Setting the base to the current elapsed time makes the display count from zero. Hiding
        // it stops the ticking and blanks the text so an old time is not shown next time.
        if (bShow) {
            mChronometer.setVisibility(View.VISIBLE);
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();

        } else {
            mChronometer.stop();
            mChronometer.setVisibility(View.INVISIBLE);
            mChronometer.setText("");
        }
    }

    /**
     * Set only from handler results in onRecordVideo, not when recordVideo sends the request, so
     * it follows what the camera reports.
     */
    private boolean recording = false;
    private boolean takingPhoto = false;
    private boolean isMirror = false;
    private boolean touchDebug = false;



    //--------------------------------------------------------------------------------
    // Media snap
    //--------------------------------------------------------------------------------

    private void takePhoto(int rotationDegree) {
        String photoFilePath = Utilities.getPhotoDirPath();
        String photoFileName = Utilities.getMediaFileName();
        Log.e("camdbg","photoFilePath"+photoFilePath+" photoFileName"+photoFileName);

        try {
            mVideoView.takePicture(photoFilePath, photoFileName, -1, -1, rotationDegree);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A new instance is created for every recording attempt in recordVideo; onRecordVideo attaches
     * its listener and starts or stops it.
     */
    private FreeSpaceMonitor mFreeSpaceMonitor;

    /**
     * Toggles recording. Stopping hides the chronometer at once, while the flag and button reset
     * wait for the type 6 result. Starting first checks free space, then records to an MP4 in the
     * video directory.
     */
    private void recordVideo() {

        if (recording) {
            mCameraHandler.stopRecording();
            showChronometer(false);

        } else {
            mFreeSpaceMonitor = new FreeSpaceMonitor();
            if (mFreeSpaceMonitor.checkFreeSpace()) {

                String videoFilePath = Utilities.getVideoDirPath();
                String videoFileName = Utilities.getMediaFileName();
                try {
                    mCameraHandler.startRecording(videoFilePath + "/" + videoFileName + ".mp4");
                    showChronometer(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Converts the threshold from bytes to megabytes for the alert, for example
                // 104,857,600 bytes becomes 100.
                float megabytes = mFreeSpaceMonitor.getThreshold() / 1024 / 1024;
                String toastString = getResources().getString(R.string.control_panel_insufficient_storage_alert, megabytes);
                Toast.makeText(ControlPanelActivityuvcbak.this, toastString, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * to access from CameraDialog
     */
    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean b) {

    }
    private USBMonitor mUSBMonitor;
    /**
     * Saved by onConnect so that updateRes can reopen each rebuilt handler on the same device.
     */
    private USBMonitor.UsbControlBlock mUsbControlBlock;


    /**
     * Cast to UVCCameraTextureView wherever a transform is applied. onDestroy sets it to null.
     */
    private CameraViewInterface mUVCCameraView;
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice device) {
            Toast.makeText(ControlPanelActivityuvcbak.this, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();



            // Requests permission for the attached device only when it matches the first filter
            // in device_filter. Any other device is left alone.
            final List<UsbDevice> cameras = getUsbDeviceList();
            if (cameras != null && cameras.contains(device))
                mUSBMonitor.requestPermission(device);

        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            // The control block is stored before startPreview because the rebuild in updateRes
            // reopens the new handler with mUsbControlBlock.
            Toast.makeText(ControlPanelActivityuvcbak.this, "USB_DEVICE_CONNECT", Toast.LENGTH_SHORT).show();

            mCameraHandler.open(ctrlBlock);
            mUsbControlBlock = ctrlBlock;
            Log.e("camdbg", "asdasdkahsdhaosdhad" + (mCameraHandler.getRes() == null));
            startPreview();
        }

        // Reloads the filter XML on each call and lists only devices that match its first entry.
        // It returns null when the monitor or the filter list is null.
        public List<UsbDevice> getUsbDeviceList() {
            final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
            return (mUSBMonitor == null || filter == null) ? null : mUSBMonitor.getDeviceList(filter.get(0));
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {



            // Hands stopPreview to queueEvent with no delay, and only while a handler exists, so a
            // disconnect after onDestroy does nothing.
            if (mCameraHandler != null) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        stopPreview();
                    }
                }, 0);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            Toast.makeText(ControlPanelActivityuvcbak.this, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(UsbDevice device) {
        }
    };
    /**
     * Running total of drag translation applied by onScroll. The reset button zeroes it, and
     * onScaleBegin copies it into lastLeft.
     */
    private PointF topLeft = new PointF(0,0);

    private PointF finger1st =  new PointF(0,0);
    private PointF finger2nd =  new PointF(0,0);
    /**
     * Midpoint of the first two fingers at the moment the second finger went down. It is used as
     * the rotation pivot and is not updated while the fingers move.
     */
    private PointF pointCenter =  new PointF(0,0);
    /**
     * Set by onTouchEvent from the current pointer count before the detectors run, so onScroll
     * sees the current value.
     */
    private boolean twoFingers = false;
    /**
     * True between onScaleBegin and onScaleEnd; rotation is suppressed during that time.
     */
    private boolean onScale = false;

    private RotateGestureDetector.SimpleOnRotateGestureListener mSimpleOnRotateGestureListener =
         new RotateGestureDetector.SimpleOnRotateGestureListener()
         {
            @Override
            public boolean onRotate(RotateGestureDetector detector) {

                    // Ignores rotation while pinching, and ignores steps under half a degree so
                    // that jitter does not spin the image; for example, a delta of 0.3 does
                    // nothing.
                    if(onScale||Math.abs(detector.getRotationDegreesDelta())<0.5){
                        return  true;
                    }

                    mRotationDegrees -= detector.getRotationDegreesDelta();
                    // Java's remainder keeps the sign, so the total stays between -360 and 360 but
                    // can be negative; for example, -370 becomes -10.
                    mRotationDegrees %= 360;
                    mMatrix.postRotate(-detector.getRotationDegreesDelta(),pointCenter.x,pointCenter.y);
                    ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);
                return true;
            };
         };
    private float mOffsetScX = 0;
    private float mOffsetScY = 0;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener =  new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging is turned off while two fingers are down, so a rotate gesture does not also
            // pan the image.
            if(twoFingers){
                return  false;
            }

            // distanceX and distanceY are the previous position minus the new one, so they are
            // negated. For example, a finger moving 20 px right gives distanceX of -20, which
            // becomes a translation of +20.
            topLeft.x += -distanceX;
            topLeft.y += -distanceY;
            mMatrix.postTranslate(-distanceX,-distanceY);
            ((UVCCameraTextureView) mUVCCameraView).setTransform(mMatrix);
            return true;
        }
    };
    private float mRotationDegrees = 0.f;

    private float mScaleFactor = 1.f;

    private PointF lastLeft= new PointF(0,0);
    Matrix mMatrix = new Matrix();
    /**
     * Only maintains mScaleFactor and the onScale flag; this listener does not change the matrix.
     */
    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // 放大超过3倍后不再继续放大
            if(mScaleFactor>3&&scaleGestureDetector.getScaleFactor()>1){
                return true;
            }
            // The product can pass 3 once before the cap applies. For example, 2.5 × 1.4 gives
            // 3.5; after that, further growth is refused but shrinking is still accepted.
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            Log.e("camdbg","OnScaleGestureListener onScale: "+scaleGestureDetector.getScaleFactor()+"----"+mScaleFactor);
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            Log.e("camdbg","onScaleBegin");
            // Snapshot of the drag offset when a pinch starts.
            lastLeft.set(topLeft.x,topLeft.y);
            onScale = true;
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            onScale = false;
            Log.e("camdbg","onScaleEnd");
        }
    };

    /**
     * Static, so they stay valid only after onCreate has assigned them for the current activity.
     */
    public static GestureDetectorCompat mGestureDetectorCompat;
    public static RotateGestureDetector mRotateGestureDetector;
    public static ScaleGestureDetector mScaleGestureDetector;


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Exactly two pointers count as a two-finger gesture; one, three or more pointers leave
        // dragging enabled.
        int pointerCount = event.getPointerCount();
        int action = event.getActionMasked();
        if(pointerCount==2){
            twoFingers=true;
        }else{
            twoFingers = false;
        }

        // Each event goes to all three detectors, in rotate, scroll, scale order. The onScale flag
        // that the scale detector sets therefore affects rotation from the next event onward.
        mRotateGestureDetector.onTouchEvent(event);
        mGestureDetectorCompat.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);

        switch (action){
            case MotionEvent.ACTION_DOWN:
                // The first finger's position is kept so that the midpoint can be computed when a
                // second finger lands.
                float x = event.getX(0);
                float y = event.getY(0);
                Log.e("camdbg","x,y"+topLeft.x+","+topLeft.y);
                finger1st.set(x,y);

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // 第二根手指按下时，记录两指的中心点
                float x1 = event.getX(1);
                float y1 = event.getY(1);
                finger2nd.set(x1,y1);
                pointCenter.set((finger1st.x+finger2nd.x)/2, (finger1st.y+finger2nd.y)/2);

                float[] src = new float[]{pointCenter.x,pointCenter.y};
                float[] dst = new float[2];
                mMatrix.mapPoints(dst,src);


                break;
            default:break;

        }


        // Always returns the superclass result, so these gestures do not consume the event for the
        // Activity.
        return super.onTouchEvent(event);
    }

}
